/*
 * Shows the forum discussions in a fragment and lets the user start a new one, working against a
 * SOAP web service. It first reads a user id from the WebView cookie stored for the website URL.
 * If that id is not an integer, it clears the cookies, empties the back stack, finishes the
 * activity and starts Login. Otherwise the Top, Recent and My tabs each set Status and run
 * GetDiscussionTask, which sends Type, UserId and Status and turns the JSON reply into list rows.
 * The Discuss Here tab shows a form, and CreateDiscussionTask submits it. The shared task field
 * holds the running request, and Back or cancelling its dialog cancels it and puts Home into
 * R.id.frame.
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressWarnings("deprecation")
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class CommunityForums extends Fragment {
	// Root frame from the layout; it is cast to FrameLayout and emptied before another fragment is
	// added into R.id.frame.
	View flMain;
	LinearLayout llTop;
	ListView lvCommunityForum;
	LinearLayout llRecent, llMy, llDiscussHere;
	TextView tvNoData;
	LinearLayout llCreateDiscussion;
	TextView tvCFValidation,tvScore;
	CheckBox chkCFAnony;
	EditText etCFTitle, etCFDescription;
	Button btnCFSubmit;
	// One progress dialog shared by both tasks: each onPreExecute replaces it, and onPostExecute
	// dismisses it and sets it back to null.
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	RelativeLayout rlScoreView;

	// Becomes 1 only when the cookie user id passes the integer check; only then are listeners
	// wired and the first tab loaded.
	int UserCheck=0;
	// The app_type resource string, sent as the Type parameter in both requests.
	String Type=null;

	// SOAP & JSON Variables
	String WebsiteURL=null,WebServiceURL = null, NAMESPACE = null, METHOD_NAME = "GetDiscussion", SOAP_ACTION = null,
			UserId,METHOD_NAME_CREATE="CreateDiscussion",SOAP_ACTION_CREATE=null;
	// Rebuilt by each doInBackground run. Both task classes write these same fields, so they hold
	// whatever the latest request used.
	private SoapObject request;
	private PropertyInfo pi_Type,pi_UserId,pi_Status,pi_Title,pi_Description;
	// Status holds the current tab name (Top, Recent or My), but a submit overwrites it with
	// "Anonymously" or "" for CreateDiscussion.
	String Response,Status;
	Gson gson = new Gson();

	// One map per discussion with keys ForumId, Title, Description, Name, Image and DateTime; this
	// list backs DiscussionLazyAdapter.
	ArrayList<HashMap<String, String>> discussionList=new ArrayList<HashMap<String,String>>();
	DiscussionData[] DiscussionData;
	// Holds forum ids in the same order as discussionList, so a clicked list position maps
	// straight to its forum id.
	List<String> lstDiscussionId=new ArrayList<String>();
	// Trimmed form values captured on submit and read later by CreateDiscussionTask on its
	// background thread.
	String Title,Description;
	ShowMessage[] Message;
	private DiscussionLazyAdapter lazyAdapter;
	// The activity's support fragment manager, set in onCreateView; every navigation path here
	// pops its back stack and adds into R.id.frame.
	FragmentManager fm = null;

	// Loads settings from resources, resolves the user, looks up views and wires listeners, then
	// opens the tab named in the "BackStatus" argument.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.communityforums, container,
				false);

		// Get App Type from Resources
		Type=getResources().getString(R.string.app_type);
		WebsiteURL=getResources().getString(R.string.website_url);

		// Cloud Information
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		// Each SOAP action is the namespace followed directly by the method name, with nothing
		// inserted between them.
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SOAP_ACTION_CREATE = NAMESPACE + METHOD_NAME_CREATE;
		fm = getActivity().getSupportFragmentManager();

		// Get Current Logged-In User ID from Webview cookies
		CookieSyncManager.createInstance(getActivity());
		// createInstance has to run before CookieSyncManager.getInstance, which the sync call on
		// the next lines relies on.
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();

		// getCookie returns null when the URL has no cookies, and in that case UserId is left
		// unset.
		if(cm.getCookie(""+WebsiteURL)!=null){
		String cookies = cm.getCookie(""+WebsiteURL).toString();
		

		// Worked example: for "a=1; MTBAnatomyUserId=42; b=2", Start points just past the '=' and
		// endIndex is the next ';', so UserId becomes "42".
		// Without the key, UserId stays null.
		int index = cookies.indexOf("MTBAnatomyUserId=");
		if (index != -1) {
		int Start = index + "MTBAnatomyUserId=".length();
		int endIndex = cookies.indexOf(";", index);

		// get user id
		if (endIndex != -1) {
			UserId = cookies.substring(Start, endIndex);
		} else {
			UserId = cookies.substring(Start);
		}
		}
		}

		// If User ID is not a number, remove all cookies and pop all previous fragments then open Login Launcher
		// Else, Set UserCheck=1 for processing inside.
		if(!CheckInterger.isInteger(UserId))
		{		
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync(); 

			// popBackStack is asynchronous, so the count does not shrink during the loop; with 3
			// entries, three pops are queued.
			for (int i= 0; i<fm.getBackStackEntryCount(); i++) {
				fm.popBackStack();
			}     
			// flMain is only looked up further below, so it may still be unset here.
			if(flMain!=null){
				((FrameLayout)flMain).removeAllViews();
			}
			// Finishes the host activity and opens Login, but this method still goes on to look up
			// views and return rootView. UserCheck stays 0 on this path, so no listener is set and
			// no fetch starts.
			getActivity().finish();
			Intent openStartingPoint= new Intent(getActivity(), Login.class);
			startActivity(openStartingPoint);
		}
		else{
			UserCheck=1;

		}

		// Get All Views by ID.
		flMain = rootView.findViewById(R.id.frame);
		llTop = (LinearLayout) rootView.findViewById(R.id.llTop);
		llRecent = (LinearLayout) rootView.findViewById(R.id.llRecent);
		llMy = (LinearLayout) rootView.findViewById(R.id.llMy);
		llDiscussHere = (LinearLayout) rootView.findViewById(R.id.llDiscussHere);
		tvNoData = rootView.findViewById(R.id.tvNoData);
		lvCommunityForum = rootView.findViewById(R.id.lvCommunityForum);
		llCreateDiscussion = (LinearLayout) rootView.findViewById(R.id.llCreateDiscussion);
		tvCFValidation = (TextView) rootView.findViewById(R.id.tvCFValidation);
		chkCFAnony = (CheckBox) rootView.findViewById(R.id.chkCFAnony);
		etCFTitle = (EditText) rootView.findViewById(R.id.etCFTitle);
		etCFDescription = (EditText) rootView.findViewById(R.id.etCFDescription);
		btnCFSubmit = (Button) rootView.findViewById(R.id.btnCFSubmit);
		rlScoreView=(RelativeLayout)rootView.findViewById(R.id.rlScoreView);
		tvScore=(TextView) rootView.findViewById(R.id.tvScore);

		// Raises the score overlay above its sibling views so the points shown after a successful
		// submit are not hidden.
		rlScoreView.bringToFront();
		
		if(UserCheck==1)
		{
			Bundle bundle=this.getArguments();
			if(bundle!=null)
			{
				// A missing bundle, a null value and any string other than Top, Recent or My all
				// end up on Top. For example, "" or "Anonymously" opens Top.
				Status=bundle.getString("BackStatus");

				// If Back from Discussion View, reopen current tab.
				if(Status!=null)
				{
					if(Status.equals("Top"))
					{
						Status="Top";
						TopClick();
					}
					else if(Status.equals("Recent"))
					{
						Status="Recent";
						RecentClick();
					}
					else if(Status.equals("My"))
					{
						Status="My";
						MyClick();
					}
					else
					{
						Status="Top";
						TopClick();
					}
				}
				else
				{
					Status="Top";
					TopClick();
				}
			}
			else
			{
				Status="Top";
				TopClick();
			}

			// Tab Onclick Events
			llTop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					TopClick();
				}
			});

			llRecent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					RecentClick();
				}
			});

			llMy.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MyClick();
				}
			});

			// Discuss Here Tab Onclick Listener
			llDiscussHere.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Highlights only this tab and swaps the list for the form. Nothing is fetched
					// here; being offline only produces a warning toast.
					llTop.setBackgroundResource(R.drawable.report_bg);
					llRecent.setBackgroundResource(R.drawable.report_bg);
					llMy.setBackgroundResource(R.drawable.report_bg);
					llDiscussHere.setBackgroundResource(R.drawable.report_bg_hover);

					tvNoData.setVisibility(View.GONE);
					lvCommunityForum.setVisibility(View.GONE);
					llCreateDiscussion.setVisibility(View.VISIBLE);
					tvCFValidation.setVisibility(View.GONE);
					if(!CheckInternet.isConnectingToInternet(getActivity())){
						Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();

					}
				}
			});

			// Community Forum Discussion ListView onclick item listener
			lvCommunityForum.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// If Internet is connecting, open Discussion View with right Discussion ID and we can add Back event.
					// If Internet is not connecting, will Toast that it is not connecting internet.
					if(CheckInternet.isConnectingToInternet(getActivity())){
					// Runs only when online. The chosen forum id and the current Status both go to
					// CommunityForumView, which can pass Status back as BackStatus so this
					// fragment reopens the same tab.
					for (int i= 0; i<fm.getBackStackEntryCount(); i++) {
						fm.popBackStack();
					}	

					((FrameLayout)flMain).removeAllViews();

					CommunityForumView CommunityForumView=new CommunityForumView();
					Bundle bundle=new Bundle();
					bundle.putString("BackStatus",Status);
					// Works because lstDiscussionId is rebuilt in step with discussionList each
					// time the list is loaded.
					bundle.putString("DiscussionId",lstDiscussionId.get(position));
					CommunityForumView.setArguments(bundle);
					fm.beginTransaction().add(R.id.frame, CommunityForumView).commit();	
					}
					else{
						Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}
				}
			});

			// Make the EditText focusable again once touched (focus is disabled to avoid auto opening the keyboard).

			etCFTitle.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					// Returning false below lets the EditText still handle the touch itself,
					// placing the cursor and opening the keyboard.
					etCFTitle.setFocusable(true);
					etCFTitle.setFocusableInTouchMode(true);
					return false;
				}
			});	

			// Back key returns to Home.
			etCFTitle.setOnKeyListener(new OnKeyListener() {

	               @Override
	               public boolean onKey(View v, int keyCode, KeyEvent event) {
	                   // Only the key release of Back is consumed, by returning true. Every other
	                   // key, and the Back press-down, returns false so normal typing is
	                   // unaffected.
	                   if (event.getAction() == KeyEvent.ACTION_UP)
	                   {
	                       if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    	   for (int i= 0; i<fm.getBackStackEntryCount(); i++) {
	   							fm.popBackStack();
	   						}	

	   						((FrameLayout)flMain).removeAllViews();

	   						Home home=new Home();
	   						Bundle bundle=new Bundle();
	   						bundle.putString("Back","Home");
	   						home.setArguments(bundle);
	   						fm.beginTransaction().add(R.id.frame, home).commit();
	                           return true;
	                       }
	                   }
	                   return false;
	               }
	           });


			// Same focus re-enabling as for the title field.
			etCFDescription.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					etCFDescription.setFocusable(true);
					etCFDescription.setFocusableInTouchMode(true);
					return false;
				}
			});	

			// Back key returns to Home.

			etCFDescription.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Same Back handling as the title field: on release, clear the back stack and
					// frame, then add Home.
					if (event.getAction() == KeyEvent.ACTION_UP)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							for (int i= 0; i<fm.getBackStackEntryCount(); i++) {
								fm.popBackStack();
							}	

							((FrameLayout)flMain).removeAllViews();

							Home home=new Home();
							Bundle bundle=new Bundle();
							bundle.putString("Back","Home");
							home.setArguments(bundle);
							fm.beginTransaction().add(R.id.frame, home).commit();
							return true;
						}
					}
					return false;
				}
			});

			// Submit To Cloud from EditTexts after Validation. 
			btnCFSubmit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Trimming means leading and trailing spaces do not count toward the length
					// checks below.
					Title=etCFTitle.getText().toString().trim();
					Description=etCFDescription.getText().toString().trim();

					// Reuses Status as the anonymity flag for CreateDiscussion, which replaces the
					// tab name it held before.
					if(chkCFAnony.isChecked()){
						Status="Anonymously";
					}
					else{
						Status="";
					}

					// A 9-character title is rejected here, while a 10-character title passes on
					// to the description check.
					if(Title.equals("")|| Title.length()<10)
					{
						tvCFValidation.setVisibility(View.VISIBLE);
						tvCFValidation.setText("Please Enter Title with more than 10 letters.");
						tvCFValidation.setTextColor(getResources().getColor(R.color.red));
					}
					else 
					{
						// Same rule for the description with a limit of 20: 19 characters are
						// rejected, and 20 pass.
						if(Description.equals("")|| Description.length()<20)
						{
							tvCFValidation.setVisibility(View.VISIBLE);
							tvCFValidation.setText("Please Enter Description with more than 20 letters.");
							tvCFValidation.setTextColor(getResources().getColor(R.color.red));

						}
						else
						{	            			 			
							if(CheckInternet.isConnectingToInternet(getActivity())){

								// execute returns the task itself, so storing it lets Back or a
								// cancelled dialog cancel this submission.
								task = new CreateDiscussionTask().execute();	            				

								// Set Focus to false for EditText to not to auto open keyboard.
								etCFTitle.setFocusable(false);
								etCFTitle.setFocusableInTouchMode(false);
								etCFTitle.clearFocus();

								etCFDescription.setFocusable(false);
								etCFDescription.setFocusableInTouchMode(false);
								etCFDescription.clearFocus();

								// Moving focus to the root view keeps the Back listener set in
								// onResume receiving key events once the fields can no longer take
								// focus.
								getView().setFocusable(true);
								getView().setFocusableInTouchMode(true);
								getView().requestFocus();
							}
							else
							{
								
								tvCFValidation.setText("Network Unavailable!\nPlease Check Your Internet Connection.");
								tvCFValidation.setTextColor(getResources().getColor(R.color.red));
							}
						}

					}
				}
			});  
		}
		// Returned on both the logged-in and the logout path.
		return rootView;

	}


	// Top Here Tab Onclick Listener
	public void TopClick()
	{
		// Highlights only Top and hides all three content areas. The task's onPostExecute then
		// decides whether the list or the no-data text is shown.
		llTop.setBackgroundResource(R.drawable.report_bg_hover);
		llRecent.setBackgroundResource(R.drawable.report_bg);
		llMy.setBackgroundResource(R.drawable.report_bg);
		llDiscussHere.setBackgroundResource(R.drawable.report_bg);

		tvNoData.setVisibility(View.GONE);
		lvCommunityForum.setVisibility(View.GONE);
		llCreateDiscussion.setVisibility(View.GONE);

		// If Internet Connecting, Get Top Discussion Forum from Cloud API.
		// Else, Toast that Internet is unavailable.

		if(CheckInternet.isConnectingToInternet(getActivity())){

			// Set before execute because doInBackground reads Status for the request. When
			// offline, Status keeps its previous value.
			Status="Top";

			task = new GetDiscussionTask().execute();

		}
		else{
			Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
		}

	}

	// Recent Discussions Here Tab Onclick Listener
	public void RecentClick()
	{
		// Highlights only Recent; it works the same way as TopClick.
		llTop.setBackgroundResource(R.drawable.report_bg);
		llRecent.setBackgroundResource(R.drawable.report_bg_hover);
		llMy.setBackgroundResource(R.drawable.report_bg);
		llDiscussHere.setBackgroundResource(R.drawable.report_bg);

		tvNoData.setVisibility(View.GONE);
		lvCommunityForum.setVisibility(View.GONE);
		llCreateDiscussion.setVisibility(View.GONE);

		// If Internet Connecting, Get Recent Discussion Forum from Cloud API.
		// Else, Toast that Internet is unavailable.
		if(CheckInternet.isConnectingToInternet(getActivity())){

			// Read by GetDiscussionTask as the Status parameter.
			Status="Recent";

			task = new GetDiscussionTask().execute();

		}
		else{
			Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
		}

	}

	// My Discussions Here Tab Onclick Listener
	public void MyClick()
	{
		// Highlights only My; it works the same way as TopClick.
		llTop.setBackgroundResource(R.drawable.report_bg);
		llRecent.setBackgroundResource(R.drawable.report_bg);
		llMy.setBackgroundResource(R.drawable.report_bg_hover);
		llDiscussHere.setBackgroundResource(R.drawable.report_bg);

		tvNoData.setVisibility(View.GONE);
		lvCommunityForum.setVisibility(View.GONE);
		llCreateDiscussion.setVisibility(View.GONE);

		// If Internet Connecting, Get My Discussion Forum from Cloud API.
		// Else, Toast that Internet is unavailable.
		if(CheckInternet.isConnectingToInternet(getActivity())){

			// Read by GetDiscussionTask as the Status parameter.
			Status="My";

			task = new GetDiscussionTask().execute();

		}
		else{
			Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
		}

	}

	
	// Called only from the cancel listener of a task's progress dialog. onPreExecute shows that
	// dialog inside execute, so task has been assigned by the time the user can cancel it.
	// cancel(true) may interrupt the request, and the frame is then refilled with Home, passing
	// "Back"="Home".
	public void CancelDialog(){
		
		// Cancel Current Working API and go to Home Activity.
		task.cancel(true);

		for (int i= 0; i<fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}	

		((FrameLayout)flMain).removeAllViews();

		Home home=new Home();
		Bundle bundle=new Bundle();
		bundle.putString("Back","Home");
		home.setArguments(bundle);
		fm.beginTransaction().add(R.id.frame, home).commit();    
	}
	
	@Override
	public void onResume() {
		// Runs on every resume. Fields lose focus so the keyboard does not open by itself, and the
		// root view takes focus so its key listener below gets Back.
		super.onResume();

		// Set Focus to false for EditText to not to auto open keyboard.
		etCFTitle.setFocusable(false);
		etCFTitle.setFocusableInTouchMode(false);
		etCFTitle.clearFocus();

		etCFDescription.setFocusable(false);
		etCFDescription.setFocusableInTouchMode(false);
		etCFDescription.clearFocus();

		// The root view needs focus in touch mode to receive key events while no field is focused.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();

		// Back key cancels running tasks and returns to Home.
		getView().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Cancel Current Working API and go to Home Activity.
						if (task != null)
							task.cancel(true);
						
						// After cancelling, the same steps as CancelDialog follow: the back stack
						// is popped, the frame emptied and Home added.
						for (int i= 0; i<fm.getBackStackEntryCount(); i++) {
							fm.popBackStack();
						}	

						((FrameLayout)flMain).removeAllViews();

						Home home=new Home();
						Bundle bundle=new Bundle();
						bundle.putString("Back","Home");
						home.setArguments(bundle);
						fm.beginTransaction().add(R.id.frame, home).commit();
						return true;
					}
				}
				return false;
			}

        });
	}

	// Create A Discussion in Form. Textbox Inputs are sent to Cloud API.
	public class CreateDiscussionTask extends AsyncTask<String, String, String>
	{
		/**
		 * The fifth argument makes the dialog cancelable, so a Back press on it runs CancelDialog.
		 * The next line stops a touch outside the dialog from cancelling it.
		 */
		@Override
		protected void onPreExecute() {

			dialog = ProgressDialog
					.show(getActivity(), "", "Please Wait...", true,true,new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							CancelDialog();
							
						}
					});
			dialog.setCanceledOnTouchOutside(false);

		}

		@Override
		protected String doInBackground(String... params) {
			// Response is a shared field: it is cleared first, so a failed call never hands back
			// the previous task's reply.
			Response = null;
			// A cancelled task, or a fragment no longer attached to its activity, skips the
			// network call and returns null.
			if (isCancelled()) {
		        return Response;
		    }
			if (!isAdded()) {
		        return Response;
		    }
			
			// Set SoapObject for API	
			request = new SoapObject(NAMESPACE, METHOD_NAME_CREATE);

			pi_Title = new PropertyInfo();
			pi_Title.setName("Title");
			pi_Title.setValue(Title);
			pi_Title.setType(String.class);
			request.addProperty(pi_Title);

			pi_Description = new PropertyInfo();
			pi_Description.setName("Description");
			pi_Description.setValue(Description);
			pi_Description.setType(String.class);
			request.addProperty(pi_Description);

			pi_UserId = new PropertyInfo();
			pi_UserId.setName("UserId");
			pi_UserId.setValue(UserId);
			pi_UserId.setType(String.class);
			request.addProperty(pi_UserId);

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

			SoapSerializationEnvelope envp = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// The dotNet flag makes ksoap2 encode the request the way ASP.NET web services expect.
			envp.dotNet = true;
			envp.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					WebServiceURL);

			try {
				// This blocking HTTP call runs on the background thread, so the UI thread is not
				// held up.
				androidHttpTransport.call(SOAP_ACTION_CREATE, envp);
				// The service replies with a single string holding JSON. Any failure, including a
				// non-primitive reply, is caught and leaves Response null.
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				Response = response.toString();
			} catch (Exception exception) {
				exception.getStackTrace();

			}
			return Response;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Dismisses first so the dialog closes even when the task was cancelled or the
			// fragment was detached.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// Returns before touching views or getResources, which need the fragment to still be
			// attached.
			if (isCancelled()) {
		        return;
		    }
			if (!isAdded()) {
		        return;
		    }

			// If no Response from Cloud.
			if(result==null || result.equals(""))
			{
				tvCFValidation.setText("Something is Wrong.");
				tvCFValidation.setTextColor(getResources().getColor(R.color.red));
				Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
			}
			else // If Response from Cloud.
			{
				// The reply is a JSON array of ShowMessage, and only its first element decides the
				// outcome.
				Message = gson.fromJson(result, ShowMessage[].class);
				List<ShowMessage> lstMessage = Arrays.asList(Message);
				ShowMessage objMessage = lstMessage.get(0);

				// If message is Success, show Points to User and reset the form.
				// Else, Display "Server Error. Please try again later!"
				if(objMessage.getMessage().equals("Success"))
					{
					// On "Success", shows "+100" in the score overlay, then clears the form, the
					// stored Title and Description, and the anonymity box.
					PointDisplay.ShowPoint(tvScore, getActivity(), "+100");
					etCFTitle.setText("");
					etCFDescription.setText("");
					Title="";
					Description="";
					tvCFValidation.setText("You have successfully Created Discussion.");
					tvCFValidation.setTextColor(getResources().getColor(R.color.green));
					chkCFAnony.setChecked(false);

				}
				else
				{
					// Any message other than "Success" leaves the form filled in, so the user can
					// submit again.
					tvCFValidation.setText("Server Error. Please try again later!");
					tvCFValidation.setTextColor(getResources().getColor(R.color.red));
				}
			}
		}

	}


	// Get All Discussion from Cloud API with respect of Tab status. 
	public class GetDiscussionTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {

			// Same cancelable dialog as CreateDiscussionTask; cancelling it sends the user Home
			// through CancelDialog.
			dialog = ProgressDialog
					.show(getActivity(), "", "Please Wait...", true,true,new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							CancelDialog();
							
						}
					});
			dialog.setCanceledOnTouchOutside(false);

		}

		@Override
		protected String doInBackground(String... params) {	
			// Cleared first so a failed call returns null rather than an earlier reply.
			Response = null;
			if (isCancelled()) {
		        return Response;
		    }
			if (!isAdded()) {
		        return Response;
		    }
			
			// Set SoapObject for API	
			request = new SoapObject(NAMESPACE, METHOD_NAME);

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

			pi_Status = new PropertyInfo();
			pi_Status.setName("Status");
			pi_Status.setValue(Status);
			pi_Status.setType(String.class);
			request.addProperty(pi_Status);

			SoapSerializationEnvelope envp = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envp.dotNet = true;
			envp.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					WebServiceURL);

			try {
				// Any failure in the call or in the cast below is caught, and the method returns
				// null.
				androidHttpTransport.call(SOAP_ACTION, envp);
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				Response = response.toString();
			} catch (Exception exception) {
				exception.getStackTrace();

			}
			return Response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the dialog before any early return, as in CreateDiscussionTask.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			if (isCancelled()) {
		        return;
		    }
			if (!isAdded()) {
		        return;
		    }

			// If no Response from Cloud.
			if(result==null || result.equals(""))
			{
				Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
			}
			else  // If Response from Cloud.
			{
				// The reply is a JSON array of discussions. An empty array means no data, and a
				// first entry named "Server Error" signals a failure.
				DiscussionData = gson.fromJson(result, DiscussionData[].class);
				List<DiscussionData> lstDiscussion = Arrays.asList(DiscussionData);

				// If Size is greater than 0
				if(lstDiscussion.size()>0)
				{
					if(lstDiscussion.get(0).getName().equals("Server Error"))
					{
						lvCommunityForum.setVisibility(View.GONE);	
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("Server Error. Please try again later!");
						Toast.makeText(getActivity(), "Server Error. Please try again later!", Toast.LENGTH_LONG).show();
					}
					else
					{
						lvCommunityForum.setVisibility(View.VISIBLE);	
						tvNoData.setVisibility(View.GONE);

						// Remove Data from lists
						discussionList.clear();
						lstDiscussionId.clear();
						
						// Add Discussions in List
						for(int i=0;i<lstDiscussion.size();i++)
						{
							DiscussionData objDiscussion=lstDiscussion.get(i);
		        			lstDiscussionId.add(objDiscussion.getForumId());
		        			HashMap<String, String> map = new HashMap<String, String>();
							map.put("ForumId", objDiscussion.getForumId());
							map.put("Title", objDiscussion.getTitle());
							map.put("Description", objDiscussion.getDescription());
							map.put("Name", objDiscussion.getName());
							// Replace every space with %20 for the image URL.
							map.put("Image", objDiscussion.getPortraitName().replace(" ","%20"));
							map.put("DateTime", objDiscussion.getCreateDateTime());
							discussionList.add(map);
		        		}

						// Get Values in Adapter and set it into ListView .
						lazyAdapter = new DiscussionLazyAdapter(getActivity(), discussionList);
						lvCommunityForum.setAdapter(lazyAdapter);
						ListViewSize.getListViewSize(lvCommunityForum,getActivity());
					}
				}
				else
				{
					// An empty array hides the list and shows "No Data Found." in its place.
					lvCommunityForum.setVisibility(View.GONE);	
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("No Data Found.");
				}
			}

		}

	}

}
