/*
 * Shows an end-of-test report card: a summary of attempts, correct answers, accuracy and score,
 * and a list of per-topic accuracy bars for the period between the current time and the "LastDate"
 * argument. onCreateView fills the summary at once on the UI thread, then starts GenerateReport.
 * GenerateReport reads topic and accuracy rows on a worker thread into the shared aaReportData
 * list and binds them to the list in onPostExecute. The fields dbCon and curTopic are opened in
 * doInBackground and closed at the end of onPostExecute, so that pair must run in that order.
 * onResume makes the Back key clear the back stack and show Home.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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

public class EndTestReportCard extends Fragment {
	/**
	 * Both ends of the date range passed to every query here: Today is built in onCreateView and
	 * LastDate comes from the arguments bundle.
	 */
	String Today, LastDate;
	String QueAttempt = "0";
	String Correct = "0";
	String Accuracy = "0";
	String Score = "0";
	/**
	 * Set in doInBackground; curTopic is read again in onPostExecute to choose between list and
	 * message, and is closed there.
	 */
	Cursor curAccuracy = null;
	Cursor curTopic = null;
	View flMain;
	TextView tvETQuestionAttempted, tvETCorrect, tvETAccuracy, tvETScore,
			tvETNoData;
	ListView lvETReportData;
	/**
	 * One map per accuracy row, keyed TopicId, Topic, Accuracy and Accuracy1; a new map is made
	 * per row because the list keeps references.
	 */
	Map<String, String> mReport = null;
	final List<String> lstTopicId = new ArrayList<String>();
	final List<String> lstTopic = new ArrayList<String>();
	final List<String> lstAccuracy = new ArrayList<String>();
	/**
	 * Filled on the worker thread and read by the adapter only in onPostExecute, which AsyncTask
	 * runs after doInBackground returns.
	 */
	ArrayList<Map<String, String>> aaReportData = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	ProgressDialog dialog;
	/**
	 * Connection shared by the background task; getEndTestBasicDetails and BindReport open their
	 * own instead.
	 */
	ConnectionAdapter dbCon;
	FragmentManager fm = null;

	@Override
	@SuppressLint("SimpleDateFormat")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		View rootView = inflater.inflate(R.layout.endtest_reportcard2,
				container, false);
		flMain = rootView.findViewById(R.id.frame);
		tvETQuestionAttempted = (TextView) rootView
				.findViewById(R.id.tvETQuestionAttempted);
		tvETCorrect = (TextView) rootView.findViewById(R.id.tvETCorrect);
		tvETAccuracy = (TextView) rootView.findViewById(R.id.tvETAccuracy);
		tvETScore = (TextView) rootView.findViewById(R.id.tvETScore);
		tvETNoData = (TextView) rootView.findViewById(R.id.tvETNoData);
		lvETReportData = (ListView) rootView.findViewById(R.id.lvETReportData);

		fm = getActivity().getSupportFragmentManager();
		dbCon = new ConnectionAdapter(getActivity());
		// Today is written in this pattern before being passed as the upper end of the range.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		Date newDate = calendar.getTime();
		Today = dateFormat.format(newDate);
		// Needs an arguments bundle; getArguments() returning null here would throw, and a missing
		// key yields null for LastDate.
		LastDate = getArguments().getString("LastDate");
		// The summary counters are filled synchronously, before the background task starts.
		getEndTestBasicDetails(Today, LastDate);
		new GenerateReport().execute();
		// Keeps the list from taking focus, so the root view can hold focus and receive the Back
		// key set up in onResume.
		lvETReportData.setFocusable(false);
		return rootView;
	}

	/**
	 * Reads one summary row and writes its four columns to the text views, defaulting each to "0"
	 * when the column is null. The cursor is read without moveToFirst, at the position the query
	 * method leaves it.
	 */
	public void getEndTestBasicDetails(String Today, String LastDate) {
		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
		dbCon.createDatabase();
		dbCon.open();
		Cursor curDetails = dbCon.getEndTestBasicDetails(Today, LastDate);
		// Locals with the field names; the fields keep their own values.
		String QueAttempt = "0";
		String Correct = "0";
		String Accuracy = "0";
		String Score = "0";
		if (curDetails.getString(curDetails.getColumnIndex("TotalAttempted")) != null)
			QueAttempt = curDetails.getString(curDetails
					.getColumnIndex("TotalAttempted"));
		if (curDetails.getString(curDetails.getColumnIndex("TotalCorrect")) != null)
			Correct = curDetails.getString(curDetails
					.getColumnIndex("TotalCorrect"));
		if (curDetails.getString(curDetails.getColumnIndex("Accuracy")) != null)
			Accuracy = curDetails.getString(curDetails
					.getColumnIndex("Accuracy"));
		if (curDetails.getString(curDetails.getColumnIndex("Score")) != null)
			Score = curDetails.getString(curDetails.getColumnIndex("Score"));

		tvETQuestionAttempted.setText(QueAttempt);
		tvETCorrect.setText(Correct);
		tvETAccuracy.setText(Accuracy);
		tvETScore.setText(Score);
		curDetails.close();
		dbCon.close();
	}

	/**
	 * Does on the calling thread what GenerateReport does across both threads, using its own
	 * connection and a local curTopic.
	 */
	public void BindReport(String Today, String LastDate) {
		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
		dbCon.createDatabase();
		dbCon.open();
		Cursor curTopic = dbCon.getFilterTopicDateWise(Today, LastDate);
		if (curTopic.moveToFirst()) {
			do {
				String TopicId = curTopic.getString(curTopic
						.getColumnIndex("TopicId"));
				String Topic = curTopic.getString(curTopic
						.getColumnIndex("Topic"));
				Cursor curAccuracy = dbCon.getDataAccuracy(TopicId, Today, LastDate);
				if (!curAccuracy.equals(null)) {
					// The no-data text is hidden as soon as any topic yields an accuracy cursor,
					// before its rows are checked.
					tvETNoData.setVisibility(View.GONE);
					lvETReportData.setVisibility(View.VISIBLE);
					if (curAccuracy.moveToFirst()) {
						do {
							String dbAccuracy = curAccuracy
									.getString(curAccuracy
											.getColumnIndex("Accuracy"));
							if (dbAccuracy == null) {
								dbAccuracy = "0";
							}
							// For a stored "66.666", "#" rounds half-even to "67" (the whole
							// number the progress bar parses) and "#.##" gives "66.67%" for the
							// label; a null column becomes "0" and "0%".
							DecimalFormat wholeForm = new DecimalFormat("#");
							String Accuracy = wholeForm.format(Double
									.parseDouble(dbAccuracy));// Integer
							DecimalFormat twoDForm = new DecimalFormat(
									"#.##");
							String Accuracy1 = twoDForm.format(Double
									.parseDouble(dbAccuracy))
									+ "%";// display percent for accuracy
							mReport = new HashMap<String, String>();
							mReport.put("TopicId", TopicId);
							mReport.put("Topic", Topic);
							mReport.put("Accuracy", Accuracy);
							mReport.put("Accuracy1", Accuracy1);
							aaReportData.add(mReport);
						} while (curAccuracy.moveToNext());
					}
				}
			} while (curTopic.moveToNext());
		}

		// moveToFirst is true when the topic query returned at least one row, so a list is built
		// even if no accuracy rows were added.
		if (!curTopic.equals(null) && curTopic.moveToFirst()) {
			// Topic fills tvETTopic, Accuracy1 fills the tvETAccuracy label, and Accuracy goes to
			// the progress bar through the binder below.
			adapter = new SimpleAdapter(getActivity(), aaReportData,
					R.layout.endtest_reportcard1, new String[] { "Topic",
							"Accuracy", "Accuracy1" }, new int[] {
							R.id.tvETTopic, R.id.pbETTopicAccuracy,
							R.id.tvETAccuracy });
			// Only the progress bar is handled; returning false for other views lets SimpleAdapter
			// bind them as text.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					if (view.getId() == R.id.pbETTopicAccuracy) {
						// parseInt succeeds because Accuracy was formatted with "#", which leaves
						// no fraction digits.
						int value = Integer.parseInt(data.toString());
						WindowManager wm = (WindowManager) getActivity()
								.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						// The width is the accuracy's share of the display, e.g. 50% of 720 px
						// gives 360 px.
						int width = display.getWidth() * value / 100;
						((ProgressBar) view).setProgress(width);
						// A fixed height of 60 pixels, while onPostExecute scales its height by
						// screen density.
						RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(
								width, 60);
						((ProgressBar) view).setLayoutParams(LayoutParams);
						// The ranges do not overlap, so at most one drawable is set: 35 picks
						// progress_3040, 10 picks progress_010, and values outside 0–100 keep the
						// current drawable.
						if (value >= 0 && value <= 10) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_010));
						}
						if (value > 10 && value <= 20) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_1020));
						}
						if (value > 20 && value <= 30) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_2030));
						} else if (value > 30 && value <= 40) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_3040));
						} else if (value > 40 && value <= 50) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_4050));
						} else if (value > 50 && value <= 60) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_5060));
						} else if (value > 60 && value <= 70) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_6070));
						} else if (value > 70 && value <= 80) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_7080));
						} else if (value > 80 && value <= 90) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_8090));
						} else if (value > 90 && value <= 100) {
							((ProgressBar) view)
									.setProgressDrawable(getResources()
											.getDrawable(
													R.drawable.progress_90100));
						}
						return true;
					}
					return false;
				}
			});
			lvETReportData.setAdapter(adapter);
			// Runs after setAdapter, so the adapter's rows are in place when it is called.
			ListViewSize.getListViewSize(lvETReportData, getActivity());
			lvETReportData.setFocusable(false);
		}// end of curTopic check
		else {
			// Reached when the topic query returned no rows.
			tvETNoData.setVisibility(View.VISIBLE);
			lvETReportData.setVisibility(View.GONE);
			tvETNoData.setText("No Data Available.");
		}

		dbCon.close();
	}// end of BindReport()

	@Override
	public void onResume() {
		super.onResume();
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		// Back key clears the back stack and shows Home
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					// popBackStack is asynchronous, so the count does not drop during the loop and
					// one pop is queued per entry.
					for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
						fm.popBackStack();
					}
					((FrameLayout) flMain).removeAllViews();
					Home home = new Home();
					Bundle bundle = new Bundle();
					bundle.putString("Back", "Home");
					home.setArguments(bundle);
					// Home is added, not replaced, into the frame just emptied.
					fm.beginTransaction().add(R.id.frame, home).commit();
					return true;
				}
				// Other keys and the Back key-down event are left to default handling.
				return false;
			}
		});
	}
	
	/**
	 * onPreExecute shows a blocking dialog, doInBackground builds rows off the UI thread, and
	 * onPostExecute binds them and closes the shared cursor and connection.
	 */
	private class GenerateReport extends AsyncTask<String, String,  String> {
		@Override
			protected void onPreExecute() {		
			// Indeterminate progress dialog with no title, kept in the field so onPostExecute can
			// dismiss it.
			dialog = ProgressDialog.show(getActivity(), "", "Generating Report...\nPlease wait...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception is printed and swallowed; the task still returns and onPostExecute
			// runs with whatever rows were added.
			try {
					dbCon.createDatabase();
					dbCon.open();
					// Kept open in the field, since onPostExecute reads it again before closing
					// it.
					curTopic = dbCon.getFilterTopicDateWise(Today, LastDate);
					if (!curTopic.equals(null)) {
						if (curTopic.moveToFirst()) {
							if (curTopic.moveToFirst()) {
								do {
										String TopicId = curTopic.getString(curTopic.getColumnIndex("TopicId"));
										String Topic = curTopic.getString(curTopic.getColumnIndex("Topic"));
										curAccuracy = dbCon.getDataAccuracy(TopicId, Today, LastDate);
										if (!curAccuracy.equals(null)) {
												if (curAccuracy.moveToFirst()) {
												do {
														String dbAccuracy = curAccuracy.getString(curAccuracy.getColumnIndex("Accuracy"));
														if (dbAccuracy == null) dbAccuracy = "0";
														DecimalFormat wholeForm = new DecimalFormat("#");
														String Accuracy = wholeForm.format(Double.parseDouble(dbAccuracy));//Integer
														DecimalFormat twoDForm = new DecimalFormat("#.##");
														String Accuracy1 = twoDForm.format(Double.parseDouble(dbAccuracy))+ "%";// display	percent
														mReport = new HashMap<String, String>();
														mReport.put("TopicId", TopicId);
														mReport.put("Topic", Topic);
														mReport.put("Accuracy", Accuracy);
														mReport.put("Accuracy1", Accuracy1);
														aaReportData.add(mReport);
												} while (curAccuracy.moveToNext());
										}
										// Each topic's accuracy cursor is closed once its rows are
										// copied into maps.
										curAccuracy.close();
										}
							
								} while (curTopic.moveToNext());
							}// end of curTopic.moveToFirst()
						}// end of curTopic.moveToFirst()
					}// end of curTopic.equals(null)
			} catch (Exception ex) {
					ex.printStackTrace();
			}
			// onPostExecute does not read this result.
			return "Success";
		}

		@Override
			protected void onPostExecute(String result) {
			// Setting the field to null after dismissing keeps a later pass from dismissing it
			// again.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// The list is shown only if the fragment is still attached (its activity not closed or
			// rotated meanwhile) and the topic query returned at least one row; otherwise the "No
			// Data Available." message is shown instead.
			if (isAdded() && !curTopic.equals(null) && curTopic.moveToFirst()) {
					tvETNoData.setVisibility(View.GONE);
					lvETReportData.setVisibility(View.VISIBLE);
					adapter = new SimpleAdapter(getActivity(), aaReportData,
												R.layout.endtest_reportcard1, new String[] { "Topic","Accuracy", "Accuracy1" }, new int[] {
												R.id.tvETTopic, R.id.pbETTopicAccuracy,R.id.tvETAccuracy });
					adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
						public boolean setViewValue(View view, Object data,String textRepresentation) {
						if (view.getId() == R.id.pbETTopicAccuracy) {
							int value = Integer.parseInt(data.toString());
							WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
							Display display = wm.getDefaultDisplay();
							// The width is the accuracy's share of the display: 75% of a 1080 px
							// display gives 810 px.
							int width = display.getWidth() * value / 100;
							((ProgressBar) view).setProgress(width);
							// 26 dp turned into pixels with rounding: density 2.0 gives 26 × 2 +
							// 0.5 = 52.5, cast to 52 px; density 1.5 gives 39 px.
							final float scale = getActivity().getResources().getDisplayMetrics().density;
							int pixels = (int) (26 * scale + 0.5f);
							RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(width, pixels);
							((ProgressBar) view).setLayoutParams(LayoutParams);
						// Same disjoint buckets as in BindReport: 55 picks progress_5060, 100
						// picks progress_90100.
						if (value >= 0 && value <= 10)  ((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_010));
						
						if (value >10 && value<=20) ((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_1020));
						
						if (value >20 && value<=30) ((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_2030));
						else if (value >30 && value<=40)((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_3040));
						
						else if (value >40 && value<=50)((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_4050));
						
						else if (value >50 && value<=60)((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_5060));
						
						else if (value >60 && value<=70)((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_6070));
						
						else if (value >70 && value<=80)((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_7080));
						
						else if (value >80 && value<=90)((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_8090));
						
						else if (value >90 && value <=100) ((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_90100));
						return true;
					}
					return false;
				}
			});// end of ViewBinder
			lvETReportData.setAdapter(adapter);
			ListViewSize.getListViewSize(lvETReportData, getActivity());
			lvETReportData.setFocusable(false);
							
	}// end of curTopic check
	else {
		// Shown when the fragment is detached or the topic query returned no rows.
		tvETNoData.setVisibility(View.VISIBLE);
		lvETReportData.setVisibility(View.GONE);
		tvETNoData.setText("No Data Available.");
	}
	// The topic cursor and the shared connection are closed only here, after the adapter has been
	// built on the UI thread.
	curTopic.close();
	// Closing here, after the adapter is built, keeps the connection open for the whole task.
	dbCon.close();
}// end of onPostExecute()
}// end of GenerateReport
}// end of class
