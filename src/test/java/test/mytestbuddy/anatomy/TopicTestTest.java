/*
 * Runs the offline topic test on the bundled anatomy.db. It picks topics on the Test screen,
 * answers questions by tapping the options list, and checks the feedback text, points, Next
 * button, saved rows and the end report card. start sets the main field that every other helper
 * reads, so each test calls it first. tap finds option positions from the current
 * TopicWiseQuestion's lstAnswer. query reads the database file directly to check what the app
 * stored.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home → Test (topic, count) → TopicWiseQuestion → EndTestReportCard, on the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class TopicTestTest {

	private MainActivity main;

	/** Home → Test with the topic at this spinner position, then Start Test. */
	private void start(int... topics) {
		main = AppRun.main();
		AppRun.click("Test");
		for (int topic : topics) {
			((Spinner) main.findViewById(R.id.spnTopics)).setSelection(topic);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppRun.click("Start Test");
	}

	private TopicWiseQuestion question() {
		return (TopicWiseQuestion) main.getSupportFragmentManager().findFragmentById(R.id.frame);
	}

	/** Taps this many wrong options of the current question, then the right one if asked. */
	private void tap(int wrong, boolean right) {
		ListView options = (ListView) main.findViewById(R.id.lvTWOptions);
		// The index of the "1" entry in lstAnswer is taken as the position of the right option.
		int answer = question().lstAnswer.indexOf("1");
		for (int i = 0; i <= wrong; i++) {
			// Wrong taps use the positions in order but skip the answer. For example, with the
			// answer at 1 and wrong = 2, the clicks go to 0, then 2, then 1 if right is set.
			// getChildAt assumes every option row is laid out as a child.
			int position = i == wrong ? answer : i < answer ? i : i + 1;
			if (i < wrong || right) {
				options.performItemClick(options.getChildAt(position), position, position);
			}
		}
		// Lets the feedback, points and button state that the clicks cause settle before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the file read-only for each call and closes it afterwards. Columns are joined with ","
	 * and each row ends in ";", so two rows read "50,0,1;100,1,1;". A null column shows as "null".
	 */
	private String query(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("anatomy.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				sb.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
			}
		}
		db.close();
		return sb.toString();
	}

	@Test
	public void topicTestEndsInItsReportCard() throws Exception {
		// With no topic chosen, Start Test must stay on the screen and show the red prompt.
		start();
		assertEquals("Please Select Topic", text(R.id.tvValidation));
		assertEquals(main.getResources().getColor(R.color.red),
				((TextView) main.findViewById(R.id.tvValidation)).getCurrentTextColor());
		((Spinner) main.findViewById(R.id.spnTopics)).setSelection(2);
		AppRun.click("Start Test");
		// Topic position 2 gives five questions in the bundled database, which the loop below
		// relies on.
		assertEquals("1 of 5", text(R.id.tvNumQuestion));
		tap(1, false);
		assertTrue(Arrays.asList(question().lstWrong1).contains(text(R.id.tvTWAnswer)));
		assertFalse(main.findViewById(R.id.btnTWNext).isEnabled());
		// After one wrong tap, the right one is worth 50 here, against 75 in Practice.
		tap(0, true);
		assertTrue(Arrays.asList(question().lstCorrect2).contains(text(R.id.tvTWAnswer)));
		assertEquals("+50", text(R.id.tvTWPoint));
		assertTrue(main.findViewById(R.id.btnTWNext).isEnabled());
		for (int i = 2; i <= 5; i++) {
			AppRun.click("Next");
			assertEquals(i + " of 5", text(R.id.tvNumQuestion));
			tap(0, true);
		}
		AppRun.click("Next");
		AppRun.waitForText("%");
		// The first question leaves two rows: the wrong tap with 0 points and Attempt 0, then the
		// right tap with 50 points, Correct 0 and Attempt 1. The four first-try answers each give
		// 100,1,1.
		assertEquals("0,0,0;50,0,1;100,1,1;100,1,1;100,1,1;100,1,1;",
				query("Select Point, Correct, Attempt from tblUserResponse ur, tblQuestions qs"
						+ " Where ur.QId = qs.QId And qs.TopicId = 2 Order By ur.id"));
		assertEquals("50;100;100;100;100;", query("Select Accuracy from tblAccuracy Order By id"));
		// Five questions and four right at first try give 80%. The score is 50 + 4 × 100 = 450.
		assertEquals("Test Report\nQuestions Attempted\n5\nCorrect Answers\n4\nAccuracy (%)\n80\nScore\n450\n"
				+ "Muscular System\n80%\n", AppRun.text(null));
		ListView topics = (ListView) main.findViewById(R.id.lvETReportData);
		// The topic's bar width is 80% of the screen width in pixels, using integer division, so a
		// 1080 px screen gives 864.
		assertEquals(main.getResources().getDisplayMetrics().widthPixels * 80 / 100,
				topics.getChildAt(0).findViewById(R.id.pbETTopicAccuracy).getLayoutParams().width);
	}

	/** On a device whose numbers take a decimal comma; each option is chosen once at most. */
	@Test
	public void pointsAndAccuracyFallWithEachTap() throws Exception {
		// The default locale is restored in finally, so later tests in the same JVM do not run
		// under German number formatting.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			start(4);
			// Two wrong taps, then the right one, give 25 points. Three wrong taps, below, give 0,
			// so at least four options are needed.
			tap(2, true);
			assertEquals("+25", text(R.id.tvTWPoint));
			AppRun.click("Next");
			tap(3, true);
			assertEquals("+0", text(R.id.tvTWPoint));
			ListAdapter options = ((ListView) main.findViewById(R.id.lvTWOptions)).getAdapter();
			for (int i = 0; i < options.getCount(); i++)
				assertFalse(options.isEnabled(i));
			// Only the tap that hit the right option has Attempt 1. Its Correct is 0 because wrong
			// taps came first.
			assertEquals("25,0;0,0;", query("Select Point, Correct from tblUserResponse Where Attempt = 1"));
			// Accuracy is right taps over all taps: 1 of 3 is 33.33 and 1 of 4 is 25. Each is
			// stored with a decimal point even under the German locale.
			assertEquals("33.33;25;", query("Select Accuracy from tblAccuracy"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void placeholderAfterATopicStillAsksForOne() throws Exception {
		// Picking the topic at position 3 and then the placeholder again must still block Start
		// Test.
		start(3, 0);
		assertEquals("Please Select Topic", text(R.id.tvValidation));
		assertTrue(AppRun.text(null).contains("Start Test"));
	}
}
