/*
 * Fills the local database with responses dated at set distances in the past, opens Report Card
 * from Home, and checks the totals and per-topic rows for each time period in the spinner. Setup
 * and teardown switch Robolectric to real spinner selection, and show waits for the screen to end
 * with the chosen period and its rows. Held tasks let the test check the list while a load is
 * pending and destroy the activity before a load finishes.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home → Report Card: totals and per-topic accuracy bars, filtered by the time period. */
@RunWith(RobolectricTestRunner.class)
public class ReportCardTest {

	private MainActivity main;

	/** Robolectric's own setSelection also calls the listener at once, besides the real layout pass. */
	@Before
	public void realSpinnerSelection() {
		// Set before any activity is built and cleared after each test, so it affects only this
		// class's tests.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Saves a response through the app's own ConnectionAdapter, dated this long ago. */
	private void save(String QId, String Point, String Correct, String Attempt, int field, int ago) {
		Calendar calendar = Calendar.getInstance();
		// ago is subtracted in the given Calendar unit: DAY_OF_YEAR with 3 means three days back,
		// and YEAR with 3 means three years back.
		calendar.add(field, -ago);
		ConnectionAdapter dbCon = new ConnectionAdapter(RuntimeEnvironment.getApplication());
		dbCon.createDatabase();
		dbCon.open();
		dbCon.SaveUserResponse(QId, "0", Point, Correct,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()), Attempt);
		dbCon.close();
	}

	/** Picks the time period and waits until the screen ends with it and these topic rows. */
	private void show(int position, String rows) throws Exception {
		((Spinner) main.findViewById(R.id.spnTimePeriod)).setSelection(position);
		// The label comes from the same array the spinner shows, so the wait matches whatever text
		// that position has.
		String period = main.getResources().getStringArray(R.array.time_period)[position];
		AppRun.waitFor(() -> AppRun.text(null).endsWith(period + "\n" + rows));
	}

	@Test
	public void eachTimePeriodShowsTheTopicsAnsweredInIt() throws Exception {
		// Seven responses dated today, three days, twenty days, two hundred days and three years
		// back. The second QId 6 row, with Attempt 0 and no points, is left out of the totals
		// below.
		save("1", "100", "1", "1", Calendar.DAY_OF_YEAR, 0);
		save("6", "0", "0", "0", Calendar.DAY_OF_YEAR, 3);
		save("6", "50", "0", "1", Calendar.DAY_OF_YEAR, 3);
		save("11", "100", "1", "1", Calendar.DAY_OF_YEAR, 20);
		save("16", "100", "1", "1", Calendar.DAY_OF_YEAR, 200);
		save("17", "25", "0", "1", Calendar.YEAR, 3);
		save("18", "100", "1", "1", Calendar.YEAR, 3);
		main = AppRun.main();
		AppRun.click("Report Card");
		String all = "Cardiovascular System\n100%\nMuscular System\n0%\nNervous System\n66.67%\nSkeletal System\n100%\n";
		show(0, all);
		// 6 attempted and 4 correct gives 4 / 6 = 66.67% accuracy. The score 475 is 100 + 50 + 100
		// + 100 + 25 + 100 from the attempted rows.
		assertEquals("Report Card\nQuestions Attempted\n6\nCorrect Answers\n4\nAccuracy (%)\n66.67\nScore\n475\n"
				+ "Time Period\n" + all, AppRun.text(null));
		ListView topics = (ListView) main.findViewById(R.id.lvReportData);
		// Row 2 is the 66.67% topic, and its bar is expected at widthPixels * 67 / 100, so the
		// percentage is rounded to 67 before it sizes the bar.
		assertEquals(main.getResources().getDisplayMetrics().widthPixels * 67 / 100,
				topics.getChildAt(2).findViewById(R.id.pbTopicAccuracy).getLayoutParams().width);
		// While the next period loads, the shown list keeps the rows its view was told of.
		List<Runnable> held = AppRun.holdTasks();
		((Spinner) main.findViewById(R.id.spnTimePeriod)).setSelection(1);
		// Waits until the new load has queued work, so the count checks run while that load is
		// pending.
		AppRun.waitFor(() -> !held.isEmpty());
		assertEquals(topics.getCount(), topics.getAdapter().getCount());
		AppRun.runHeld(held);
		assertEquals(topics.getCount(), topics.getAdapter().getCount());
		// Each later period reaches further back. Period 1 holds only today's answer, 2 adds the
		// three-day ones, 3 the twenty-day one, and 4 the two-hundred-day one. The three-year
		// answers count only under period 0, which is why Nervous System reads 66.67% there and
		// 100% here.
		show(1, "Skeletal System\n100%\n");
		show(2, "Muscular System\n0%\nSkeletal System\n100%\n");
		show(3, "Cardiovascular System\n100%\nMuscular System\n0%\nSkeletal System\n100%\n");
		show(4, "Cardiovascular System\n100%\nMuscular System\n0%\nNervous System\n100%\nSkeletal System\n100%\n");
	}

	@Test
	public void reportDoneAfterItsScreenIsGoneIsDropped() throws Exception {
		save("1", "100", "1", "1", Calendar.DAY_OF_YEAR, 0);
		// Built directly so the test keeps the controller and can destroy the activity itself.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppRun.watch(controller.get());
		List<Runnable> held = AppRun.holdTasks();
		AppRun.click("Report Card");
		AppRun.waitFor(() -> !held.isEmpty());
		// Destroyed while the report's work is still held, so running that work afterwards must
		// not fail on the gone screen.
		controller.pause().stop().destroy();
		AppRun.runHeld(held);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isDestroyed());
	}

	@Test
	public void noResponsesShowNoData() throws Exception {
		main = AppRun.main();
		AppRun.click("Report Card");
		// With no saved responses, every total is zero and the list shows its no-data text.
		show(0, "No Data Available.\n");
		assertEquals("Report Card\nQuestions Attempted\n0\nCorrect Answers\n0\nAccuracy (%)\n0\nScore\n0\n"
				+ "Time Period\nNo Data Available.\n", AppRun.text(null));
	}
}
