package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Study picks a topic, Practice asks the server for its questions. */
@RunWith(RobolectricTestRunner.class)
public class StudyPracticeTest {

	@Before
	public void setUp() {
		AppRun.startServer();
		AppRun.signIn("1");
	}

	/** Home → Study, the topic at this spinner position picked. */
	private MainActivity study(int topic) {
		MainActivity main = AppRun.main();
		AppRun.click("Study");
		((Spinner) AppRun.screen().findViewById(R.id.spnTopics)).setSelection(topic);
		// Idling the main looper runs queued work, such as the spinner's selection callback,
		// before the caller clicks Go.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static TextView view(int id) {
		return (TextView) AppRun.screen().findViewById(id);
	}

	@Test
	public void practiceTopicFromStudy() throws Exception {
		// Position 0 is the placeholder, so Go must show the validation text in red instead of
		// opening Practice.
		study(0);
		AppRun.click("Go");
		assertEquals("Please Select Topic", view(R.id.tvValidation).getText().toString());
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.red), view(R.id.tvValidation).getCurrentTextColor());
		((Spinner) AppRun.screen().findViewById(R.id.spnTopics)).setSelection(2);
		AppRun.click("Go");
		AppRun.tapRow("Hamstrings");
		assertTrue(AppRun.text(null).contains("Which muscle straightens the knee?"));
		assertFalse(view(R.id.btnPNext).isEnabled());
		AppRun.tapRow("Quadriceps femoris");
		assertTrue(Arrays.asList("Well Done", "Not Bad", "Good Enough", "That’s the one").contains(view(R.id.tvPAnswer).getText().toString()));
		// One wrong tap before the right one is worth 75 points, while the next question, answered
		// right at once, is worth 100.
		AppRun.waitForText("+75");
		AppRun.click("Next");
		AppRun.tapRow("Quadriceps femoris");
		assertTrue(Arrays.asList("Correct!", "Bingo", "Genius", "Perfecto!! Muy caliente").contains(view(R.id.tvPAnswer).getText().toString()));
		AppRun.waitForText("+100");
	}

	@Test
	public void offlineNoReplyAndServerError() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline check.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see the device as offline, so Go must show the toast
		// and stay on Study.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = study(1);
		AppRun.click("Go");
		assertEquals("Network Unavailable!\nPlease Check Your Internet Connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.text(null).contains("Skeletal System"));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// The network is back but nothing listens, so the request fails and the generic error is
		// expected instead of the offline toast.
		StandInServer.stop();
		AppRun.click("Go");
		AppRun.waitForText("Something is Wrong.");
		AppRun.startServer();
		Practice practice = new Practice();
		Bundle bundle = new Bundle();
		bundle.putString("TopicId", "99");
		practice.setArguments(bundle);
		main.getSupportFragmentManager().beginTransaction().add(R.id.frame, practice).commit();
		AppRun.waitForText("Server Error. Please Try Again Later!");
	}
}
