package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** Achievements, the top list and the stats of the online report card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OnlineReportCardTest {

	MainActivity activity;

	@Before
	public void start() {
		AppRun.startServer();
	}

	private void open(String userId, String entry) throws Exception {
		AppRun.signIn(userId);
		activity = AppRun.main();
		tap(entry);
	}

	/** Clicks the label (the tabs are layouts around it), then waits for the loading dialog to close. */
	private void tap(String label) throws Exception {
		AppRun.click(label);
		AppRun.settle();
	}

	/** Picks a time period and waits until the screen shows it with these rows. */
	private void period(int position, String rows) throws Exception {
		Spinner spinner = (Spinner) AppRun.screen().findViewById(R.id.spnTimePeriod);
		spinner.setSelection(position);
		String shown = spinner.getItemAtPosition(position) + "\n" + rows;
		AppRun.waitFor(() -> AppRun.text(null).contains(shown) && !ShadowDialog.getLatestDialog().isShowing());
	}

	private int bar(int row) {
		return ((ListView) AppRun.screen().findViewById(R.id.lvReportData)).getChildAt(row)
				.findViewById(R.id.pbTopicAccuracy).getLayoutParams().width;
	}

	/** The list view and its adapter agree on the rows, as the list view requires. */
	private void assertListInStep() {
		ListView list = (ListView) AppRun.screen().findViewById(R.id.lvReportData);
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	private void assertShows(String... parts) {
		for (String part : parts)
			assertTrue(AppRun.text(null), AppRun.text(null).contains(part));
	}

	@Test
	public void achievementsTopListAndStats() throws Exception {
		open("3", "Achievements");
		assertShows("First Quiz\nCompleted an online quiz\nQuiz Rater\nRated a quiz");
		assertFalse(AppRun.text(null).contains("Started a discussion"));
		List<Runnable> held = AppRun.holdTasks();
		AppRun.click("All");
		AppRun.runHeld(held);
		assertListInStep();
		AppRun.settle();
		assertShows("Rated a quiz\nDiscussion Starter", "Quiz Master", "Challenger\nChallenged another user");

		tap("Top List");
		assertShows("1\nBen\n350\n2\nDana\n300\n3\nChen\n200\nNo More Data");
		((OnlineReportCard) activity.getSupportFragmentManager().findFragmentById(R.id.frame)).Total = 2;
		tap("All Time");
		assertShows("1\nChen\n450\n2\nBen\n350\nView More");
		tap("View More");
		assertShows("2\nBen\n350\n3\nDana\n300\n4\nEmil\n150\nNo More Data");

		tap("Stats");
		// The report loads when the time period spinner first lays out, after the click.
		AppRun.waitForText("Nervous System");
		assertShows("Skeletal System\n66.67%\nMuscular System\n0%\nCardiovascular System\n50%\nNervous System\n100%");
		assertTrue(bar(0) > bar(2) && bar(2) > bar(1) && bar(1) == 0);
		period(2, "Cardiovascular System\n50%\nNervous System\n100%");
		assertFalse(AppRun.text(null).contains("Skeletal"));
		held = AppRun.holdTasks();
		((Spinner) AppRun.screen().findViewById(R.id.spnTimePeriod)).setSelection(1);
		assertListInStep();
		AppRun.runHeld(held);
		assertListInStep();
		period(1, "No Data Found.");
	}

	/** The section asked for by a string made at run time, as restored arguments are. */
	@Test
	public void sectionNamedByARuntimeString() throws Exception {
		AppRun.signIn("3");
		OnlineReportCard card = new OnlineReportCard();
		Bundle arguments = new Bundle();
		arguments.putString("Report", new String("TopList"));
		card.setArguments(arguments);
		AppRun.main().getSupportFragmentManager().beginTransaction().add(R.id.frame, card).commit();
		AppRun.settle();
		assertShows("1\nBen\n350\n2\nDana\n300");
	}

	@Test
	public void serverErrorReplies() throws Exception {
		open("99", "Achievements");
		assertShows("Server Error. Please try again later!");
		open("99", "Stats");
		AppRun.waitForText("Server Error. Please try again later!");
	}

	@Test
	public void noReplyAfterALoadedList() throws Exception {
		open("3", "Top List");
		StandInServer.stop();
		tap("Achievements");
		assertShows("Something is Wrong.");
		tap("Top List");
		assertShows("Something is Wrong.");
		tap("Stats");
		AppRun.waitForText("No Data Available.");
	}
}
