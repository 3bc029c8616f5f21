/*
 * Lets the user pick a topic and opens a `Practice` fragment for it. `onCreateView` fills a
 * spinner from the topic table, after a "Select Topic" placeholder, and keeps a parallel list of
 * ids taken from a resource array. The spinner listener stores the chosen id in `TopicId`, and Go
 * reads it. Go shows a validation message for the placeholder, shows a toast when there is no
 * network, and otherwise clears the back stack and adds `Practice` with that id. The back key, set
 * up in `onResume`, returns to `Home` the same way.
 */
package test.mytestbuddy.anatomy;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Study extends Fragment {

	Spinner spnTopics;
	TextView tvValidation;
	Button btnGo;
	View flMain;
	/**
	 * Ids are matched to topics by row order. The nth cursor row uses `ActualTopic[n-1]`, so more
	 * rows than array entries would index past the end.
	 */
	String[] ActualTopic;
	String TopicId;
	ArrayAdapter<String> aaOption;

	/**
	 * The two lists stay parallel: index 0 is the placeholder with id "0", and index n is the nth
	 * cursor row.
	 */
	final List<String> lstTopic = new ArrayList<String>();
	final List<String> lstTopicId = new ArrayList<String>();

	FragmentManager fm = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.study, container, false);

		fm = getActivity().getSupportFragmentManager();

		flMain = rootView.findViewById(R.id.frame);
		spnTopics = rootView.findViewById(R.id.spnTopics);
		tvValidation = rootView.findViewById(R.id.tvValidation);
		btnGo = rootView.findViewById(R.id.btnGo);

		ActualTopic = getResources().getStringArray(R.array.actual_topicid);

		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
		dbCon.createDatabase();
		dbCon.open();

		Cursor curTopic = dbCon.getTopic();

		int j = 0;
		lstTopic.add("Select Topic");
		lstTopicId.add("0");

		// With a null cursor the spinner gets no adapter and shows no choices.
		if (curTopic != null) {
			if (curTopic.moveToFirst()) {
				do {
					String Topic = curTopic.getString(curTopic
							.getColumnIndex("Topic"));
					lstTopic.add(Topic);
					lstTopicId.add(ActualTopic[j]);
					j++;
				} while (curTopic.moveToNext());
			}

			aaOption = new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_view, lstTopic);

			spnTopics.setAdapter(aaOption);
			curTopic.close();
		}
		dbCon.close();

		spnTopics
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Position 0 is the placeholder, so it maps to "0" instead of a real id.
						if (position > 0) {
							TopicId = lstTopicId.get(position);
						} else {
							TopicId = "0";
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {

					}

				});

		btnGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// "0" is the value the spinner listener stores for the placeholder, and it leads
				// to a red prompt instead of opening `Practice`.
				if (TopicId == "0") {
					tvValidation.setText("Please Select Topic");
					tvValidation.setTextColor(getResources()
							.getColor(R.color.red));
				} else if (CheckInternet.isConnectingToInternet(getActivity())) {
					// `popBackStack` is asynchronous, so one pop is queued for each entry counted.
					for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
						fm.popBackStack();
					}
					((FrameLayout) flMain).removeAllViews();
					Practice Practice = new Practice();
					Bundle bundle = new Bundle();
					// `Practice` receives the selected id under the key "TopicId".
					bundle.putString("TopicId", TopicId);
					Practice.setArguments(bundle);
					fm.beginTransaction().add(R.id.frame, Practice).commit();
				} else {
					// Without a connection the user stays on this screen and is told to check the
					// network.
					Toast.makeText(
							getActivity(),
							"Network Unavailable!\n"
									+ "Please Check Your Internet Connection.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The root view must be focused before its key listener receives the back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
							fm.popBackStack();
						}
						((FrameLayout) flMain).removeAllViews();
						Home home = new Home();
						Bundle bundle = new Bundle();
						bundle.putString("Back", "Home");
						home.setArguments(bundle);
						fm.beginTransaction().add(R.id.frame, home).commit();

						// Consuming the key stops the activity from also handling back after
						// `Home` has been added.
						return true;
					}
				}
				return false;
			}
		});

	}

}
