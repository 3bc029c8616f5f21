/*
 * Shows one saved important question for the logged-in user and lets them edit the personal note
 * stored with it. onCreateView reads the user id from the website's MTBAnatomyUserId cookie. If
 * the id passes the integer check, it starts GetImpQueData, which calls the GetImpQuestionData
 * SOAP service, parses the JSON reply with Gson and fills the breadcrumb, question, solution,
 * attempt, image and option list. Saving an edited note runs UpdateImpQuestionTask. Both tasks
 * share the task, dialog, request and Response fields, and cancelling the progress dialog or
 * pressing Back cancels the running task and replaces the frame's content with MyImpQuestions.
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MyImpQuestionView extends Fragment {
	
	View flMain;
	TextView tvQuestion,tvMessage,tvData,tvDateTime,tvQue,tvQueSolution,tvAttempt;
	ImageView imgImage;
	EditText etMessage;
	ListView lvOptions;
	Button btnUpdate,btnCancel;
	ImageView imgEdit;
	
	/**
	 * Image holds the image path from the last load and is passed to ZoomImage. Message is the
	 * last saved note, which edit and cancel restore. Response is the raw reply of whichever task
	 * ran last.
	 */
	String Image,Message,ImpQueId,Response,UserId;
	/**
	 * Set to 1 only when the cookie id passes the integer check; every listener and the first load
	 * are set up only under that condition.
	 */
	int UserCheck=0;
	
	/**
	 * Holds the Gson-parsed reply array of GetImpQueData; only element 0 is ever read.
	 */
	MyImpQuestionViewData[] MyImpQuestionViewData;
	/**
	 * Holds the Gson-parsed reply of UpdateImpQuestionTask; only element 0's message is checked.
	 */
	ShowMessage[] ShowMessage;
	
	/**
	 * These stay null until onCreateView reads them from string resources, so neither task may run
	 * before that.
	 */
	String WebsiteURL=null;
	String WebServiceURL=null;
	String NAMESPACE = null;
	
	String METHOD_NAME = "GetImpQuestionData";
	String SOAP_ACTION = null;	
	
	/**
	 * Both tasks overwrite request and the property objects on every call in doInBackground.
	 */
	private SoapObject request;
	private PropertyInfo pi_Message,pi_ImpQueId;
	
	String METHOD_NAME_UPDATEIMPQUESTION = "UpdateImpQuestion";
	String SOAP_ACTION_UPDATEIMPQUESTION = null;
	
	Gson gson = new Gson();
	/**
	 * Shared by both tasks; each onPostExecute dismisses it and sets it back to null.
	 */
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	/**
	 * Rows for lvOptions, one map per option with the keys Icon, Option, TotalPer and TotalPer1.
	 */
	ArrayList<Map<String, String>> aaOptions = new ArrayList<Map<String, String>>();
	/**
	 * The activity's support fragment manager, used by every Back and cancel path to rebuild the
	 * frame.
	 */
	FragmentManager fm = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.myimpqueview, container, false);
    		
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		
		// Each SOAP action is the namespace followed by the method name, so both must come from
		// the same resources.
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		
		SOAP_ACTION_UPDATEIMPQUESTION = NAMESPACE + METHOD_NAME_UPDATEIMPQUESTION;
		
		// The fragment must be created with an arguments bundle holding ImpQueId; both SOAP calls
		// send that value.
		ImpQueId = getArguments().getString("ImpQueId");
		fm = getActivity().getSupportFragmentManager();
		// The cookie store is created and synced before it is read, so the lookup below sees the
		// current login cookie.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		
		// For a cookie string such as "a=1; MTBAnatomyUserId=42; b=2", index finds the key, Start
		// moves past the '=', the next ';' ends the value, and UserId becomes "42". If the key is
		// the last cookie, there is no ';', so the value runs to the end of the string.
		if(cm.getCookie(""+WebsiteURL) != null)
		{
			String cookies = cm.getCookie(""+WebsiteURL).toString();
			int index = cookies.indexOf("MTBAnatomyUserId=");
			// Without the key, UserId stays null.
			if(index != -1)
			{
				// Start skips past the key name, so the value begins right after the '='.
				int Start = index + "MTBAnatomyUserId=".length();
				// The search starts at the key's index, so a ';' belonging to an earlier cookie is
				// never taken as the end.
				int endIndex = cookies.indexOf(";", index);
				if(endIndex != -1)
					UserId = cookies.substring(Start,endIndex);
				else
					UserId = cookies.substring(Start);
			}
		}
		
		// An id that fails the check is treated as a lost session: every cookie is cleared, the
		// back stack is popped, the activity finishes and Login opens. UserCheck stays 0, so no
		// task or listener is set up.
		if(!CheckInterger.isInteger(UserId))
		{
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			
			for(int i = 0;i < fm.getBackStackEntryCount();i++)
				fm.popBackStack();
			
			// flMain is not looked up yet at this point
			if(flMain != null)
				((FrameLayout) flMain).removeAllViews();
			
			getActivity().finish();
				
			Intent openStartingPoint = new Intent(getActivity(),Login.class);
			startActivity(openStartingPoint);
		}
		else
		{
			UserCheck=1;
		}
		
		// The views are looked up in both branches, so the returned root view always has its
		// widgets bound to fields.
		flMain = rootView.findViewById(R.id.frame);
		tvData = (TextView) rootView.findViewById(R.id.tvData);
		tvDateTime = (TextView) rootView.findViewById(R.id.tvDateTime);
		tvQuestion = (TextView) rootView.findViewById(R.id.tvQuestion);
		imgImage = (ImageView) rootView.findViewById(R.id.imgImage);
		lvOptions = (ListView) rootView.findViewById(R.id.lvOptions);
		tvMessage = (TextView) rootView.findViewById(R.id.tvMessage);
		etMessage = (EditText) rootView.findViewById(R.id.etMessage);
		btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
		btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		tvQue = (TextView) rootView.findViewById(R.id.tvQue);
		tvQueSolution = (TextView) rootView.findViewById(R.id.tvQueSolution);
		tvAttempt = (TextView) rootView.findViewById(R.id.tvAttempt);
		imgEdit = (ImageView) rootView.findViewById(R.id.imgEdit);
		
		if(UserCheck==1)
		{
			aaOptions.clear();
			// The task is kept in a field so that CancelDialog and the Back handler in onResume
			// can cancel it.
			task = new GetImpQueData().execute();
		
			// A touch opens ZoomImage with the stored image path. Returning false leaves the event
			// unconsumed. Image is only set once the load finishes.
			imgImage.setOnTouchListener(new OnTouchListener() {
			   @Override
			   public boolean onTouch(View v, MotionEvent event) {
				    Intent openZoomImage = new Intent(getActivity(), ZoomImage.class);
					openZoomImage.putExtra("ServerImage",Image);
					startActivity(openZoomImage);
				   return false;
			    }
		     });
		      
		     // These key listeners fire when the image, the edit icon or the note editor has focus
		     // and gets Back. They mirror the root-view handler in onResume by popping the back
		     // stack, clearing the frame and adding a new MyImpQuestions.
		     imgImage.setOnKeyListener(new OnKeyListener() {
				   @Override
				   public boolean onKey(View v, int keyCode, KeyEvent event) {
					   if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
						   for(int i = 0;i < fm.getBackStackEntryCount();i++)
								fm.popBackStack();
		    				
						   ((FrameLayout) flMain).removeAllViews();
		    					
						   FragmentTransaction ft = fm.beginTransaction();
	    					
						   MyImpQuestions fList = new MyImpQuestions();
						   ft.add(R.id.frame, fList);
						   ft.commit();
						   return true;
						   }
				    	return false;
			    	}
			 });
		     
		     imgEdit.setOnKeyListener(new OnKeyListener() {
				   @Override
				   public boolean onKey(View v, int keyCode, KeyEvent event) {
					   if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
						   for(int i = 0;i < fm.getBackStackEntryCount();i++)
								fm.popBackStack();
		    				
						   ((FrameLayout) flMain).removeAllViews();
		    					
						   FragmentTransaction ft = fm.beginTransaction();
	    					
						   MyImpQuestions fList = new MyImpQuestions();
						   ft.add(R.id.frame, fList);
						   ft.commit();
						   return true;
						   }
				    	return false;
			    	}
			 });
		     
		     // onResume and a successful update make the editor unfocusable, so a touch turns
		     // focus back on. Returning false lets the normal touch handling still place the
		     // cursor.
		     etMessage.setOnTouchListener(new OnTouchListener() {
		         @Override
		         public boolean onTouch(View arg0, MotionEvent event) {
		        	 etMessage.setFocusable(true);
		        	 etMessage.setFocusableInTouchMode(true);
		        	 return false;
		         }
		     });
		     
		     etMessage.setOnKeyListener(new OnKeyListener() {
				   @Override
				   public boolean onKey(View v, int keyCode, KeyEvent event) {
					   if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
						   for(int i = 0;i < fm.getBackStackEntryCount();i++)
								fm.popBackStack();
		    				
						   ((FrameLayout) flMain).removeAllViews();
		    					
						   FragmentTransaction ft = fm.beginTransaction();
	    					
						   MyImpQuestions fList = new MyImpQuestions();
						   ft.add(R.id.frame, fList);
						   ft.commit();
						   return true;
						   }
				    	return false;
			    	}
			 });
		     
		     // Edit mode starts from the saved note, not from any earlier unsaved text.
		     imgEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					etMessage.setText(Message);
					// Edit mode hides the note text and shows the editor with its Update and
					// Cancel buttons.
					tvMessage.setVisibility(View.GONE);
					etMessage.setVisibility(View.VISIBLE);
					btnUpdate.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
				}
			});
		     
		     // Cancel throws away the editor's text and shows the saved note again.
		     btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tvMessage.setText(Message);
					tvMessage.setVisibility(View.VISIBLE);
					etMessage.setVisibility(View.GONE);
					btnUpdate.setVisibility(View.GONE);
					btnCancel.setVisibility(View.GONE);
				}
			});
		     
		     btnUpdate.setOnClickListener(new OnClickListener() {
				 @Override
			    public void onClick(View arg0) {
					// The edited note is what UpdateImpQuestionTask posts as "Description"; Message
					// keeps the saved note until the server accepts the new one.
					String Note = etMessage.getText().toString().trim();
					// The length test alone already rejects empty input. The text is trimmed
					// first, so "   abc   " counts as 3 characters and is refused.
					if(!Note.equals("") && Note.length() >= 10)
					{
						// Connectivity is checked before the task starts, so no progress dialog
						// opens while offline.
						if(CheckInternet.isConnectingToInternet(getActivity())){
							task = new UpdateImpQuestionTask().execute(Note);
						}
						else
						{
							Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						 Toast.makeText(getActivity(), "Please Enter Description atleast in 10 Characters.", Toast.LENGTH_LONG).show();
					}
			    }
		    });
		}	
    	return rootView;
	}
	
	 /**
	  * Called from either task's dialog cancel listener, so task is the one that opened that
	  * dialog. It cancels that task with interruption, then returns to the MyImpQuestions list in
	  * the same way Back does.
	  */
	 public void CancelDialog()
	 {
		 task.cancel(true);
		 for(int i = 0;i < fm.getBackStackEntryCount();i++)
			 fm.popBackStack();
  				
		 ((FrameLayout) flMain).removeAllViews();
  					
		 FragmentTransaction ft = fm.beginTransaction();
  					
		 MyImpQuestions fList = new MyImpQuestions();
		 ft.add(R.id.frame, fList);
		 ft.commit();
	 }
	
	// AsyncTask for Getting Data
	public class GetImpQueData  extends AsyncTask<String, String, String>  {
		
		/**
		 * The dialog can be cancelled with Back, which routes to CancelDialog, but an outside
		 * touch does not cancel it.
		 */
		@Override
		protected void onPreExecute() {
			
			 dialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, new OnCancelListener() {
			 @Override
			 public void onCancel(DialogInterface dialog) {
				 CancelDialog();
			 }
			 });
			 dialog.setCanceledOnTouchOutside(false);
		 }
			
		 @Override
		 protected String doInBackground(String... params) {
			 // Cleared first so that a skipped or failed call returns null.
			 Response = null;
			 // No request is made once the task is cancelled or the fragment is detached.
			 if(!isCancelled() && isAdded())
			 {
		    	 request = new SoapObject(NAMESPACE, METHOD_NAME);
		    
				 pi_ImpQueId = new PropertyInfo();
				 pi_ImpQueId.setName("ImpQueId");
				 pi_ImpQueId.setValue(ImpQueId);
				 pi_ImpQueId.setType(String.class);
				 request.addProperty(pi_ImpQueId);    
				
				 SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				 // The dotNet flag makes ksoap2 encode the request in the form .NET SOAP services
				 // expect.
				 envp.dotNet = true;
				 envp.setOutputSoapObject(request);
				 
				 HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
				
				 try {
					// The call blocks on this background thread. The reply must be a single
					// primitive string of JSON; a failed call or a failed cast lands in the catch
					// and leaves Response null.
					androidHttpTransport.call(SOAP_ACTION, envp);
					SoapPrimitive response = (SoapPrimitive) envp.getResponse();
					// Response is a field, cleared first: if the call throws, null is returned.
					Response = response.toString();				
				 }
				 catch(Exception e)
				 {
				    e.getStackTrace();
					}
				 }
				 // A null or empty return makes onPostExecute show "Something is Wrong."
				 return Response;
			}
			
			@SuppressLint("InlinedApi")
			@Override
			protected void onPostExecute(String result) {
				// CLose Progress Dialog
				if ( dialog != null && dialog.isShowing() ) 
			   	{	
					dialog.dismiss();
		        	dialog = null;
		    	}
				
				 // The dialog is closed first in every case, but the views are only touched while
				 // the task is live and the fragment is attached.
				 if(!isCancelled() && isAdded())
				 {
					 if(result != null && !result.equals(""))
					 {
				 
				    	 // Response is the same text as result here, because doInBackground set it
				    	 // just before returning.
				    	 MyImpQuestionViewData = gson.fromJson(Response, MyImpQuestionViewData[].class);
				    	 List<MyImpQuestionViewData> lstImpQue = Arrays.asList(MyImpQuestionViewData);
				    	 MyImpQuestionViewData objImpQue = lstImpQue.get(0);
		    	  
				    	 // The service reports failure inside the data itself, by putting "Server
				    	 // Error" in the category field.
				    	 if(!objImpQue.getCategory().equals("Server Error"))
				    	 {
					    	 List<TestOptionData> lstOption = objImpQue.getOptions();
					    
					    	 // The breadcrumb adds " > " only for parts that are not empty; a
					    	 // category with an empty subject and an empty topic shows the
					    	 // category alone.
					    	 String Category = objImpQue.getCategory();
					    	 String Subject = "";
					    	 if(!objImpQue.getSubject().equals(""))
					    		 Subject = " > "+objImpQue.getSubject();
					    	 String Topic = "";
					    	 if(!objImpQue.getTopic().equals(""))
					    		 Topic = " > "+objImpQue.getTopic();
					    	 tvData.setText(Category+Subject+Topic);
					    	 
					    	 tvDateTime.setText(objImpQue.getDateTime());
					     
					    	 // URLImageParser is passed as the Html image getter, so the images in
					    	 // the question's HTML are drawn inside tvQuestion.
					    	 URLImageParser p = new URLImageParser(tvQuestion, getActivity());
					    	 Spanned htmlSpan = Html.fromHtml(objImpQue.getQuestion(), p, null);
					    	 tvQuestion.setMovementMethod(LinkMovementMethod.getInstance());
					    	 tvQuestion.setText(htmlSpan);
					    
					    	 tvMessage.setText(objImpQue.getMessage());
					    	 // Kept as the saved note that the edit and cancel buttons fall back
					    	 // to.
					    	 Message = objImpQue.getMessage();
					    
					    	 // An empty description hides both the solution heading and its text.
					    	 if(!objImpQue.getDescription().equals(""))
					    	 {
					    		 URLImageParser p_desc = new URLImageParser(tvQueSolution, getActivity());
					    		 Spanned htmlSpan_desc = Html.fromHtml(objImpQue.getDescription(), p_desc, null);
					    		 tvQueSolution.setMovementMethod(LinkMovementMethod.getInstance());
					    		 tvQueSolution.setText(htmlSpan_desc);
					    		 tvQue.setVisibility(TextView.VISIBLE);
					    		 tvQueSolution.setVisibility(TextView.VISIBLE);
					    	 }
					    	 else
					    	 {
					    		 tvQue.setVisibility(TextView.GONE);
					    		 tvQueSolution.setVisibility(TextView.GONE);
					    	 }
					    
					    	 // The attempt line appears only when an option is present. The parsed
					    	 // option is joined in as plain text, so its own markup is dropped
					    	 // inside the bold tags.
					    	 if(objImpQue.getOption()!=null)
					    	 {
					    		 URLImageParser p_opt = new URLImageParser(tvAttempt, getActivity());
					    		 Spanned htmlSpan_opt = Html.fromHtml(objImpQue.getOption(), p_opt, null);
					    		 tvAttempt.setMovementMethod(LinkMovementMethod.getInstance());
					    		 tvAttempt.setText(Html.fromHtml("You chose Option : <b>"+htmlSpan_opt+"</b> on <b>"+objImpQue.getAttemptDate()+"</b>"));
					    		 tvAttempt.setVisibility(TextView.VISIBLE);
					    	 }
					    	 else
					    	 {
					    		 tvAttempt.setVisibility(TextView.GONE);
					    	 }
					    
					    	 // Stored for the zoom handler before the empty-path check hides or
					    	 // shows the view.
					    	 Image = objImpQue.getImage();
					    
					    	 if(objImpQue.getImage().equals(""))
					    	 {
					    		 imgImage.setVisibility(ImageView.GONE);
					    	 }
					    	 else
					    	 {
					    		 imgImage.setVisibility(ImageView.VISIBLE);
					    		 AQuery androidAQuery = new AQuery(getActivity());
					    		 // Spaces in the path are encoded, so "img/a b.png" is requested
					    		 // as WebsiteURL + "/img/a%20b.png". Memory and file caching are
					    		 // on, the target width is 300 and the fallback is 0, and the
					    		 // progress view shows while the image loads.
					    		 androidAQuery.id(imgImage).progress(R.id.progress).image(WebsiteURL+"/"+objImpQue.getImage().replace(" ","%20"), true, true, 300, 0);
					    	 }
					    
					    	 // The list only displays results, so choosing a row is turned off.
					    	 lvOptions.setEnabled(false);
					    	 for(int i=0; i < lstOption.size(); i++)
					    	 { 
					    		 TestOptionData objImpQueOption = lstOption.get(i);
					    
					    		 // "#" rounds to a whole number and "#.##" to at most two
					    		 // decimals. For example, a TotalPer of "33.333" becomes "33" for
					    		 // the bar and "33.33% students choose this option" for the label.
					    		 DecimalFormat wholeForm = new DecimalFormat("#");
					    		 DecimalFormat twoDForm = new DecimalFormat("#.##");
					    		
					    		 Map<String, String> m = new HashMap<String, String>();
					    		 m.put("Icon", objImpQueOption.getAnswer());
					    		 // Option text and the answer flag are joined with '_' and split
					    		 // apart again at the last '_' in the view binder, so the option
					    		 // text may hold '_' itself.
					    		 m.put("Option", objImpQueOption.getOption()+"_"+objImpQueOption.getAnswer());
					    		 // The bar's value must be whole-number text, because the binder
					    		 // reads it back with Integer.parseInt.
					    		 m.put("TotalPer",wholeForm.format(Double.parseDouble(objImpQueOption.getTotalPer())));
					    		 m.put("TotalPer1",twoDForm.format(Double.parseDouble(objImpQueOption.getTotalPer()))+"% students choose this option");
					    		 aaOptions.add(m);
					    	 }
					    	 
					    	 // The keys map to the view ids in the same order: the icon, the
					    	 // option text, the progress bar and the percentage label.
					    	 SimpleAdapter adapter = new SimpleAdapter(getActivity(), aaOptions, R.layout.taketest_view_after,
					    		  new String[] {"Icon", "Option","TotalPer","TotalPer1"}, new int[] { R.id.rqicon,R.id.tvOption,R.id.pbTopicAccuracy,R.id.tvAccuracy});
					    	 
					    	 lvOptions.setAdapter(adapter);
					    	 adapter.setViewBinder(new ViewBinder() {
					    		 @SuppressLint("SetJavaScriptEnabled")
								@Override
					    		 public boolean setViewValue(View view, Object data,
					    	   	 String textRepresentation) {
					    	
					    		 //check if it the correct custom view
					    		 boolean flag = false;
					    		 // The regex splits only at the last underscore, so "a_b_1" gives
					    		 // ["a_b", "1"], where value[1] is the answer flag.
					    		 if(view.getId() == R.id.tvOption){
					    			 String value[] = data.toString().split("_(?=[^_]*$)");
					    			 TextView tvOption=(TextView)view;
					    			 
					    			 URLImageParser p = new URLImageParser(tvOption, getActivity());
							    	 Spanned htmlSpan = Html.fromHtml(value[0], p, null);
							    	 
							    	 // A flag of "1" marks the correct answer, which is shown in
							    	 // green with "(Correct Answer)" appended; any other option is
							    	 // shown in red.
							    	 if(value[1].equals("1"))
							    	 {
							    		 tvOption.setText(Html.fromHtml(htmlSpan+" &nbsp;&nbsp;<b>"+"(Correct Answer)"+"</b>"));
							    		 tvOption.setTextColor(getResources().getColor(R.color.green)); 
							    	 }
							    	 else
							    	 {
							    		 tvOption.setText(htmlSpan);
							    		 tvOption.setTextColor(getResources().getColor(R.color.red));
							    	 }
					    			 flag = true;
					    		 }
					    		 else if(view.getId() == R.id.rqicon){
					    			 // The same answer flag picks the correct or the incorrect
					    			 // icon.
					    			 if(data.toString().equals("1")) {
					    					((ImageView)view.findViewById(R.id.rqicon)).setImageResource(R.drawable.ic_correct_answer);
					    			 }
					    			 else {
					    				 ((ImageView)view.findViewById(R.id.rqicon)).setImageResource(R.drawable.ic_incorrect_answer);
					    			 }
					    			 flag = true; 
					    		 }
					    		 else if(view.getId() == R.id.pbTopicAccuracy){
					    			 // The width below is computed with integers, so 33% of 1080
					    			 // is 356 pixels after truncation.
					    			 int value = Integer.parseInt(data.toString());
					    			 Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
					    			 // The bar's width is set to the percentage share of the screen
					    			 // width, e.g. 45% of 1080px gives 486px, and its progress is
					    			 // set to the same number.
					    			 int width = display.getWidth()*value/100;
					    			 ((ProgressBar)view).setProgress(width);
										
					    			 // A height of 26dp is turned into pixels and rounded by the
					    			 // +0.5f, so a density of 2.0 gives 52px.
					    			 final float scale = getActivity().getResources().getDisplayMetrics().density;
									 int height = (int) (26 * scale + 0.5f);
									 
					    			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
					    			 ((ProgressBar)view).setLayoutParams(params);
					    			 ((ProgressBar)view).setProgressDrawable(getResources().getDrawable(R.drawable.progress));
					    			 flag = true;
					    		 }
					    		 // Returning false for every other view, such as the TotalPer1
					    		 // label, lets SimpleAdapter set its text the default way.
					    		 return flag;
					    		 }
					    	 });
					    	 
					    	ListViewSize.getListViewSize(lvOptions,getActivity());
				    	 }
				    	 else
				    	 {
				    		 // The in-band server error shows only the message; the other views
				    		 // stay empty.
				    		 tvData.setText("Server Error. Please Try Again Later!");
				    	 }
					 }
					else
					{
						// Reached when the call failed, was skipped, or returned an empty string.
						tvData.setText("Something is Wrong.");
					}
				 }
			}
		}
		
		// AsyncTask for Updating Imp Question
		public class UpdateImpQuestionTask extends AsyncTask<String, String, String> {

			/**
			 * Saves the edited note (its parameter) for ImpQueId; when the server answers "Success",
			 * it becomes Message and the screen switches back to view mode.
			 */
			@Override
			protected void onPreExecute() {
				//Create the dialog here
				
				 dialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true,true, new OnCancelListener() {
			        // Cancelling the save dialog also leaves this screen through CancelDialog, not
			        // just the request.
			        @Override
				    public void onCancel(DialogInterface dialog) {
			        	CancelDialog();
			        }
				 });
			 
				 dialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected String doInBackground(String... params) {
				 // params[0] is the trimmed note from the Update button. It is sent as
				 // "Description" together with ImpQueId.
				 Response = null;
				 if(!isCancelled() && isAdded())
				 {
					 request = new SoapObject(NAMESPACE, METHOD_NAME_UPDATEIMPQUESTION);
			        
					 pi_Message = new PropertyInfo();
					 pi_Message.setName("Description");
					 pi_Message.setValue(params[0]);
					 pi_Message.setType(String.class);
					 request.addProperty(pi_Message);
			        
					 pi_ImpQueId  = new PropertyInfo();
					 pi_ImpQueId.setName("ImpQueId");
					 pi_ImpQueId.setValue(ImpQueId);
					 pi_ImpQueId.setType(String.class);
					 request.addProperty(pi_ImpQueId);
			        
					 SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					 envp.dotNet = true;
					 envp.setOutputSoapObject(request);
				
					 HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
			
					 try {
						 androidHttpTransport.call(SOAP_ACTION_UPDATEIMPQUESTION, envp);
						 SoapPrimitive response = (SoapPrimitive) envp.getResponse();
					  
						 Response =  response.toString();
					 }
					 catch(Exception e)
					 {
						 e.getStackTrace();
					 }
				 }
				// As with the load, a failed call returns null, which shows the "Something is
				// Wrong." toast.
				return Response;
			}

			@Override
			protected void onPostExecute(String result) {
				// CLose Progress Dialog
				if ( dialog != null && dialog.isShowing() ) 
	        	{	
					 dialog.dismiss();
					 dialog = null;
				}
				
				if(!isCancelled() && isAdded())
				{
		      		if(result != null && !result.equals(""))
		      		{
		      			// The reply is a JSON array whose first element carries the status
		      			// message.
		      			ShowMessage = gson.fromJson(result, ShowMessage[].class);
		      			List<ShowMessage> lstMessage = Arrays.asList(ShowMessage);
		      			ShowMessage objMessage = lstMessage.get(0);
		    	  
		      			// Only the exact text "Success" counts as a save; anything else keeps the
		      			// editor open with its text.
		      			if(objMessage.getMessage().equals("Success"))
		      			{
		      				Toast.makeText(getActivity(), "We have updated this changes in your IMP Questions List.", Toast.LENGTH_LONG).show();
		      				// The editor's text, trimmed, becomes the saved note and the screen
		      				// goes back to view mode.
		      				Message = etMessage.getText().toString().trim();
		      				tvMessage.setText(Message);
		      				tvMessage.setVisibility(View.VISIBLE);
		      				etMessage.setVisibility(View.GONE);
		      				btnUpdate.setVisibility(View.GONE);
		      				btnCancel.setVisibility(View.GONE);
		      				// Focus leaves the editor and returns to the root view, so the next
		      				// Back press reaches the root key listener set in onResume.
		      				etMessage.setFocusable(false);
							etMessage.setFocusableInTouchMode(false);
							etMessage.clearFocus();
							getView().setFocusableInTouchMode(true);
							getView().requestFocus();
		      			}
		      			else
		      			{
		      				 Toast.makeText(getActivity(), "Server Error. Please try again later!", Toast.LENGTH_LONG).show();		      			}
		      		}
		      		else
      				{
      					Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
      				}
      			}
			}
		}
	
		/**
		 * Each time the fragment resumes, the editor loses focus and the root view takes it, so
		 * the root view's key listener receives Back.
		 */
		@Override
		public void onResume() {
			super.onResume(); 
			etMessage.setFocusable(false);
			etMessage.setFocusableInTouchMode(false);
			etMessage.clearFocus();
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener( new OnKeyListener(){
	            @Override
	            public boolean onKey( View v, int keyCode, KeyEvent event ){
	               	if( (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK ) )
	               	{
	               		// task is null when the user check failed, since no load was started then.
	               		if (task != null)
	               			task.cancel(true);
	               		// Back pops the whole back stack, empties the frame and adds a new
	               		// MyImpQuestions list in its place.
	               		for(int i = 0;i < fm.getBackStackEntryCount();i++)
	                   		fm.popBackStack();
                   				
	               		((FrameLayout) flMain).removeAllViews();
                   					
				   		FragmentTransaction ft = fm.beginTransaction();
                   					
				   		MyImpQuestions fList = new MyImpQuestions();
				   		ft.add(R.id.frame, fList);
				   		ft.commit();
	                    return true;
	               }
	               else
	             	return false;
	            }
			});
		}
}
