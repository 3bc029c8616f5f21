/*
 * Tests RandomQuestion and the report that its End Test opens. Before each test, one answer is
 * saved to the local database through ConnectionAdapter as if from an earlier session, and the
 * activity is opened from Home. The reports must leave that saved answer out. answer taps options
 * by position, and endTest follows End Test into MainActivity until the report's dialog is
 * cleared.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home → RandomQuestion → End Test → MainActivity with EndTestReportCard for that session. */
@RunWith(RobolectricTestRunner.class)
public class RandomQuestionTest {

	private RandomQuestion random;

	/** An answer from an earlier session, then Home → Random Question. */
	@Before
	public void openRandomQuestion() {
		ConnectionAdapter dbCon = new ConnectionAdapter(RuntimeEnvironment.getApplication());
		dbCon.createDatabase();
		dbCon.open();
		dbCon.SaveUserResponse("1", "2", "100", "1", "2020-01-01 10:00:00", "1");
		dbCon.close();
		AppRun.main();
		AppRun.click("Random Question");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		random = Robolectric.buildActivity(RandomQuestion.class, intent).setup().get();
		AppRun.watch(random);
	}

	/** Taps this many wrong options of the current question, then the right one. */
	private void answer(int wrong) {
		ListView options = (ListView) random.findViewById(R.id.lvRQOptions);
		// lstAnswer holds one flag per option with "1" on the correct one, so its index is the
		// correct row.
		int answer = random.lstAnswer.indexOf("1");
		for (int i = 0; i <= wrong; i++) {
			// Wrong taps skip over the correct row. With the answer at 1 and wrong = 2, the taps
			// go to rows 0, 2, then 1.
			int position = i == wrong ? answer : i < answer ? i : i + 1;
			options.performItemClick(options.getChildAt(position), position, position);
		}
		// Idles the main looper so the work the taps posted is done before the points are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** End Test, then the activity it starts; returns the report's text once it is built. */
	private String endTest() throws Exception {
		AppRun.click("End Test");
		assertTrue(random.isFinishing());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AppRun.watch(main);
		final EndTestReportCard report = (EndTestReportCard) main.getSupportFragmentManager()
				.findFragmentById(R.id.frame);
		// The report's text is read only after its dialog field is cleared.
		AppRun.waitFor(() -> report.dialog == null);
		return AppRun.text(null);
	}

	/** On a device whose numbers take a decimal comma. */
	@Test
	public void endTestReportsThatSessionOnly() throws Exception {
		Locale locale = Locale.getDefault();
		// Restored in finally so the changed default locale does not carry over to later tests in
		// the same run.
		Locale.setDefault(Locale.GERMANY);
		try {
			answer(0);
			assertEquals("+100", ((TextView) random.findViewById(R.id.tvRQPoint)).getText().toString());
			AppRun.click("Next");
			// Two wrong taps before the right one give +25, where a first-try answer gave +100.
			// The report then sums 100 + 25 = 125 with 1 of 2 correct, shown as 50 with no decimal
			// comma.
			answer(2);
			assertEquals("+25", ((TextView) random.findViewById(R.id.tvRQPoint)).getText().toString());
			assertTrue(endTest().startsWith(
					"Test Report\nQuestions Attempted\n2\nCorrect Answers\n1\nAccuracy (%)\n50\nScore\n125\n"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void reportDoneAfterItsScreenIsGoneIsDropped() throws Exception {
		answer(0);
		AppRun.click("End Test");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The report's work is held until after MainActivity is destroyed. Running it then must
		// not fail, and that is the whole check.
		List<Runnable> held = AppRun.holdTasks();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main.pause().stop().destroy();
		AppRun.runHeld(held);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.get().isDestroyed());
	}

	@Test
	public void endTestBeforeAnyAnswerHasNoData() throws Exception {
		// With no answer in this session, the report shows zeros and its no-data text, ignoring
		// the answer saved in setup.
		assertEquals("Test Report\nQuestions Attempted\n0\nCorrect Answers\n0\nAccuracy (%)\n0\nScore\n0\n"
				+ "No Data Available.\n", endTest());
	}
}
