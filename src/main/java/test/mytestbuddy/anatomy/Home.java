/*
 * Main menu: each button builds its target screen and hands it to openFragment, which empties the
 * back stack and this frame before adding the screen to R.id.frame. The three report buttons share
 * OnlineReportCard and differ only in the "Report" argument, while Random Question alone starts an
 * activity. The Back key, caught on the focused root view, finishes the activity.
 */
package test.mytestbuddy.anatomy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Main menu: each button opens its screen in R.id.frame (Random Question is an activity); Back
 * closes the app.
 */
public class Home extends Fragment {

	/**
	 * The frame container, cleared on each hand-over.
	 */
	View flMain;
	Button btnStudy, btnTest, btnRandomQuestion, btnReportCard, btnOnlineQuiz,
			btnChallenge, btnImpQuestions, btnCommunityForum, btnAchievements,
			btnTopList, btnStats;

	FragmentManager fm = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.home, container, false);

		// The activity's support fragment manager, the same one the other screens use to swap
		// R.id.frame.
		fm = getActivity().getSupportFragmentManager();

		flMain = rootView.findViewById(R.id.frame);
		btnStudy = (Button) rootView.findViewById(R.id.btnStudy);
		btnTest = (Button) rootView.findViewById(R.id.btnTest);
		btnRandomQuestion = (Button) rootView.findViewById(R.id.btnRandomQuestion);
		btnReportCard = (Button) rootView.findViewById(R.id.btnReportCard);
		btnOnlineQuiz = (Button) rootView.findViewById(R.id.btnOnlineQuiz);
		btnChallenge = (Button) rootView.findViewById(R.id.btnChallenge);
		btnImpQuestions = (Button) rootView.findViewById(R.id.btnImpQuestions);
		btnCommunityForum = (Button) rootView.findViewById(R.id.btnCommunityForum);
		btnAchievements = (Button) rootView.findViewById(R.id.btnAchievements);
		btnTopList = (Button) rootView.findViewById(R.id.btnTopList);
		btnStats = (Button) rootView.findViewById(R.id.btnStats);

		btnStudy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new Study());
			}
		});

		btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new Test());
			}
		});

		btnRandomQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An activity of its own; its End Test comes back through MainActivity.
				Intent openRandomQuestion = new Intent(getActivity(),
						RandomQuestion.class);
				// Started without finishing this activity, so the menu stays beneath it.
				startActivity(openRandomQuestion);
			}
		});

		btnReportCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new ReportCard());
			}
		});

		btnOnlineQuiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new GKQuiz());
			}
		});

		btnChallenge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new Challenge());
			}
		});

		btnImpQuestions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new MyImpQuestions());
			}
		});

		btnCommunityForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openFragment(new CommunityForums());
			}
		});

		btnAchievements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Achievements, TopList and Stats reach the same OnlineReportCard, told apart only
				// by this name.
				openOnlineReport("Achievements");
			}
		});

		btnTopList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openOnlineReport("TopList");
			}
		});

		btnStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openOnlineReport("Stats");
			}
		});

		return rootView;
	}

	/**
	 * Opens OnlineReportCard on the section that "Report" names.
	 */
	private void openOnlineReport(String Report) {
		OnlineReportCard onlineReport = new OnlineReportCard();
		Bundle bundle = new Bundle();
		bundle.putString("Report", Report);
		onlineReport.setArguments(bundle);
		openFragment(onlineReport);
	}

	/**
	 * Same hand-over as every screen's Back: clear the back stack and this frame, then add the
	 * next screen to R.id.frame.
	 */
	private void openFragment(Fragment fragment) {
		// popBackStack only queues a pop, so the count stays fixed through the loop and one pop is
		// queued per entry.
		for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			fm.popBackStack();
		}
		((FrameLayout) flMain).removeAllViews();
		// Added without addToBackStack, so the system Back does not return here; the screens
		// opened from this menu handle Back themselves.
		fm.beginTransaction().add(R.id.frame, fragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Key events reach the listener only while the root view holds focus, so it is made
		// focusable in touch mode and asks for focus on each resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting on the release only means the key down does not also trigger it;
				// returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					// Back on the menu leaves the app.
					getActivity().finish();
					return true;
				}
				return false;
			}
		});
	}
}
