/*
 * Walks the Community Forum under Robolectric as users 1, 5 and 99 against a freshly started
 * server. It switches tabs, checks list order by where texts appear on screen, and fills the
 * Discuss Here form through its validation. It then opens a discussion with its comments and goes
 * Back. Each loading step waits through settle() for the progress dialog to close before the
 * screen is read.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The forum tabs, Discuss Here, a discussion with its comments, and Back to its tab. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void start() {
		AppRun.startServer();
	}

	/** Clicks the label (the tabs are layouts around it), then waits for the loading dialog to close. */
	private void tap(String label) throws Exception {
		AppRun.click(label);
		AppRun.settle();
	}

	private void open(String userId) throws Exception {
		AppRun.signIn(userId);
		AppRun.main();
		AppRun.click("Community Forum");
		AppRun.settle();
	}

	private void submit(String title, String description) throws Exception {
		((EditText) AppRun.screen().findViewById(R.id.etCFTitle)).setText(title);
		((EditText) AppRun.screen().findViewById(R.id.etCFDescription)).setText(description);
		tap("Submit");
	}

	/**
	 * Each part must appear, and before the next: for ("A", "B") a missing B gives -1, which fails
	 * the check.
	 */
	private void assertInOrder(String... parts) {
		String screen = AppRun.text(null);
		for (int i = 1; i < parts.length; i++)
			assertTrue(screen, screen.indexOf(parts[i - 1]) >= 0 && screen.indexOf(parts[i - 1]) < screen.indexOf(parts[i]));
	}

	@Test
	public void tabsDiscussHereViewAndBackToTheTab() throws Exception {
		open("1");
		// The default tab and Recent list the same three discussions in opposite orders.
		assertInOrder("Remembering the carpal", "Best way to learn", "Heart chambers");
		tap("Recent");
		assertInOrder("Heart chambers", "Best way to learn", "Remembering the carpal");

		tap("Discuss Here");
		// A 9-character title is rejected, and a 10-character one passes; a 19-character
		// description is rejected, and a 20-character one is accepted.
		submit("Nine char", "Long enough description here.");
		TextView message = (TextView) AppRun.screen().findViewById(R.id.tvCFValidation);
		assertEquals("Please Enter Title with more than 10 letters.", message.getText().toString());
		assertEquals(AppRun.screen().getResources().getColor(R.color.red), message.getCurrentTextColor());
		submit("Ten chars!", "Nineteen characters");
		assertEquals("Please Enter Description with more than 20 letters.", message.getText().toString());
		// Posting anonymously makes the new discussion show "Anonymous" under My.
		tap("Anonymously");
		submit("Ten chars!", "Twenty characters ok");
		assertEquals("You have successfully Created Discussion.", message.getText().toString());

		tap("My");
		assertInOrder("Ten chars!\nTwenty characters ok\nAnonymous", "Remembering the carpal");
		assertFalse(AppRun.text(null).contains("Heart chambers"));
		((ListView) AppRun.screen().findViewById(R.id.lvCommunityForum)).performItemClick(null, 1, 0);
		AppRun.waitForText("I learn them row by row");
		assertInOrder("carpal bones\nAsha", "Which mnemonic", "Ben", "row by row", "Chen", "twice a day");
		// Back returns to My, not the default tab, so Heart chambers stays absent.
		AppRun.back();
		AppRun.waitForText("Ten chars!");
		assertFalse(AppRun.text(null).contains("Heart chambers"));
	}

	@Test
	public void serverErrorAndEmptyTab() throws Exception {
		// User 99 gets a server error; user 5 has no discussions of its own.
		open("99");
		AppRun.waitForText("Server Error. Please try again later!");
		open("5");
		tap("My");
		AppRun.waitForText("No Data Found.");
	}

	@Test
	public void noReplySaysSomethingIsWrong() throws Exception {
		open("1");
		// The first load already filled the list; Recent then fails with a toast and clears it.
		StandInServer.stop();
		tap("Recent");
		assertEquals("Something is Wrong.", ShadowToast.getTextOfLatestToast());
		assertFalse(AppRun.text(null).contains("Remembering the carpal"));
		tap("Discuss Here");
		submit("A good title", "A description long enough.");
		assertEquals("Something is Wrong.", ((TextView) AppRun.screen().findViewById(R.id.tvCFValidation)).getText().toString());
	}
}
