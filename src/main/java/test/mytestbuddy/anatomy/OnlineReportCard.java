/*
 * Shows the signed-in user's report card in three sections inside one ListView: earned or all
 * badges (achievements), a top list of users, and per-topic accuracy stats. The visible section
 * changes when the user taps the section tabs, and each section swaps in its own adapter.
 * onCreateView reads the user id from the website cookie and sends the user to Login when it is
 * not an integer; otherwise it wires click listeners that start one of four AsyncTasks.
 * GenerateReport, FetchTopListData and FetchBadgesData call a SOAP web service off the UI thread
 * and turn its JSON string reply into row maps with Gson, while AllBadgesData builds its rows from
 * string-array resources. All tasks share the dialog, task and Response fields, and cancelling a
 * progress dialog or pressing Back cancels the current task and replaces the frame's content with
 * a new Home fragment.
 */
package test.mytestbuddy.anatomy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds both the views and the state every task reads: UserId and Type go into requests, Status
 * and Total shape the top-list request, and Time selects the stats period.
 */
public class OnlineReportCard extends Fragment{
	
	/**
	 * Set by every onPreExecute and dismissed and nulled by every onPostExecute, so it refers only
	 * to the dialog of the task started last.
	 */
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	
	ListView lvReportData;
	LinearLayout llAchievements, llTopList, llStats, llTopListMenu;
	Button btnWeeklyData, btnAllTimeData;
	RelativeLayout rlTime;
	Spinner spnTimePeriod;
	TextView tvNoData;
	LinearLayout llAchievementType;
	Button btnCompletedAchievements, btnAllAchievements;
	View flMain;
	
	/**
	 * Becomes 1 only when the cookie yields an integer user id; the first load and every listener
	 * below are set up only in that case.
	 */
	int UserCheck = 0;
	/**
	 * Filled from resources by AllBadgesData and read by the same index i, so entry i of each
	 * array describes the same badge.
	 */
	String[] aaBadgeName, aaBadgeImage, aaDisplayName;
	
	/**
	 * Response is written by each network task's background step and read by GenerateReport's
	 * parser; Time holds the spinner's current item text and is sent as the report period.
	 */
	String UserId, Response, Time;
	TopListUserData[] TopListUserData;
	BadgesData[] BadgesData;
	ReportData[] ReportData;
	
	/**
	 * Status is sent to GetTopList as "Weekly" or "AllTime"; the tabs set it just before each
	 * fetch, and the initial load sets it to "Weekly".
	 */
	String Type = null, Status = "Weekly";
	/**
	 * Total is the number of top-list rows requested, starting at 15 and raised by 15 per View
	 * more tap (15, 30, 45...); only that button changes it. check counts entries into the stats
	 * section, and the first entry loads nothing because the spinner's own first selection already
	 * loads the report.
	 */
	int Total = 15, check = 0;
	
	/**
	 * Built in code, not taken from the layout, and used only as the top list's footer; every
	 * task's onPostExecute removes it first so that other sections never show it.
	 */
	Button btnLoadMore;
	
	/**
	 * The SOAP_ACTION fields stay null until onCreateView joins NAMESPACE with each METHOD_NAME,
	 * so no task may run before onCreateView.
	 */
	String WebsiteURL = null, WebServiceURL = null, NAMESPACE = null,
	METHOD_NAME_TOPLIST = "GetTopList", SOAP_ACTION_TOPLIST = null,
	METHOD_NAME_REPORT = "GetReportCard", SOAP_ACTION_REPORT = null,
	METHOD_NAME_BADGES = "GetBadges", SOAP_ACTION_BADGES = null;
	
	/**
	 * Each task's doInBackground rebuilds these and the request object before its call.
	 */
	private PropertyInfo pi_Type, pi_UserId, pi_Status, pi_Total, pi_Time;
	
	private SoapObject request;
	Gson gson = new Gson();
	
	/**
	 * Holds the rows GenerateReport parses off the UI thread, which its onPostExecute reads
	 * afterwards; the top-list and badge tasks use a local list of the same name instead.
	 */
	List<ReportData> lList = null;
	SimpleAdapter adapter;
	
	/**
	 * Cleared and refilled on each successful top-list reply. A View more fetch therefore rebuilds
	 * the whole list from the server's larger reply and does not append to it.
	 */
	ArrayList<HashMap<String, String>> topUserList = new ArrayList<HashMap<String, String>>();
	private TopListLazyAdapter TopListlazyAdapter;
	
	/**
	 * FetchBadgesData clears and refills this list in place, while AllBadgesData replaces it with
	 * a new list off the UI thread.
	 */
	ArrayList<HashMap<String, String>> badgesUserList = new ArrayList<HashMap<String, String>>();
	private BadgesLazyAdapter BadgeslazyAdapter;
	
	ArrayAdapter<CharSequence> aaTimePeriod;
	
	final List<String> lstTopicId = new ArrayList<String>();
	final List<String> lstTopic = new ArrayList<String>();
	final List<String> lstAccuracy = new ArrayList<String>();
	
	/**
	 * Rows for the stats adapter, each keyed Topic, Accuracy (a whole percent that drives the bar)
	 * and Accuracy1 (text with up to two decimals and a percent sign).
	 */
	ArrayList<Map<String, String>> aaReportData = new ArrayList<Map<String, String>>();
	
	FragmentManager fm = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.onlinereportcard, container, false);
		
		// The app type, both URLs and the SOAP namespace come from string resources, so every
		// request targets the server configured there.
		Type = this.getResources().getString(R.string.app_type);
		WebsiteURL = this.getResources().getString(R.string.website_url);
		WebServiceURL = this.getResources().getString(R.string.webservice_url);
		NAMESPACE = this.getResources().getString(R.string.namespace);
		SOAP_ACTION_TOPLIST = NAMESPACE + METHOD_NAME_TOPLIST;
		SOAP_ACTION_REPORT = NAMESPACE + METHOD_NAME_REPORT;
		SOAP_ACTION_BADGES = NAMESPACE + METHOD_NAME_BADGES;
		
		// The activity's fragment manager, used both to clear the back stack and to add Home into
		// R.id.frame when the user leaves this screen.
		fm = getActivity().getSupportFragmentManager();
		
		// Read the logged-in user's id from the website cookie
		String Cookie = null;
		// CookieSyncManager.getInstance only works after createInstance has been called, so the
		// order of these two calls matters; sync is called before the cookie is read.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
		 cm.setAcceptCookie(true);
		 CookieSyncManager.getInstance().sync();
        if (cm.getCookie(""+WebsiteURL) != null) { 
            Cookie = cm.getCookie(""+WebsiteURL).toString();
            int index = Cookie.indexOf("MTBAnatomyUserId="); 
            // Without the key, UserId stays null.
            if (index != -1) {
            	// Example: for the cookie "a=1; MTBAnatomyUserId=42; b=2", Start lands just past
            	// the '=' and endIndex on the next ';', so UserId is "42"; when the key comes last
            	// with no ';' after it, the rest of the string is taken.
            	int Start = index + "MTBAnatomyUserId=".length(); 
            	int endIndex = Cookie.indexOf(";",index); 
            	if (endIndex != -1) { 
            		UserId = Cookie.substring(Start, endIndex); 
            	} else { 
            		UserId = Cookie.substring(Start); 
            	} 
            }
		}
        
		// A non-integer id clears every cookie, queues pops for the whole back stack, closes the
		// activity and opens Login. The views below are still looked up, but no listener or load
		// is set up because UserCheck stays 0.
		if(!CheckInterger.isInteger(UserId)){
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
	        
			// popBackStack only queues a pop, so the entry count stays the same during this loop
			// and one pop is queued per entry.
			for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
		        fm.popBackStack();
		    }
		    if (flMain != null) {
		    	((FrameLayout) flMain).removeAllViews();
		    }
			
			getActivity().finish();
			Intent openStartingPoint = new Intent(getActivity(), Login.class);
            startActivity(openStartingPoint);
        }else{
        	UserCheck=1;
        }
		
		// flMain is the frame that hosts this screen's content; it is emptied when the user leaves
		// for Home.
		flMain = rootView.findViewById(R.id.frame);
		llAchievementType = (LinearLayout) rootView.findViewById(R.id.llAchievementType);
		btnAllAchievements = (Button) rootView.findViewById(R.id.btnAllAchievements);
		btnCompletedAchievements = (Button) rootView.findViewById(R.id.btnCompletedAchievements);
		llAchievements = (LinearLayout) rootView.findViewById(R.id.llAchievements);
		llTopList = (LinearLayout) rootView.findViewById(R.id.llTopList);
		llStats = (LinearLayout) rootView.findViewById(R.id.llStats);
		llTopListMenu = (LinearLayout) rootView.findViewById(R.id.llTopListMenu);
		btnWeeklyData = (Button) rootView.findViewById(R.id.btnWeeklyData);
		btnAllTimeData = (Button) rootView.findViewById(R.id.btnAllTimeData);
		rlTime = (RelativeLayout) rootView.findViewById(R.id.rlTime);
		spnTimePeriod = (Spinner) rootView.findViewById(R.id.spnTimePeriod);
		tvNoData = (TextView) rootView.findViewById(R.id.tvNoData);
		lvReportData = (ListView) rootView.findViewById(R.id.lvReportData);
		// The footer button's text, enabled state and background are later reset by
		// FetchTopListData according to the server's MoreData flag.
		btnLoadMore = new Button(getActivity());
		btnLoadMore.setBackgroundResource(R.drawable.blue_bg);
		btnLoadMore.setTextColor(getResources().getColor(R.color.white));
		btnLoadMore.setText("View more");
		
		// Once laid out, the spinner reports its first item as selected, and through the listener
		// below that selection starts the first GenerateReport.
		aaTimePeriod = ArrayAdapter.createFromResource(getActivity(), R.array.time_period, R.layout.spinner_view);
		spnTimePeriod.setAdapter(aaTimePeriod);
		
		if(UserCheck == 1){
			
			// Choose the initially shown section from the fragment arguments
			Bundle bundle = getArguments();
			if(bundle != null){
				// Compares the contents, so a restored or built string names its section too.
				if("TopList".equals(bundle.getString("Report"))){
					llAchievements.setBackgroundResource(R.drawable.report_bg);
					llTopList.setBackgroundResource(R.drawable.report_bg_hover);
					llStats.setBackgroundResource(R.drawable.report_bg);
					llAchievementType.setVisibility(View.GONE);
					llTopListMenu.setVisibility(View.VISIBLE);
					tvNoData.setVisibility(View.GONE);
					lvReportData.setVisibility(View.GONE);
					rlTime.setVisibility(View.GONE);
					// The top list opens on the weekly tab with the current Total.
					btnWeeklyData.setBackgroundResource(R.drawable.report_button_bg_hover);
					
					Status = "Weekly";
					task = new FetchTopListData().execute();
				}else if("Stats".equals(bundle.getString("Report"))){
					llAchievements.setBackgroundResource(R.drawable.report_bg);
					llTopList.setBackgroundResource(R.drawable.report_bg);
					llStats.setBackgroundResource(R.drawable.report_bg_hover);
					llAchievementType.setVisibility(View.GONE);
					llTopListMenu.setVisibility(View.GONE);
					tvNoData.setVisibility(View.GONE);
					lvReportData.setVisibility(View.GONE);
					rlTime.setVisibility(View.VISIBLE);
					// The first increment makes check 1 and starts nothing, because the spinner's
					// first selection loads the report; any later entry reloads it right away.
					check++;
					if(check != 1) task = new GenerateReport().execute();
				}else{		
					// Any other Report value opens Achievements on the completed-badges tab and
					// fetches the user's earned badges.
					llTopListMenu.setVisibility(View.GONE);
					rlTime.setVisibility(View.GONE);
					llAchievements.setBackgroundResource(R.drawable.report_bg_hover);
					btnCompletedAchievements.setBackgroundResource(R.drawable.report_button_bg_hover);
					task = new FetchBadgesData().execute();
				}
			}else{
				// Without arguments the stats section is shown; as in the Stats branch, its load
				// comes from the spinner, with check raised to 1 here.
				llAchievementType.setVisibility(View.GONE);
				llTopListMenu.setVisibility(View.GONE);
				tvNoData.setVisibility(View.GONE);
				lvReportData.setVisibility(View.GONE);
				rlTime.setVisibility(View.VISIBLE);
				llStats.setBackgroundResource(R.drawable.report_bg_hover);
				
				check++;
				if(check != 1) task = new GenerateReport().execute();	
			}
			
			// Achievements tab: highlights itself, shows the completed/all toggle with "completed"
			// selected, hides the other sections' controls and fetches the earned badges.
			llAchievements.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					
					llAchievements.setBackgroundResource(R.drawable.report_bg_hover);
					llTopList.setBackgroundResource(R.drawable.report_bg);
					llStats.setBackgroundResource(R.drawable.report_bg);
					llAchievementType.setVisibility(View.VISIBLE);
					llTopListMenu.setVisibility(View.GONE);
					tvNoData.setVisibility(View.GONE);
					lvReportData.setVisibility(View.GONE);
					rlTime.setVisibility(View.GONE);
					btnCompletedAchievements.setBackgroundResource(R.drawable.report_button_bg_hover);
					btnAllAchievements.setBackgroundResource(R.drawable.report_button_bg);
					
					// Every network action checks connectivity first; when offline it only shows a
					// toast, and the section's highlight change above still applies.
					if (CheckInternet.isConnectingToInternet(getActivity())) {
						task = new FetchBadgesData().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}

				}
			});
			
			btnCompletedAchievements.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					btnCompletedAchievements.setBackgroundResource(R.drawable.report_button_bg_hover);
					btnAllAchievements.setBackgroundResource(R.drawable.report_button_bg);
					
					if (CheckInternet.isConnectingToInternet(getActivity())) {
						task = new FetchBadgesData().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}

				}
			});
			
			// All badges come from resources, so no connectivity check comes before AllBadgesData.
			btnAllAchievements.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					btnCompletedAchievements.setBackgroundResource(R.drawable.report_button_bg);
					btnAllAchievements.setBackgroundResource(R.drawable.report_button_bg_hover);
					task = new AllBadgesData().execute();
				}
			});
			
			// The top-list tab always restarts on the weekly tab, with the button highlights reset
			// to match.
			llTopList.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					
					llAchievements.setBackgroundResource(R.drawable.report_bg);
					llTopList.setBackgroundResource(R.drawable.report_bg_hover);
					llStats.setBackgroundResource(R.drawable.report_bg);
					llAchievementType.setVisibility(View.GONE);
					llTopListMenu.setVisibility(View.VISIBLE);
					tvNoData.setVisibility(View.GONE);
					lvReportData.setVisibility(View.GONE);
					rlTime.setVisibility(View.GONE);
					btnWeeklyData.setBackgroundResource(R.drawable.report_button_bg_hover);
					btnAllTimeData.setBackgroundResource(R.drawable.report_button_bg);
					
					if (CheckInternet.isConnectingToInternet(getActivity())) {
						Status = "Weekly";
						task = new FetchTopListData().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}
					
				}
			});
			
			llStats.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					
					llAchievements.setBackgroundResource(R.drawable.report_bg);
					llTopList.setBackgroundResource(R.drawable.report_bg);
					llStats.setBackgroundResource(R.drawable.report_bg_hover);
					llAchievementType.setVisibility(View.GONE);
					llTopListMenu.setVisibility(View.GONE);
					tvNoData.setVisibility(View.GONE);
					lvReportData.setVisibility(View.GONE);
					rlTime.setVisibility(View.VISIBLE);
					
					if (CheckInternet.isConnectingToInternet(getActivity())) {
						// check moves only when online; once it is past 1, each tap reloads the
						// report for the current Time.
						check++;
						if(check != 1) task = new GenerateReport().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}
					
				}
			});
			
			btnWeeklyData.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					btnWeeklyData.setBackgroundResource(R.drawable.report_button_bg_hover);
					btnAllTimeData.setBackgroundResource(R.drawable.report_button_bg);
					
					if (CheckInternet.isConnectingToInternet(getActivity())) {
						Status = "Weekly";
						task = new FetchTopListData().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}
				
				}
			});
			
			btnAllTimeData.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					btnWeeklyData.setBackgroundResource(R.drawable.report_button_bg);
					btnAllTimeData.setBackgroundResource(R.drawable.report_button_bg_hover);
					
					if (CheckInternet.isConnectingToInternet(getActivity())) {
						// Switching to AllTime keeps the current Total, so the all-time list is
						// requested at the size that earlier View more taps reached.
						Status = "AllTime";
						task = new FetchTopListData().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			btnLoadMore.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {

					if (CheckInternet.isConnectingToInternet(getActivity())) {
						// Example: the first tap raises Total from 15 to 30 and requests 30 rows,
						// which replace the list shown instead of adding to it.
						Total = Total + 15;
						task = new FetchTopListData().execute();
						
					} else {
						Toast.makeText(getActivity(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}

				}
			});
			
			spnTimePeriod.setOnItemSelectedListener(new OnItemSelectedListener() {

				// Fires when the adapter is first attached as well as on user choice, so this is
				// what loads the stats report on first display; each selection starts a new list
				// of rows before reloading, leaving the list still shown as it is.
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					// The selected item's text, not its position, is sent as the Time parameter.
					Time = String.valueOf(spnTimePeriod.getSelectedItem());
					aaReportData = new ArrayList<Map<String, String>>();
					task = new GenerateReport().execute();
				}

				public void onNothingSelected(AdapterView<?> arg0) {
					
				}});
		}
		return rootView;
	}
	
	/**
	 * Fetches per-topic accuracy for Time through GetReportCard, turns each record into a row map
	 * off the UI thread, and binds the rows with a binder that sizes and colours each accuracy
	 * bar.
	 */
	private class GenerateReport extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled by Back but not by a touch outside it; cancelling runs
			// CancelDialog, which leaves this screen for Home.
			dialog = ProgressDialog.show(getActivity(), "",
					"Generating Report...\nPlease wait...", true, true, new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					CancelDialog();
				}
			});
			
			dialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			Response = null;
			// When the task is already cancelled or the fragment is detached, no request is made
			// and null is returned, so onPostExecute changes no views.
			if(!isCancelled() && isAdded()){
				request = new SoapObject(NAMESPACE, METHOD_NAME_REPORT);			
				
				pi_Type = new PropertyInfo();
	            pi_Type.setName("Type");
	            pi_Type.setValue(Type);
	            pi_Type.setType(String.class);
	            request.addProperty(pi_Type);
	            
	            pi_UserId = new PropertyInfo();
	            pi_UserId.setName("UserId");
	            pi_UserId.setValue(UserId);
	            pi_UserId.setType(String.class);
	            request.addProperty(pi_UserId);
	            
	            pi_Time = new PropertyInfo();
	            pi_Time.setName("Time");
	            pi_Time.setValue(Time);
	            pi_Time.setType(String.class);
	            request.addProperty(pi_Time);
	            
	          
	            // Builds a SOAP 1.1 envelope with ksoap2's .NET-compatible encoding around the
	            // request.
	            SoapSerializationEnvelope envp = new SoapSerializationEnvelope(
	                    SoapEnvelope.VER11);
	            envp.dotNet = true;
	            envp.setOutputSoapObject(request);
				
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(
	                    WebServiceURL);
	           
	            try {
	                // The call blocks this background thread. Any failure, including a reply that
	                // cannot be cast to SoapPrimitive, is printed, and Response keeps its earlier
	                // value of null.
	                androidHttpTransport.call(SOAP_ACTION_REPORT, envp);
	                SoapPrimitive response;
	                response = (SoapPrimitive) envp.getResponse();
	                Response = response.toString();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            
				// Response is a field shared by every task; it is cleared first, so a failed call
				// here leaves it null and no earlier reply is parsed as report data.
				if(Response != null && !Response.equals("")){
					// Gson maps the reply, expected to be a JSON array, onto ReportData objects.
					ReportData = gson.fromJson(Response, ReportData[].class);
					lList = Arrays.asList(ReportData);
					
					// The server signals failure by sending one record whose topic is "Server
					// Error"; only a real list replaces the rows in aaReportData, with a new list
					// so the one still shown is not changed off the UI thread.
					if(lList.size() > 0 && !(lList.get(0).getTopic().equals("Server Error"))){
						aaReportData = new ArrayList<Map<String, String>>();
						for(int i=0; i<lList.size(); i++) {
							ReportData objReportData = lList.get(i);
							// Example: a percentage of "66.666" gives Accuracy "67" for the bar
							// and Accuracy1 "66.67%" for the label; both formats round the same
							// parsed double.
							DecimalFormat wholeForm = new DecimalFormat("#");
							String Accuracy = wholeForm.format(Double.parseDouble(objReportData.getPercentage()));
							DecimalFormat twoDForm = new DecimalFormat("#.##");
							String Accuracy1 = twoDForm.format(Double.parseDouble(objReportData.getPercentage())) + "%";
							
							HashMap<String, String> map = new HashMap<String, String>();
								map.put("Topic", objReportData.getTopic());
								map.put("Accuracy", Accuracy);
								map.put("Accuracy1", Accuracy1);	
							aaReportData.add(map);
						}
					}
				}
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {

			// Each task dismisses the shared dialog before anything else, and it does so even when
			// cancelled, so the spinner never stays on screen.
			if (dialog != null && dialog.isShowing()) {
		    	   dialog.dismiss();
		    	   dialog = null;
			}
			
			// Views are touched only when the task was not cancelled and the fragment is still
			// attached.
			if(!isCancelled() && isAdded()){
			if(result!=null && !result.equals("")){
				
				// The top-list footer is removed before the report adapter is set.
				lvReportData.removeFooterView(btnLoadMore);
				
				// A non-empty result means doInBackground parsed it into lList, so lList is set
				// whenever this line runs.
				if(lList.size() > 0){
					if((lList.get(0).getTopic().equals("Server Error"))){
						lvReportData.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("Server Error. Please try again later!");
					}else{
						lvReportData.setVisibility(View.VISIBLE);
						tvNoData.setVisibility(View.GONE);
						// Each row feeds tvTopic with the topic, the progress bar with the
						// whole-percent Accuracy, and tvAccuracy with the formatted text.
						adapter = new SimpleAdapter(getActivity(),
								aaReportData,
								R.layout.report_card1,
								new String[] { "Topic", "Accuracy", "Accuracy1"},
								new int[] { R.id.tvTopic, R.id.pbTopicAccuracy, R.id.tvAccuracy });
						
						adapter.setViewBinder(new ViewBinder() {
					        public boolean setViewValue(View view, Object data, String textRepresentation) {
					        	
					            // Only the progress bar is bound by hand, and true marks it as
					            // handled; returning false lets SimpleAdapter set the two text
					            // views itself.
					            if (view.getId() == R.id.pbTopicAccuracy) {
					                // data is the whole-number Accuracy string, so
					                // Integer.parseInt can read it.
					                int value = Integer.parseInt(data.toString());  
					                
					                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
					               
					                Display display = wm.getDefaultDisplay();
					                // Example: a 1080-pixel-wide display and value 67 give a bar
					                // 1080 * 67 / 100 = 723 pixels wide, with integer division
					                // dropping the fraction.
					                int width = display.getWidth();
					               
					                // Bar width is the accuracy percentage of the screen width
					                int mWidth = width * value / 100;
					                
					                // The 26 dp height is converted to pixels and rounded, e.g. 26
					                // * 2.0 density + 0.5 gives 52 pixels.
					                int mHeight = 26;
					                float scale = getActivity().getResources().getDisplayMetrics().density;
					                RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(mWidth, (int)((mHeight * scale) + 0.5f));
					                ((ProgressBar) view).setLayoutParams(mParam);
					                
					                
					                // The drawable is chosen by ten-point bands, each open at the
					                // bottom: 0 to 10, 11 to 20 and so on up to 100. For example,
					                // 67 falls in 60 < value <= 70 and gets progress_6070.
					                if(value >= 0 && value <= 10){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_010));
					                }
					                if(value > 10 && value <= 20){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_1020));
					                }
					                if(value > 20 && value <= 30){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_2030));
					                }
					                else if(value > 30 && value <= 40){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_3040));
					                }
					                else if(value > 40 && value <= 50){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_4050));
					                }
					                else if(value > 50 && value <= 60){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_5060));
					                }
					                else if(value > 60 && value <= 70){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_6070));
					                }
					                else if(value > 70 && value <= 80){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_7080));
					                }
					                else if(value > 80 && value <= 90){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_8090));
					                }
					                else if(value > 90 && value <= 100){
					                	((ProgressBar) view).setProgressDrawable(getResources().getDrawable(R.drawable.progress_90100));
					                }   
					               	        
					                ((ProgressBar) view).setProgress(mWidth);  
					                ((ProgressBar) view).incrementProgressBy(value);
					            return true;
					            }
					            return false;
					        }
						});
						
						lvReportData.setAdapter(adapter);
					}
				}else{
					// A reply holding an empty array is shown as no data and not as an error.
					lvReportData.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("No Data Found.");
				}
				
			} else{
				// A null or empty result, which a failed call leaves, shows a message in place of
				// the list.
				tvNoData.setVisibility(View.VISIBLE);
				lvReportData.setVisibility(View.GONE);
				tvNoData.setText("No Data Available.");
			}
			}
		}
	}
	
	/**
	 * Requests the first Total users of the Weekly or AllTime top list through GetTopList and
	 * rebuilds the list with a View more footer.
	 */
	private class FetchTopListData extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "",
					"Please Wait...", true, true, new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					CancelDialog();
				}
			});
			
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Cleared first, so a failed call returns null and does not return a reply from an
			// earlier task.
			Response = null;
			if(!isCancelled() && isAdded()){
			
	            request = new SoapObject(NAMESPACE, METHOD_NAME_TOPLIST);			
				
				pi_Type = new PropertyInfo();
	            pi_Type.setName("Type");
	            pi_Type.setValue(Type);
	            pi_Type.setType(String.class);
	            request.addProperty(pi_Type);
	           
	            pi_Status = new PropertyInfo();
	            pi_Status.setName("Status");
	            pi_Status.setValue(Status);
	            pi_Status.setType(String.class);
	            request.addProperty(pi_Status);
	            
	            pi_Total = new PropertyInfo();
	            pi_Total.setName("Total");
	            pi_Total.setValue(Total);
	            pi_Total.setType(String.class);
	            request.addProperty(pi_Total);
	            
	            SoapSerializationEnvelope envp = new SoapSerializationEnvelope(
	                    SoapEnvelope.VER11);
	            envp.dotNet = true;
	            envp.setOutputSoapObject(request);
				
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(
	                    WebServiceURL);
	           
	            try {
	                androidHttpTransport.call(SOAP_ACTION_TOPLIST, envp);
	                SoapPrimitive response;
	                response = (SoapPrimitive) envp.getResponse();
	                Response = response.toString();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	           
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {

			if (dialog != null && dialog.isShowing()) {
		    	   dialog.dismiss();
		    	   dialog = null;
			}
			
			if(!isCancelled() && isAdded()){
			if(result!=null && !result.equals("")){
				
				// Unlike GenerateReport, this task parses the reply on the UI thread in
				// onPostExecute.
				TopListUserData = gson.fromJson(result, TopListUserData[].class);
				List<TopListUserData> lList = Arrays.asList(TopListUserData);
				
				lvReportData.removeFooterView(btnLoadMore);
				
				if(lList.size() > 0){
					// The server signals failure with a first record whose name is "Server Error";
					// it is checked before any row is built.
					if((lList.get(0).getName().equals("Server Error"))){
						lvReportData.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("Server Error. Please try again later!");
					}else{
						lvReportData.setVisibility(View.VISIBLE);
						tvNoData.setVisibility(View.GONE);
						// The footer is added before setAdapter, and removeFooterView above runs
						// first on every result, so the footer appears at most once.
						lvReportData.addFooterView(btnLoadMore);
						topUserList.clear();
						
						TopListUserData objFirstTopListUser = lList.get(0);	
							// Only the first record's MoreData flag sets the footer: "no" makes it
							// a disabled gray "No More Data" button, and any other value restores
							// the blue "View More" button.
							if(objFirstTopListUser.getMoreData().equals("no")){
								btnLoadMore.setText("No More Data");
								btnLoadMore.setEnabled(false);
								btnLoadMore.setBackgroundResource(R.drawable.gray_bg);
								btnLoadMore.setTextColor(getResources().getColor(R.color.white));
							}else{
								btnLoadMore.setText("View More");
								btnLoadMore.setEnabled(true);
								btnLoadMore.setBackgroundResource(R.drawable.blue_bg);
								btnLoadMore.setTextColor(getResources().getColor(R.color.white));
							}
						
						for(int i=0; i<lList.size(); i++) {
							TopListUserData objTopListUsers = lList.get(i);
							
							HashMap<String, String> map = new HashMap<String, String>();
								// Number is the 1-based rank taken from the record's position in
								// the reply, so the server's order is the ranking shown.
								map.put("Number", String.valueOf(i+1));
								map.put("Name", objTopListUsers.getName());
								// Spaces in the image value become %20 before it reaches the
								// adapter.
								map.put("Image", objTopListUsers.getImage().replace(" ", "%20"));
								map.put("Score", objTopListUsers.getScore());
							topUserList.add(map);						
						}
					
						TopListlazyAdapter = new TopListLazyAdapter(getActivity(), topUserList);
						lvReportData.setAdapter(TopListlazyAdapter);
					}
				}else{
					lvReportData.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("No Data Found.");
				}
				
			} else{
				lvReportData.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
				tvNoData.setText("Something is Wrong.");
			}
			}
		}
	}
	
	/**
	 * Fetches the user's earned badges through GetBadges and shows them with BadgesLazyAdapter,
	 * with a first record named "Server Error" treated as failure.
	 */
	private class FetchBadgesData extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "",
					"Please Wait...", true, true, new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					CancelDialog();
				}
			});
			
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Cleared first so that a failed call returns null and onPostExecute shows its error
			// text.
			Response = null;
			if(!isCancelled() && isAdded()){
											
				request = new SoapObject(NAMESPACE, METHOD_NAME_BADGES);			
				
				pi_UserId = new PropertyInfo();
	            pi_UserId.setName("UserId");
	            pi_UserId.setValue(UserId);
	            pi_UserId.setType(String.class);
	            request.addProperty(pi_UserId);
	          
	            SoapSerializationEnvelope envp = new SoapSerializationEnvelope(
	                    SoapEnvelope.VER11);
	            envp.dotNet = true;
	            envp.setOutputSoapObject(request);
				
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(
	                    WebServiceURL);
	           
	            try {
	                androidHttpTransport.call(SOAP_ACTION_BADGES, envp);
	                SoapPrimitive response;
	                response = (SoapPrimitive) envp.getResponse();
	                Response = response.toString();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
				
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {

			if (dialog != null && dialog.isShowing()) {
		    	   dialog.dismiss();
		    	   dialog = null;
			}
			
			if(!isCancelled() && isAdded()){
			if(result!=null && !result.equals("")){
								
				// Gson maps the reply onto BadgesData objects on the UI thread.
				BadgesData = gson.fromJson(result, BadgesData[].class);
				List<BadgesData> lList = Arrays.asList(BadgesData);
				
				lvReportData.removeFooterView(btnLoadMore);
				
				if(lList.size() > 0){
					if((lList.get(0).getBadgeName().equals("Server Error"))){
						lvReportData.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("Server Error. Please try again later!");
					}else{
						lvReportData.setVisibility(View.VISIBLE);
						tvNoData.setVisibility(View.GONE);
						// This list is cleared in place and refilled before a new adapter is
						// created over it.
						badgesUserList.clear();
						for(int i=0; i<lList.size(); i++) {
							BadgesData objBadgeUsers = lList.get(i);
							
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("BadgeName", objBadgeUsers.getBadgeName());
							// As with the top list, spaces in the badge image value become %20.
							map.put("BadgeImage", objBadgeUsers.getBadgeImage().replace(" ", "%20"));
							map.put("DisplayName", objBadgeUsers.getDisplayName());
							badgesUserList.add(map);						
						}
						
						BadgeslazyAdapter = new BadgesLazyAdapter(getActivity(), badgesUserList);
						lvReportData.setAdapter(BadgeslazyAdapter);
					}
				}else{
					lvReportData.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("No Data Found.");
				}
				
			} else{
				lvReportData.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
				tvNoData.setText("Something is Wrong.");
			}
			}
		}
	}
	
	/**
	 * Lists every badge from three string arrays in resources and makes no network call; the
	 * background step always returns "Success".
	 */
	private class AllBadgesData extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "",
					"Please Wait...", true, true, new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					CancelDialog();
				}
			});
			
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			
			if(!isCancelled() && isAdded()){
			
				// badge_image and badge_display_name are read at each index of badge_name, so they
				// must have at least as many entries as badge_name.
				aaBadgeName = getResources().getStringArray(R.array.badge_name);
				aaBadgeImage = getResources().getStringArray(R.array.badge_image);
				aaDisplayName = getResources().getStringArray(R.array.badge_display_name);
				
				// A new list: the one the completed badges' adapter shows is not changed off the
				// UI thread.
				badgesUserList = new ArrayList<HashMap<String, String>>();
				for(int i=0; i<aaBadgeName.length; i++) {
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("BadgeName", aaBadgeName[i]);
					map.put("BadgeImage", aaBadgeImage[i]);
					map.put("DisplayName", aaDisplayName[i]);
					badgesUserList.add(map);						
				}
				
			}
			// "Success" comes back even when the task was cancelled or the fragment detached, so
			// onPostExecute's own checks are what stop view updates then.
			return "Success";
		}
		
		@Override
		protected void onPostExecute(String result) {

			if (dialog != null && dialog.isShowing()) {
		    	   dialog.dismiss();
		    	   dialog = null;
			}
			
			if(!isCancelled() && isAdded()){
			if(result!=null && !result.equals("")){
								
				lvReportData.removeFooterView(btnLoadMore);
				
				// An empty badge_name array shows "No Data Found." in place of the list.
				if(aaBadgeName.length > 0){
					lvReportData.setVisibility(View.VISIBLE);
					tvNoData.setVisibility(View.GONE);
					
					adapter = new SimpleAdapter(getActivity(),
							badgesUserList,
							R.layout.badges_user_view,
							new String[] { "BadgeName", "BadgeImage", "DisplayName" },
							new int[] { R.id.tvBadgeName, R.id.imgBadge, R.id.tvDisplayName });
					
					adapter.setViewBinder(new ViewBinder() {
				        public boolean setViewValue(View view, Object data, String textRepresentation) {
				            if (view.getId() == R.id.imgBadge) {
				                // Here the BadgeImage value is used as the name of a drawable
				                // resource in this package and looked up by that name.
				                int id = getResources().getIdentifier(data.toString(), "drawable", getActivity().getPackageName());
				                Drawable mDrawable = getResources().getDrawable(id);
				                ((ImageView) view).setImageDrawable(mDrawable);
				                return true;
				            }
				            return false;
				        }
					});
					lvReportData.setAdapter(adapter);
				
				}else{
					lvReportData.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("No Data Found.");
				}
				
			} else{
				tvNoData.setVisibility(View.VISIBLE);
				lvReportData.setVisibility(View.GONE);
				tvNoData.setText("No Data Available.");
			}
			}
		}
	}
	
	/**
	 * Runs when a progress dialog is cancelled: cancels the current task with an interrupt, queues
	 * pops for the whole back stack, empties the frame and adds a new Home whose arguments say it
	 * was reached by Back.
	 */
	public void CancelDialog(){
		task.cancel(true);
        
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
	        fm.popBackStack();
	    }
	   
	    ((FrameLayout) flMain).removeAllViews();
        
        // The Back=Home argument goes to Home so that it knows how it was reached.
        Home home = new Home();
		Bundle bundle = new Bundle();
		bundle.putString("Back", "Home");
		home.setArguments(bundle);
		fm.beginTransaction().add(R.id.frame, home ).commit();
	}
	
	/**
	 * Focus and the key listener are set again on every resume; without focus in touch mode the
	 * root view would not receive the Back key.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new OnKeyListener(){

		    @Override
		    public boolean onKey( View v, int keyCode, KeyEvent event ) {
		        // Acts only on the key release, so one press navigates once; returning true keeps
		        // the activity from handling Back as well.
		        if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
		            
		        	// task stays null until the first load starts, for example while the stats
		        	// section waits for its first spinner selection.
		        	if (task != null)
		        		task.cancel(true);
			        
			        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
				        fm.popBackStack();
				    }
				   
				    ((FrameLayout) flMain).removeAllViews();
			        
			        Home home = new Home();
					Bundle bundle = new Bundle();
					bundle.putString("Back", "Home");
					home.setArguments(bundle);
					fm.beginTransaction().add(R.id.frame, home ).commit();

		            return true;

		        }

		        return false;

		    }

		});
	}
}
