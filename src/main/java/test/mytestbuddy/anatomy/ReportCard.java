/*
 * Shows a report fragment. `onCreateView` fills four total fields once from `GetBasicDetails`,
 * then each time-period selection in the spinner runs a new `GenerateReport` task. That task shows
 * a progress dialog, works out a date range, queries every topic and its accuracy rows in the
 * background into `aaReportData`, and then binds those rows to the list with bars sized by
 * accuracy. The task uses the shared `dbCon` and `curTopic` fields on both threads:
 * `doInBackground` opens the connection and `onPostExecute` closes it. A back key press after
 * `onResume` clears the fragment back stack and puts a `Home` fragment into the frame.
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportCard extends Fragment {

	TextView tvQuestionAttempted, tvCorrect, tvAccuracy, tvScore;
	Spinner spnTimePeriod;
	TextView tvNoData;
	ListView lvReportData;
	View flMain;
	/**
	 * These defaults stay on screen for any total whose database column is null.
	 */
	String QueAttempt = "0", Correct = "0", Accuracy = "0", Score = "0";
	ConnectionAdapter dbCon;
	/**
	 * `curTopic` is a field so that `onPostExecute` can test whether the topic query gave any
	 * rows.
	 */
	Cursor curAccuracy = null, curTopic = null;
	ProgressDialog dialog;
	/**
	 * The starting value equals the first label tested in `doInBackground`, which selects the
	 * "All" range.
	 */
	String TimePeriod = "Time Period";
	Map<String, String> mReport = null;
	final List<String> lstTopicId = new ArrayList<String>();
	final List<String> lstTopic = new ArrayList<String>();
	final List<String> lstAccuracy = new ArrayList<String>();
	/**
	 * `aaReportData` holds one map per accuracy row and is the data the list adapter shows.
	 */
	ArrayList<Map<String, String>> aaReportData = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	ArrayAdapter<CharSequence> aaTimePeriod;
	FragmentManager fm = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.report_card2, container,
				false);

		flMain = rootView.findViewById(R.id.frame);
		tvQuestionAttempted = rootView.findViewById(R.id.tvQuestionAttempted);
		tvCorrect = rootView.findViewById(R.id.tvCorrect);
		tvAccuracy = rootView.findViewById(R.id.tvAccuracy);
		tvScore = rootView.findViewById(R.id.tvScore);
		spnTimePeriod = rootView.findViewById(R.id.spnTimePeriod);
		tvNoData = rootView.findViewById(R.id.tvNoData);
		lvReportData = rootView.findViewById(R.id.lvReportData);

		// The spinner labels come from this array, and their text must match the strings compared
		// in `doInBackground` to pick a range.
		aaTimePeriod = ArrayAdapter.createFromResource(getActivity(),
				R.array.time_period, R.layout.spinner_view);
		spnTimePeriod.setAdapter(aaTimePeriod);

		fm = getActivity().getSupportFragmentManager();

		dbCon = new ConnectionAdapter(getActivity());

		// The totals are read only here, so changing the time period does not refresh them.
		GetBasicDetails();

		// A Spinner normally reports its first selection once laid out, so the first report is
		// generated without any user action.
		spnTimePeriod
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// `TimePeriod` is read later by `doInBackground` on the background thread.
						TimePeriod = String.valueOf(spnTimePeriod
								.getSelectedItem());
						// A new list, so rows from the previous period are not appended to and
						// the list still shown is not changed under its view.
						aaReportData = new ArrayList<Map<String, String>>();
						// An AsyncTask instance can run only once, so each selection creates a new
						// task.
						new GenerateReport().execute();
						lvReportData.setFocusable(false);

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		return rootView;
	}

	/**
	 * This method uses its own connection rather than the `dbCon` field and closes it itself. Each
	 * of the four columns replaces its default only when the value is not null.
	 */
	public void GetBasicDetails() {
		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
		dbCon.createDatabase();
		dbCon.open();

		Cursor curDetails = dbCon.getBasicDetails();

		if (curDetails.getString(curDetails.getColumnIndex("TotalAttempted")) != null) {
			QueAttempt = curDetails.getString(curDetails
					.getColumnIndex("TotalAttempted"));
		}

		if (curDetails.getString(curDetails.getColumnIndex("TotalCorrect")) != null) {
			Correct = curDetails.getString(curDetails
					.getColumnIndex("TotalCorrect"));
		}

		if (curDetails.getString(curDetails.getColumnIndex("Accuracy")) != null) {
			Accuracy = curDetails.getString(curDetails
					.getColumnIndex("Accuracy"));
		}

		if (curDetails.getString(curDetails.getColumnIndex("Score")) != null) {
			Score = curDetails.getString(curDetails.getColumnIndex("Score"));
		}

		tvQuestionAttempted.setText(QueAttempt);
		tvCorrect.setText(Correct);
		tvAccuracy.setText(Accuracy);
		tvScore.setText(Score);

		curDetails.close();
		dbCon.close();
	}

	/**
	 * The first three callbacks here run in the order `onPreExecute`, `doInBackground`,
	 * `onPostExecute`.
	 */
	private class GenerateReport extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// The dialog can't be cancelled and stays up until `onPostExecute` dismisses it.
			dialog = ProgressDialog.show(getActivity(), "",
					"Generating Report...\nPlease wait...", true);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... params) {
			try {

				// This connection stays open through the background query and the list binding,
				// and `onPostExecute` closes it.
				dbCon.createDatabase();
				dbCon.open();

				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				Calendar calendar = Calendar.getInstance();
				// `dt1` is tomorrow's date and is the upper bound for every range. The ranges
				// below also start from this moved calendar.
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				Date newDate1 = calendar.getTime();
				String dt1 = dateFormat.format(newDate1);
				String dt2 = "";

				// "Time Period" selects "All" and "Today" selects today's date. The week, month
				// and year options go back from tomorrow, so "Last One Week" gives six days before
				// today. A label that matches none of these leaves `dt2` as "".
				if (TimePeriod.equals("Time Period")) {
					dt2 = "All";
				} else if (TimePeriod.equals("Today")) {
					dt2 = dateFormat.format(date);
				} else if (TimePeriod.equals("Last One Week")) {
					calendar.add(Calendar.DAY_OF_YEAR, -7);
					Date newDate = calendar.getTime();
					dt2 = dateFormat.format(newDate);

				} else if (TimePeriod.equals("Last One Month")) {
					calendar.add(Calendar.MONTH, -1);
					Date newDate = calendar.getTime();
					dt2 = dateFormat.format(newDate);

				} else if (TimePeriod.equals("Last One Year")) {
					calendar.add(Calendar.YEAR, -1);
					Date newDate = calendar.getTime();
					dt2 = dateFormat.format(newDate);
				}

				curTopic = dbCon.getFilterTopicDateWise(dt1, dt2);

				if (curTopic != null) {
					if (curTopic.moveToFirst()) {
						if (curTopic.moveToFirst()) {
							do {
								String TopicId = curTopic.getString(curTopic
										.getColumnIndex("TopicId"));
								String Topic = curTopic.getString(curTopic
										.getColumnIndex("Topic"));

								// Each topic gets its own accuracy query over the same range, and
								// every row it returns becomes one list entry.
								curAccuracy = dbCon.getDataAccuracy(TopicId,
										dt1, dt2);

								if (curAccuracy != null) {
									if (curAccuracy.moveToFirst()) {
										do {

											String dbAccuracy = curAccuracy
													.getString(curAccuracy
															.getColumnIndex("Accuracy"));

											// A null accuracy becomes "0" so that `parseDouble`
											// below does not throw.
											if (dbAccuracy == null) {
												dbAccuracy = "0";
											}

											// "#" rounds to a whole number for the bar and "#.##"
											// keeps two decimals for the text. For example, 66.667
											// gives "67" and "66.67%".
											DecimalFormat wholeForm = new DecimalFormat(
													"#");
											String Accuracy = wholeForm.format(Double
													.parseDouble(dbAccuracy));

											DecimalFormat twoDForm = new DecimalFormat(
													"#.##");
											String Accuracy1 = twoDForm.format(Double
													.parseDouble(dbAccuracy))
													+ "%";

											// A new map is made for each row because the list
											// keeps a reference to each map added.
											mReport = new HashMap<String, String>();

											mReport.put("TopicId", TopicId);
											mReport.put("Topic", Topic);
											mReport.put("Accuracy", Accuracy);
											mReport.put("Accuracy1", Accuracy1);
											aaReportData.add(mReport);

										} while (curAccuracy.moveToNext());
									}
									curAccuracy.close();
								}
							} while (curTopic.moveToNext());

						}
					}
				}

			} catch (Exception e) {
				// On any exception the rows gathered so far are kept, and the task still returns
				// "Success", which `onPostExecute` does not check.
				e.printStackTrace();
			}
			return "Success";
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			// An empty or missing result, or a fragment no longer attached (its activity closed or
			// rotated meanwhile), shows the "No Data Available." message instead of the list.
			if (isAdded() && curTopic != null && curTopic.moveToFirst()) {

				tvNoData.setVisibility(View.GONE);
				lvReportData.setVisibility(View.VISIBLE);

				// "Topic" and "Accuracy1" fill text views by the adapter's default binding.
				// "Accuracy" goes to the progress bar through the binder below.
				adapter = new SimpleAdapter(getActivity(), aaReportData,
						R.layout.report_card1, new String[] { "Topic",
								"Accuracy", "Accuracy1" }, new int[] {
								R.id.tvTopic, R.id.pbTopicAccuracy,
								R.id.tvAccuracy });

				adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {

						// Returning false for every other view lets `SimpleAdapter` bind that
						// view's text itself.
						boolean isBinding = false;

						if (view.getId() == R.id.pbTopicAccuracy) {

							isBinding = true;
							// `parseInt` succeeds because "Accuracy" was formatted with "#" as a
							// whole number.
							int Accuracy = Integer.parseInt(data.toString());

							Display display = ((WindowManager) getActivity()
									.getSystemService(Context.WINDOW_SERVICE))
									.getDefaultDisplay();
							@SuppressWarnings("deprecation")
							int width = display.getWidth();
							// Pixels per percent of screen width, e.g. a 1080 px screen gives 10.8,
							// so 67% gives 723 px.
							float dp = width / 100f;
							// This pixel width is used both as the progress value and as the bar's
							// layout width.
							int view_width = (int) (dp * Accuracy);

							((ProgressBar) view).setProgress(view_width);

							// Convert Height 26dp to Pixels ...
							final float scale = getActivity()
									.getResources().getDisplayMetrics().density;
							// This converts 26 dp to pixels with rounding. At density 3.0 it gives
							// (int)(78 + 0.5) = 78 px.
							int pixels = (int) (26 * scale + 0.5f);

							ViewGroup.LayoutParams p = new RelativeLayout.LayoutParams(
									view_width, pixels);
							((ProgressBar) view).setLayoutParams(p);

							// The drawable is chosen by ten-point bands with inclusive upper
							// bounds. For example, 10 uses progress_010, 11 uses progress_1020 and
							// 67 uses progress_6070. Values outside 0–100 leave the current
							// drawable in place.
							if (Accuracy >= 0 && Accuracy <= 10) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_010));
							}

							if (Accuracy > 10 && Accuracy <= 20) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_1020));
							}

							if (Accuracy > 20 && Accuracy <= 30) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_2030));
							} else if (Accuracy > 30 && Accuracy <= 40) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_3040));
							} else if (Accuracy > 40 && Accuracy <= 50) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_4050));
							} else if (Accuracy > 50 && Accuracy <= 60) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_5060));
							} else if (Accuracy > 60 && Accuracy <= 70) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_6070));
							} else if (Accuracy > 70 && Accuracy <= 80) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_7080));
							} else if (Accuracy > 80 && Accuracy <= 90) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_8090));
							} else if (Accuracy > 90 && Accuracy <= 100) {
								((ProgressBar) view)
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_90100));
							}

						}
						return isBinding;
					}

				});

				lvReportData.setAdapter(adapter);
				ListViewSize.getListViewSize(lvReportData,
						getActivity());

			} else {
				tvNoData.setVisibility(View.VISIBLE);
				lvReportData.setVisibility(View.GONE);
				tvNoData.setText("No Data Available.");
			}
			// The connection opened in `doInBackground` is closed here whether or not any rows
			// were found.
			dbCon.close();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The root view must be focusable and focused before its `OnKeyListener` receives the back
		// key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only `ACTION_UP` is acted on, so one press is handled once.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						// `popBackStack` is asynchronous, so the count does not shrink during the
						// loop and one pop is queued for each entry.
						for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
							fm.popBackStack();
						}
						((FrameLayout) flMain).removeAllViews();
						Home home = new Home();
						Bundle bundle = new Bundle();
						bundle.putString("Back", "Home");
						home.setArguments(bundle);
						fm.beginTransaction().add(R.id.frame, home).commit();

						// Returning true consumes the key, so the activity does not also handle
						// back.
						return true;
					}
				}
				return false;
			}
		});

	}
}
