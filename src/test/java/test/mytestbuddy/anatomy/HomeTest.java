/*
 * Walks every Home entry in turn with the server started and user 1 signed in. For each entry it
 * checks that the frame shows the expected fragment, that its data arrives, and that Back restores
 * Home. Random Question is checked on its own because it starts an activity instead of swapping
 * the frame, and the final Back shows that Home is the last screen before leaving.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each Home entry opens its screen, Back returns to Home, Back on Home leaves. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void everyEntryOpensItsScreenAndBackReturnsHome() throws Exception {
		AppRun.startServer();
		AppRun.signIn("1");
		// Entry, the screen it opens, a text the screen shows once its data is in.
		Object[][] entries = { { "Study", Study.class, "Select Topic" }, { "Test", test.mytestbuddy.anatomy.Test.class, "Start Test" },
				{ "Report Card", ReportCard.class, "Time Period" }, { "Online Quiz", GKQuiz.class, "Bones and Muscles" },
				{ "Challenge", Challenge.class, "No Users are online right now." },
				{ "IMP Questions", MyImpQuestions.class, "How many chambers does the human heart have?" },
				{ "Community Forum", CommunityForums.class, "Heart chambers and valves" },
				{ "Achievements", OnlineReportCard.class, "Started a discussion" },
				{ "Top List", OnlineReportCard.class, "Dana" }, { "Stats", OnlineReportCard.class, "Skeletal System" } };
		MainActivity main = AppRun.main();
		for (Object[] entry : entries) {
			AppRun.click((String) entry[0]);
			// The fragment class is checked before the wait for text, so a wrong screen fails on
			// its class first.
			assertEquals(entry[1], main.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
			// Three entries open the same OnlineReportCard class, so only the expected text tells
			// those screens apart.
			AppRun.waitForText((String) entry[2]);
			AppRun.back();
			assertEquals(Home.class, main.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
		}

		AppRun.click("Random Question");
		Intent random = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RandomQuestion.class.getName(), random.getComponent().getClassName());
		Robolectric.buildActivity(RandomQuestion.class, random).setup();

		// main must still be live here, so the finishing state checked below comes from that last
		// Back alone.
		assertFalse(main.isFinishing());
		AppRun.back();
		assertTrue(main.isFinishing());
	}
}
