/*
 * Drives the Challenge flow under Robolectric against a freshly started StandInServer. A signed-in
 * user opens Home, clicks Challenge and waits for the opponent or a message. The opponent's side
 * is played by starting LoginService, letting its poll run and answering the ChallengeRequest it
 * starts. AppRun keeps the cookie and the watched screen between calls, so the order of signIn,
 * main and watch decides whose request is sent and which screen is read.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** Challenge finds an online user, whose LoginService opens ChallengeRequest. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

	@Before
	public void setUp() {
		// Restarting also stops any replier left by replyWith, so each test begins with the seeded
		// server state.
		AppRun.startServer();
	}

	/** Home → Challenge as this user; waits for the text. */
	private static void challenge(String userId, String expected) throws Exception {
		AppRun.signIn(userId);
		AppRun.main();
		AppRun.click("Challenge");
		AppRun.waitForText(expected);
	}

	/** Starts ChallengeRequest as LoginService would, clicks the button and waits for the reply. */
	private static ChallengeRequest answer(Intent intent, String button) throws Exception {
		// setup() takes the activity through create, start and resume, so the button exists; watch
		// makes click and text use this screen.
		final ChallengeRequest request = Robolectric.buildActivity(ChallengeRequest.class, intent).setup().get();
		AppRun.watch(request);
		AppRun.click(button);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Message stays null until the reply is handled, so this waits for the whole
				// answer round trip.
				return request.Message != null;
			}
		});
		return request;
	}

	@Test
	public void challengeAnOnlineUserWhoAcceptsThenDeclines() throws Exception {
		AppRun.signIn("2");
		// The service starts with user 2's cookie; a non-null Message means its first poll has
		// returned.
		final LoginService service = Robolectric.buildService(LoginService.class).create().startCommand(0, 1).get();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.Message != null;
			}
		});
		String[] buttons = { "Accept", "Decline" };
		for (int i = 0; i < buttons.length; i++) {
			// The first visit as user 1 shows opponent Ben with a loaded photo; the second is
			// expected to show "Waiting for opponent."
			challenge("1", "Ben");
			ImageView photo = (ImageView) AppRun.screen().findViewById(R.id.imgUser);
			assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 0);
			challenge("1", "Waiting for opponent.");
			// The cookie goes back to user 2 before the looper advances 30 s, so the service's
			// next poll, made as the challenged user, starts ChallengeRequest.
			AppRun.signIn("2");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			ChallengeRequest request = answer(AppRun.nextStarted(), buttons[i]);
			// The number grows with each round: Challenge-1 for Accept, Challenge-2 for Decline.
			assertTrue(AppRun.text(null).startsWith("Challenge-" + (i + 1) + "-Asha wants to challenge you\n"));
			assertEquals("Success", request.Message[0].getMessage());
		}
	}

	@Test
	public void aloneServerErrorAndNoReply() throws Exception {
		challenge("1", "No Users are online right now.");
		challenge("99", "Something is Wrong.");
		// User 99 is still signed in from the line above, so answering gets Server Error.
		ChallengeRequest request = answer(new Intent().putExtra("Message", "Challenge-1-Asha wants to challenge you"), "Accept");
		assertEquals("Server Error", request.Message[0].getMessage());
		// With no server answering, the same button now ends in "Something is Wrong."
		StandInServer.stop();
		AppRun.click("Accept");
		AppRun.waitForText("Something is Wrong.");
		challenge("1", "Something is Wrong.");
	}

	/** An opponent without a photo, and a reply the app does not know. */
	@Test
	public void opponentWithoutPhotoAndUnknownReply() throws Exception {
		// Until startServer, every call returns this JSON; a Message with no photo still shows the
		// name Emil.
		AppRun.replyWith("[{\"Message\":\"Emil___\",\"CheckQuestion\":\"1\"}]");
		challenge("1", "Emil");
		AppRun.replyWith("[{\"Message\":\"Busy\",\"CheckQuestion\":\"\"}]");
		challenge("1", "Something is Wrong.");
		AppRun.startServer();
	}

	@Test
	public void declineClosesItsDialogWithTheScreen() throws Exception {
		AppRun.signIn("2");
		ActivityController<ChallengeRequest> controller = Robolectric.buildActivity(ChallengeRequest.class,
				new Intent().putExtra("Message", "Challenge-1-Asha wants to challenge you")).setup();
		AppRun.watch(controller.get());
		// Holding the request keeps its progress dialog open while the screen is destroyed;
		// running it afterwards checks that the late result does not fail.
		List<Runnable> held = AppRun.holdTasks();
		AppRun.click("Decline");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		AppRun.runHeld(held);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
