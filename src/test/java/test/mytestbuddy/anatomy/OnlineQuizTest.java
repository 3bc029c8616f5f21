/*
 * Runs the online quiz flow for user 1: the quiz list, TakeTest's questions, and TestReport with
 * its rating bar. takeBonesQuiz answers the first quiz's four questions the same way each time, so
 * two runs can be compared for the student count and the saved rating. Other tests hold background
 * tasks to press Back while the last answer is being saved, or stop the server to reach the error
 * messages.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RatingBar;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** GKQuiz → TakeTest → TestReport with the quiz rating. */
@RunWith(RobolectricTestRunner.class)
public class OnlineQuizTest {

	@Before
	public void setUp() {
		AppRun.startServer();
		AppRun.signIn("1");
	}

	/** Home → Online Quiz (students of the first quiz as given) → its four questions, three wrong first. */
	private RatingBar takeBonesQuiz(String students) throws Exception {
		AppRun.main();
		AppRun.click("Online Quiz");
		// The student count is passed in because a finished run adds one: 2 on the first run, 3 on
		// the second.
		AppRun.waitForText("Bones and Muscles\nQuestions : 4\nStudents : " + students + "\nHeart and Nerves\nQuestions : 3\n");
		AppRun.tapRow("Bones and Muscles");
		AppRun.waitForText("1 of 4");
		// Each entry lists the options tapped in order, the right one last. The first three
		// questions get one wrong tap each and the fourth none, which the report counts as one
		// correct answer of four.
		for (String picks : new String[] { "Radius,Humerus", "6,8", "Tibia,Femur", "Quadriceps femoris" }) {
			for (String option : picks.split(","))
				AppRun.tapRow(option);
			AppRun.click("Next");
		}
		AppRun.waitForText("Avg.");
		return (RatingBar) AppRun.screen().findViewById(R.id.rtngQuiz);
	}

	/** The visible text, no-break spaces as spaces. */
	private static String screen() {
		return AppRun.text(null).replace('\u00a0', ' ');
	}

	@Test
	public void takeQuizReadReportAndRate() throws Exception {
		RatingBar rating = takeBonesQuiz("2");
		// One correct of four questions gives the 25.00 accuracy.
		assertTrue(screen(), screen().startsWith("Bones and Muscles\nTotal Questions\n4\nCorrect Answers\n1\n"
				+ "Accuracy (%)\n25.00\nScore\n325\nPercentile\n66.67\nRate this quiz\nRate this Quiz :\nAvg. 4.5/5\n"));
		assertTrue(rating.isEnabled());
		// Setting the rating is enough to send it; +50 on screen is the sign the reply came back.
		rating.setRating(3);
		AppRun.waitForText("+50");
		assertTrue(screen(), screen().contains("You have successfully Rated this Quiz.\nAvg. 4/5     You: 3/5\n"));
		// Afterwards the bar shows the average of 4 rather than the user's 3, and it is disabled
		// so the quiz cannot be rated twice.
		assertEquals(4f, rating.getRating(), 0);
		assertFalse(rating.isEnabled());
		rating = takeBonesQuiz("3");
		// A second run of the same quiz finds the earlier rating, so the bar starts disabled with
		// the same average.
		assertTrue(screen(), screen().contains("You have already Rated this Quiz.\nAvg. 4/5     You: 3/5\n"));
		assertEquals(4f, rating.getRating(), 0);
		assertFalse(rating.isEnabled());
	}

	/** A chosen option can't be chosen again; Back while the last answer is saved stays on the quiz list. */
	@Test
	public void backWhileTheLastAnswerIsSaved() throws Exception {
		AppRun.main();
		AppRun.click("Online Quiz");
		AppRun.tapRow("Heart and Nerves");
		AppRun.tapRow("2");
		assertFalse(((ListView) AppRun.screen().findViewById(R.id.lvTTOptions)).getAdapter().isEnabled(0));
		for (String right : new String[] { "4", "Aorta" }) {
			AppRun.tapRow(right);
			AppRun.click("Next");
		}
		AppRun.tapRow("X");
		// Tasks are held so the save of the last answer that Next starts has not run when Back is
		// pressed. Running them after Back must not open the report.
		List<Runnable> held = AppRun.holdTasks();
		AppRun.click("Next");
		AppRun.back();
		AppRun.runHeld(held);
		AppRun.waitForText("Heart and Nerves\nQuestions : 3\n");
		assertFalse(AppRun.text(null).contains("Total Questions"));
	}

	@Test
	public void noReply() throws Exception {
		MainActivity main = AppRun.main();
		AppRun.click("Online Quiz");
		AppRun.tapRow("Heart and Nerves");
		AppRun.tapRow("4");
		StandInServer.stop();
		AppRun.click("Next");
		final TakeTest test = (TakeTest) main.getSupportFragmentManager().findFragmentById(R.id.frame);
		// Waits until the failed call leaves TakeTest's Response field null.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return test.Response == null;
			}
		});
		// Reopening the quiz list with the server still stopped shows the error both on screen and
		// as a toast.
		AppRun.main();
		AppRun.click("Online Quiz");
		AppRun.waitForText("Something is Wrong.");
		assertEquals("Something is Wrong.", ShadowToast.getTextOfLatestToast());
		AppRun.startServer();
		RatingBar rating = takeBonesQuiz("2");
		// Stopped only after the report has loaded, so the rating request alone fails.
		StandInServer.stop();
		rating.setRating(3);
		AppRun.waitForText("Something is Wrong.");
	}
}
