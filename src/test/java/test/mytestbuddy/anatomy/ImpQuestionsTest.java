/*
 * Drives the IMP Questions list and its question view, with the server started fresh before each
 * test. The helpers open the list for a user, open a row by position, save a note through the edit
 * dialog, and read one option bar's width. The tests combine them to check the stats, the note's
 * length rule and saving, an image in an option, an empty list, an unknown id, and a stopped
 * server.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The user's IMP questions, one question with its answer stats, and the note. */
@RunWith(RobolectricTestRunner.class)
public class ImpQuestionsTest {

	@Before
	public void start() {
		AppRun.startServer();
	}

	/**
	 * Signs in before MainActivity is reached, then opens the list from Home and settles so its
	 * rows are loaded before a caller taps them.
	 */
	private MainActivity open(String userId) throws Exception {
		AppRun.signIn(userId);
		MainActivity activity = AppRun.main();
		AppRun.click("IMP Questions");
		AppRun.settle();
		return activity;
	}

	private void openRow(int position) throws Exception {
		((ListView) AppRun.screen().findViewById(R.id.lvImpQuestions)).performItemClick(null, position, 0);
		AppRun.settle();
	}

	private void saveNote(String note) throws Exception {
		// The edit icon opens the dialog whose etMessage field takes the note, and Update submits
		// it.
		AppRun.screen().findViewById(R.id.imgEdit).performClick();
		((EditText) AppRun.screen().findViewById(R.id.etMessage)).setText(note);
		AppRun.click("Update");
		AppRun.settle();
	}

	private int barWidth(int row) {
		// The bar width follows the option's share of answers. In the first test the 66.67% option
		// in row 1 is wider than the 33.33% one in row 0, and row 2, which no one chose, has width
		// 0.
		View bar = ((ListView) AppRun.screen().findViewById(R.id.lvOptions)).getChildAt(row).findViewById(R.id.pbTopicAccuracy);
		return bar.getLayoutParams().width;
	}

	@Test
	public void questionShowsItsStatsAndKeepsTheNewNote() throws Exception {
		open("1");
		assertTrue(AppRun.text(null).contains("upper limb?\nHow many chambers"));
		openRow(0);
		String screen = AppRun.text(null);
		for (String part : new String[] { "Anatomy > Bones and Muscles > Skeletal System\n",
				"(Correct Answer)\n33.33% students choose this option\nRadius\n66.67%",
				"You chose Option : Radius on ", "Solution\nThe humerus runs", "My Note\nHumerus is the long bone" })
			assertTrue(screen, screen.contains(part));
		assertTrue(barWidth(1) > barWidth(0) && barWidth(0) > 0 && barWidth(2) == 0);

		// " too short " is eleven characters but nine once trimmed, and the toast shows it is
		// refused, so the ten-character minimum is met only by the trimmed text.
		saveNote(" too short ");
		assertEquals("Please Enter Description atleast in 10 Characters.", ShadowToast.getTextOfLatestToast());
		AppRun.click("Cancel");
		// Cancel leaves the earlier note on screen, so a refused note is never shown.
		assertTrue(AppRun.text(null).contains("My Note\nHumerus is the long bone"));

		saveNote("Humerus: shoulder to elbow.");
		assertEquals("We have updated this changes in your IMP Questions List.", ShadowToast.getTextOfLatestToast());
		// Going back and reopening the row loads the question again, so the new note must come
		// back from the server rather than from the open view.
		AppRun.back();
		AppRun.settle();
		openRow(0);
		assertTrue(AppRun.text(null).contains("My Note\nHumerus: shoulder to elbow."));
	}

	@Test
	public void unansweredQuestionShowsNoChoiceButItsImage() throws Exception {
		open("1");
		openRow(1);
		assertTrue(AppRun.text(null).contains("How many chambers"));
		assertFalse(AppRun.text(null).contains("You chose"));
		assertEquals(View.VISIBLE, AppRun.screen().findViewById(R.id.imgImage).getVisibility());
	}

	@Test
	public void optionWithAnUnderscoreInItsImagePath() throws Exception {
		open("1");
		// Replaces the next reply with one question whose correct option begins with an image tag
		// that has an underscore in its path. The check below expects the 60% line with no tag
		// text in it.
		AppRun.replyWith("[{\"Category\":\"Anatomy\",\"Subject\":\"\",\"Topic\":\"\",\"DateTime\":\"\",\"Question\":\"Which bone?\","
				+ "\"Message\":\"A note\",\"Description\":\"\",\"Image\":\"\",\"Options\":["
				+ "{\"Option\":\"<img src='images/questions/upper_limb.png'/>Humerus\",\"Answer\":\"1\",\"TotalPer\":\"60\"},"
				+ "{\"Option\":\"Radius\",\"Answer\":\"0\",\"TotalPer\":\"40\"}]}]");
		openRow(0);
		assertTrue(AppRun.text(null), AppRun.text(null).contains("(Correct Answer)\n60% students choose this option\nRadius\n"));
		// Restarts the server so the replaced reply does not carry into later requests.
		AppRun.startServer();
	}

	@Test
	public void emptyListAndUnknownQuestion() throws Exception {
		// User 5 has no IMP questions, so the list shows its empty text.
		MainActivity activity = open("5");
		AppRun.waitForText("No Data Found.");
		// Opens the question view directly with id 99, which the list never offers, to reach its
		// server-error text.
		MyImpQuestionView view = new MyImpQuestionView();
		Bundle bundle = new Bundle();
		bundle.putString("ImpQueId", "99");
		view.setArguments(bundle);
		activity.getSupportFragmentManager().beginTransaction().add(R.id.frame, view).commit();
		AppRun.waitForText("Server Error. Please Try Again Later!");
	}

	@Test
	public void noReplySaysSomethingIsWrong() throws Exception {
		open("1");
		openRow(0);
		// Stopped after the question has loaded, so both the note save and the list reload after
		// Back fail with the same message.
		StandInServer.stop();
		saveNote("A note that is long enough.");
		assertEquals("Something is Wrong.", ShadowToast.getTextOfLatestToast());
		AppRun.back();
		AppRun.waitForText("Something is Wrong.");
	}
}
