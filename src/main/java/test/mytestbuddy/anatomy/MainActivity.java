package test.mytestbuddy.anatomy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Hosts every fragment screen in R.id.frame: Home at start, or the end-of-test report for the
 * random question session when started with the "LastDate" extra.
 */
public class MainActivity extends FragmentActivity {

	FragmentManager fm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		fm = getSupportFragmentManager();

		// After a restart the fragment manager brings back the fragments it had.
		if (savedInstanceState != null) {
			return;
		}

		String LastDate = null;
		// Extras are null when the activity is started with none, as from Login.
		if (getIntent().getExtras() != null) {
			LastDate = getIntent().getExtras().getString("LastDate");
		}

		if (LastDate != null) {
			// RandomQuestion's End Test: report on the answers given since LastDate.
			EndTestReportCard endTestReportCard = new EndTestReportCard();
			Bundle bundle = new Bundle();
			bundle.putString("LastDate", LastDate);
			endTestReportCard.setArguments(bundle);
			// Not put on the back stack, so Back leaves the activity instead of emptying the
			// frame.
			fm.beginTransaction().add(R.id.frame, endTestReportCard).commit();
		} else {
			Home home = new Home();
			fm.beginTransaction().add(R.id.frame, home).commit();
		}
	}
}
