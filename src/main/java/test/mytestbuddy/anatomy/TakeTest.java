/*
 * Runs one timed-free quiz session inside a fragment: it reads the user id from a site cookie,
 * then fetches questions one row at a time over SOAP and shows each with HTML text, an optional
 * image and a list of options. Tapping options scores the question by how many taps it took. Next
 * posts the answer with SaveUserTestData, and only a "Success" reply starts UserTestTask for the
 * following row, while a "Completed" reply swaps in a TestReport. Both tasks and the click
 * handlers share mutable fields (Response, request, QId, OptionId, Point, Score, NextQue and the
 * parallel option lists), and all of them run on the main thread except the two doInBackground
 * bodies.
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds the state of one test session; per-question fields are reset by the Next button and
 * refilled by UserTestTask.onPostExecute.
 */
public class TakeTest extends Fragment {
	
	RelativeLayout rlScoreView;
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	TextView tvTTQuestion;
	ImageView imgTTImage;
	ListView lvTTOptions;
	TextView tvTTAnswer;
	TextView tvScore;
	Button btnTTNext;
	TextView tvNumQuestion;
	View flMain;
	String TestId;
	String TestName;
	String TotalQuestion;
	/**
	 * Positions already tapped for the current question; the adapter's isEnabled reads it to
	 * disable those rows.
	 */
	ArrayList<Integer> pos = new ArrayList<Integer>();
	Dialog dialogDesc;
	/**
	 * Number of taps on the current question, compared against 1 to 5 to pick points and messages;
	 * reset to 0.0 by Next and on completion.
	 */
	Double click =0.0;
	
	/**
	 * Question id of the answered question, taken from the tapped row and sent by
	 * SaveUserTestData; nulled after a "Success" save.
	 */
	String QId = null;
	/**
	 * Set only on the first tap of a question, so the saved option is the user's first choice.
	 */
	String OptionId;
	/**
	 * Points for the most recent tap as text ("100", "75", "50" or "0"); parsed and added to
	 * Score, and sent on save.
	 */
	String Point = "0";
	String UserId;
	String Response;
	String Description;
	String Image;
	
	/**
	 * Becomes 1 only when the cookie user id parses as an integer; every listener and the first
	 * fetch depend on it.
	 */
	int UserCheck=0;
	int TotalQues = 0;
	/**
	 * One-based row number sent as RowNumber; it is incremented after each question renders, so it
	 * leads the shown question by one.
	 */
	int NextQue = 1;
	String Correct = "0";
	int Score = 0;
	int TotalQuestions = 0;
	/**
	 * Counts questions answered right on the first tap only.
	 */
	int TotalCorrect = 0;
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "TakeTest";
	String SOAP_ACTION = null;
	String METHOD_NAME_SAVETESTDATA = "SaveTestData";
	String SOAP_ACTION_SAVETESTDATA = null;
	
	Gson gson = new Gson();
	TestQuestionData[] testlist;
	TestOptionData[] testlistOption;
	/**
	 * These four lists run in parallel with aaOptions: index i describes option row i, and lstQId
	 * repeats the same question id for every row.
	 */
	List<String> lstQId = new ArrayList<String>();
	List<String> lstOption = new ArrayList<String>();
	List<String> lstOptId = new ArrayList<String>();
	List<String> lstAnswer = new ArrayList<String>();
	ArrayList<Map<String, String>> aaOptions = new ArrayList<Map<String, String>>();
	
	ShowMessage[] Message;
	
	/**
	 * Shared by both tasks and rebuilt on each call, so the two tasks must not run at the same
	 * time.
	 */
	private SoapObject request;
	private PropertyInfo pi_RowNumber,pi_TestId,pi_UserId,pi_QId,pi_Point,pi_Score,pi_OptionId;
	
	/**
	 * Feedback rows are chosen by tap count (first array for tap 1, and so on), then a random
	 * entry within the row.
	 */
	String[] lstCorrect1 = { "Correct!","Bingo","Genius","Perfecto!! Muy caliente" };
	String[] lstCorrect2 = { "Well Done","Not Bad","Good Enough","That’s the one" };
	String[] lstCorrect3 = { "So, you finally got it","It was about time you answered correct","Lucky number 3","I was wondering if you would ever answer this" };
	String[] lstCorrect4 = { "No Wonder you’re a Genius!","Ah! Finally","Homerun at last","And we have a Winner" };
	String[] lstWrong1 = { "Umm, Think again","What would be your next guess?","Strike One","Nah, what would be your next answer" };
	String[] lstWrong2 = { "Nope not this either","You may want to  Read the Question again","Strike Two","Incorrect again" };
	String[] lstWrong3 = { "How hard can this be?","C’mon it never gets this easy","Never played before? Huh sport, well here’s another chance","Don’t bluff around, choose your answer carefully" };
	String[] lstWrong4 = { "Take a wild guess","This should be easy","I bet you won’t miss it now","Okay this shouldn’t be too hard on  you now" };
	
	FragmentManager fm = null;

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.taketest, container, false);
				
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SOAP_ACTION_SAVETESTDATA = NAMESPACE + METHOD_NAME_SAVETESTDATA;
		
		fm = getActivity().getSupportFragmentManager();
		
		// CookieSyncManager.getInstance throws unless createInstance has run first, so this order
		// is required.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		int Start;
		int endIndex;
		// Read the logged-in user id from the site cookie
		if(cm.getCookie(""+WebsiteURL) != null) {
			String cookies = cm.getCookie(""+WebsiteURL).toString();
			int index = cookies.indexOf("MTBAnatomyUserId=");
			// Without the key, UserId stays null.
			if(index != -1) {
				// For a cookie string "x=1; MTBAnatomyUserId=42; y=2" this takes the text after
				// the key up to the next ';', giving "42"; with no ';' after it, the rest of the
				// string is used.
				Start = index + "MTBAnatomyUserId=".length();
				endIndex = cookies.indexOf(";", index);
				if(endIndex != -1)
					UserId = cookies.substring(Start, endIndex);
				else
					UserId = cookies.substring(Start);
			}
		}
		
		// A null or non-numeric id clears cookies and opens Login, but the method still runs to
		// the end, reading arguments and binding views without listeners or a fetch.
		if(CheckInterger.isInteger(UserId)) {					
			UserCheck = 1;
		} else {
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			// popBackStack is asynchronous, so the count stays fixed during the loop and one pop
			// is queued per entry.
			for(int i=0;i<fm.getBackStackEntryCount();++i)
				fm.popBackStack();
			// flMain is assigned only further down, so on a first call it is still null here and
			// the clear is skipped.
			if(flMain != null)
        		((FrameLayout) flMain).removeAllViews();
			getActivity().finish();
			Intent openStartingPoint = new Intent(getActivity(), Login.class);
			startActivity(openStartingPoint);
		}
		
		// The caller must pass arguments with TestId, TestName and TotalQuestion; TotalQuestion
		// must parse as an int for the Next button.
		Bundle bundle = this.getArguments();
		TestId = bundle.getString("TestId");
		TestName = bundle.getString("TestName");
		TotalQuestion = bundle.getString("TotalQuestion");
		
		// Fields outlive the view, so lists left from an earlier view are emptied before a new
		// session starts.
		lstQId.clear();
		lstOptId.clear();
		lstOption.clear();
		lstAnswer.clear();
		aaOptions.clear();
		
		flMain = rootView.findViewById(R.id.frame);
		tvNumQuestion = (TextView)rootView.findViewById(R.id.tvNumQuestion);
		tvTTQuestion = (TextView)rootView.findViewById(R.id.tvTTQuestion);
		imgTTImage = (ImageView)rootView.findViewById(R.id.imgTTImage);
		lvTTOptions = (ListView)rootView.findViewById(R.id.lvTTOptions);
		tvTTAnswer = (TextView)rootView.findViewById(R.id.tvTTAnswer);
		btnTTNext = (Button)rootView.findViewById(R.id.btnTTNext);
		rlScoreView = (RelativeLayout)rootView.findViewById(R.id.rlScoreView);
        tvScore = (TextView)rootView.findViewById(R.id.tvScore);
	    // Keeps the score overlay drawn above the question views.
	    rlScoreView.bringToFront();
	    
	    // Next stays disabled and gray until a correct option is tapped.
	    btnTTNext.setBackgroundResource(R.drawable.gray_bg);
		btnTTNext.setTextColor(getResources().getColor(R.color.white));
		btnTTNext.setEnabled(false);
		tvTTAnswer.setVisibility(View.GONE);
	    
		if(UserCheck == 1) {		
			tvNumQuestion.setText(""+NextQue+" of "+TotalQuestion);
				task = new UserTestTask().execute();
			
			// onTouch runs for every touch event on the image and opens ZoomImage with the current
			// question's Image path; returning false leaves the event unconsumed.
			imgTTImage.setOnTouchListener(new OnTouchListener() { 
    			@Override 
    			public boolean onTouch(View v, MotionEvent event) { 
			    Intent openZoomImage = new Intent(getActivity(),ZoomImage.class);
			    openZoomImage.putExtra("ServerImage", Image);
				startActivity(openZoomImage);
    			return false; 
    			} 
    			}); 
			
			imgTTImage.setOnKeyListener(new OnKeyListener() {
				
    			@Override 
    			public boolean onKey(View v, int keyCode, KeyEvent event) { 
    			// Back key-up on the image empties the back stack and frame and shows GKQuiz
    			// instead; other keys are not consumed.
    			if(event.getAction()==KeyEvent.ACTION_UP) { 
    			if(keyCode==KeyEvent.KEYCODE_BACK) { 
    		   	for(int i=0;i<fm.getBackStackEntryCount();++i)
    		   		fm.popBackStack();
    	        ((FrameLayout) flMain).removeAllViews();
    			fm.beginTransaction().add(R.id.frame, new GKQuiz()).commit();
    			return true; 
    			} 
    			} 
    			return false; 
    			}
    			});
			
			// Scoring by tap count: a correct first tap gives 100 and counts toward TotalCorrect,
			// second 75, third 50, fourth or fifth 0; wrong taps give 0. Example: wrong, wrong,
			// right adds 0, 0 and 50, so Score grows by 50.
			lvTTOptions.setOnItemClickListener(new OnItemClickListener() {
					 	
		    	@SuppressLint("InlinedApi")
				@Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    		// Recording the row makes the adapter report it disabled, so it cannot be
		    		// tapped twice.
		    		pos.add(position);
		    		tvTTAnswer.setVisibility(View.VISIBLE);
		    		
		    		// An answer flag of "1" marks the correct option; the list is then locked so
		    		// no further taps count.
		    		if(lstAnswer.get(position).equals("1")) {
		    			lvTTOptions.setEnabled(false);
		    			btnTTNext.setEnabled(true);
		    			btnTTNext.setBackgroundResource(R.drawable.green_bg);
		    			btnTTNext.setTextColor(getResources().getColor(R.color.white));
		    			click = click + 1;
						if(click == 1) {
							tvTTAnswer.setText(lstCorrect1[new Random().nextInt(lstCorrect1.length)]);
							Correct = "1";
							Point = "100";
							++TotalCorrect;
						} else if(click == 2) {
							tvTTAnswer.setText(lstCorrect2[new Random().nextInt(lstCorrect2.length)]);
							Correct = "0";
							Point = "75";
						} else if(click == 3) {
							tvTTAnswer.setText(lstCorrect3[new Random().nextInt(lstCorrect3.length)]);
							Correct = "0";
							Point = "50";
						} else if((click == 4) || (click == 5)) {
							tvTTAnswer.setText(lstCorrect4[new Random().nextInt(lstCorrect4.length)]);
							Correct = "0";
							Point = "0";
						}	
						
						// The explanation popup opens only when the question carries a non-empty
						// description.
						if(!Description.equals("")) {
						dialogDesc =new Dialog(getActivity());
						dialogDesc.requestWindowFeature(Window.FEATURE_NO_TITLE);					
						dialogDesc.setContentView(R.layout.test_description);
						
						// Widths are given in dp and converted to pixels; at density 2.0 a phone
						// gets (int)(300 * 2 + 0.5) = 600 px.
						float scale = getActivity().getResources().getDisplayMetrics().density;
						
						if (CheckDevice.isTablet(getActivity())) {
							int dialogWidth = (int) (500 * scale + 0.5f);
							dialogDesc.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
						} else {
							int dialogWidth = (int) (300 * scale + 0.5f);
							dialogDesc.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
						}			
						dialogDesc.show();
						
						TextView tvDescription = (TextView)dialogDesc.findViewById(R.id.tvDescription);
						
						URLImageParser p = new URLImageParser(tvDescription, getActivity());
						Spanned htmlSpan = Html.fromHtml(Description, p, null);
						tvDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
						// This replaces the scrolling method set above; LinkMovementMethod extends
						// ScrollingMovementMethod, so the text still scrolls and links become
						// clickable.
						tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
						tvDescription.setText(htmlSpan);
						
						Button btnOk = (Button) dialogDesc.findViewById(R.id.btnOk);
						
						btnOk.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								dialogDesc.dismiss();
								dialogDesc = null;
								}
						});
						}
						
		    			tvTTAnswer.setTextColor(getResources().getColor(R.color.green));
			    		((ImageView)view.findViewById(R.id.rqicon)).setImageResource(R.drawable.ic_correct_answer);
						((TextView)view.findViewById(R.id.tvOption)).setTextColor(Color.GRAY);
		    			
		    			// Clears any earlier popup before showing the new gain, such as "+100".
		    			PointDisplay.RemovePoint(tvScore);
		    			PointDisplay.ShowPoint(tvScore, getActivity(), "+"+Point);
		    		
		    		} else {
		    			
		    			// A wrong tap keeps Next disabled, so the user must keep tapping until the
		    			// correct option is found.
		    			btnTTNext.setEnabled(false);
		    			btnTTNext.setBackgroundResource(R.drawable.gray_bg);
		    			btnTTNext.setTextColor(getResources().getColor(R.color.white));
		    			
		    			click = click + 1;
						
						if(click == 1)
							tvTTAnswer.setText(lstWrong1[new Random().nextInt(lstWrong1.length)]);
						else if(click == 2)
							tvTTAnswer.setText(lstWrong2[new Random().nextInt(lstWrong2.length)]);
						else if(click == 3)
							tvTTAnswer.setText(lstWrong3[new Random().nextInt(lstWrong3.length)]);
						else if((click == 4) || (click == 5))
							tvTTAnswer.setText(lstWrong4[new Random().nextInt(lstWrong4.length)]);
						
						Point = "0";
						
						tvTTAnswer.setTextColor(getResources().getColor(R.color.red));
			    		((ImageView)view.findViewById(R.id.rqicon)).setImageResource(R.drawable.ic_incorrect_answer);
						((TextView)view.findViewById(R.id.tvOption)).setTextColor(Color.GRAY);
		    			
		    		}
		    		
		    		// Every row carries the same question id, so any tapped position gives it.
		    		QId = lstQId.get(position);
		    		if(click == 1)
		    			OptionId = lstOptId.get(position);
		    		// Runs on every tap; wrong taps add 0, so only the final correct tap changes
		    		// Score.
		    		Score = Score + Integer.parseInt(Point);
		        }
		    	
		    });
			
			// Clears the current question and shows "Please Wait..."; the next question is fetched
			// only after the save reply says "Success".
			btnTTNext.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					lvTTOptions.setVisibility(View.GONE);
					lvTTOptions.setEnabled(true);
					imgTTImage.setVisibility(View.GONE);
					aaOptions.clear();
					lstQId.clear();
					lstOption.clear();
					lstOptId.clear();
					lstAnswer.clear();
					click = 0.0;
					pos.clear();
					tvTTAnswer.setVisibility(View.GONE);
					btnTTNext.setEnabled(false);
					btnTTNext.setBackgroundResource(R.drawable.gray_bg);
					btnTTNext.setTextColor(getResources().getColor(R.color.white));
					btnTTNext.setText("Please Wait...");
					PointDisplay.RemovePoint(tvScore);
					
					// NextQue already points past the answered question, so the label shows the
					// upcoming number; with 10 questions, after the tenth NextQue is 11 and the
					// label is left unchanged.
					if(NextQue<=Integer.parseInt(TotalQuestion)) {
						tvNumQuestion.setText(""+NextQue+" of "+TotalQuestion);
					}
					
					task = new SaveUserTestData().execute();
					
				}
				
			});
			
		}
		return rootView;
	}
	
	/**
	 * Fetches question row NextQue for TestId and renders it; a cancelled progress dialog calls
	 * CancelDialog.
	 */
	public class UserTestTask extends AsyncTask<String, String, String> {
		
		@Override
		 protected void onPreExecute() {
			// Indeterminate and cancelable: Back on the dialog triggers CancelDialog, while
			// touches outside it are ignored below.
			dialog = ProgressDialog.show(getActivity(), "", "Wait for new Question...", true, true, new OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				    	CancelDialog();
				    }
				});
				
			dialog.setCanceledOnTouchOutside(false);
		}

        @Override
        protected String doInBackground(String... params) {
        	// Both tasks share Response: a failed call must not hand back the last reply.
        	Response = null;
        	// A cancelled task or a detached fragment skips the call, leaving Response null.
        	if(!isCancelled()) {
			if (isAdded()) {
        	request = new SoapObject(NAMESPACE, METHOD_NAME);
            
            pi_RowNumber=new PropertyInfo();
        	pi_RowNumber.setName("RowNumber");
        	// The int row number is sent with a String type.
        	pi_RowNumber.setValue(NextQue);
            pi_RowNumber.setType(String.class);
            request.addProperty(pi_RowNumber);
            
            pi_TestId = new PropertyInfo();
            pi_TestId.setName("TestId");
            pi_TestId.setValue(TestId);
            pi_TestId.setType(String.class);
            request.addProperty(pi_TestId);

		    SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    // Sets the ksoap2 flag used for .NET-style services.
		    envp.dotNet = true;
		    envp.setOutputSoapObject(request);
		    HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
		    try {
		    androidHttpTransport.call(SOAP_ACTION, envp);
		    // Any failure in the call or cast is swallowed here, so Response remains null.
		    SoapPrimitive response = (SoapPrimitive)envp.getResponse();
		    Response = response.toString();
		    } catch(Exception e) {e.getStackTrace();}
        }
      }
        return Response;
      }
        
		@Override 
		protected void onPostExecute(String result) {
		
			if(dialog!=null){
				if(dialog.isShowing()){
				dialog.dismiss();
				dialog = null;
				}
			}
			
			// Nothing is rendered after cancellation or once the fragment is detached.
			if(!isCancelled()) {
			if (isAdded()) {
		    
			// A null or empty reply shows "Something is Wrong." and does not advance NextQue.
			if (result != null && !result.equals("")) {
			testlist = gson.fromJson(Response, TestQuestionData[].class);
		    List<TestQuestionData> lstTest = Arrays.asList(testlist);
		    // Only the first element of the returned array is used as the question.
		    TestQuestionData objTest = lstTest.get(0);
		    // The service reports failures by putting "Server Error" in the question text.
		    if(objTest.getQuestion().equals("Server Error")) {
		    tvTTQuestion.setText("Server Error. Please Try Again Later!");	
		    } else {
		    
		    	
		    URLImageParser p = new URLImageParser(tvTTQuestion, getActivity());
			Spanned htmlSpan = Html.fromHtml(objTest.getQuestion(), p, null);
			tvTTQuestion.setMovementMethod(LinkMovementMethod.getInstance());
			tvTTQuestion.setText(htmlSpan);
							
		    Description = objTest.getDescription();
		    Image = objTest.getImage();
		    
		    // An empty image path hides the view; otherwise spaces are encoded, so "a b.png" loads
		    // from WebsiteURL + "/a%20b.png", cached in memory and on file and downsampled to
		    // width 300.
		    if((objTest.getImage()).equals("")) {
		    	imgTTImage.setVisibility(View.GONE);
		    } else {
		    	imgTTImage.setVisibility(View.VISIBLE);
		    	
		    	AQuery androidAQuery = new AQuery(getActivity());
                (androidAQuery.id(imgTTImage).progress(R.id.progress)).image(WebsiteURL+"/"+objTest.getImage().replace(" ", "%20"), true, true, 300, 0);
		    }
		    
		    List<TestOptionData> lstTestOption = objTest.getOptions();
		    
		    // Each option adds one entry to every parallel list, keeping their indexes aligned
		    // with the list rows.
		    if(lstTestOption.size() > 0) {
		    	lvTTOptions.setVisibility(View.VISIBLE);
		    	for(int i=0;i<lstTestOption.size();i++){
			    	TestOptionData objTestOption = lstTestOption.get(i);
			    	lstQId.add(objTest.getQId());
			    	lstOption.add(objTestOption.getOption());
			    	lstOptId.add(objTestOption.getOptionId());
			    	lstAnswer.add(objTestOption.getAnswer());
			     	Map<String, String> m = new HashMap<String, String>();
			     	m.put("Option", objTestOption.getOption());
			     	aaOptions.add(m);
			    }
			    
			    // Disabled rows do not deliver item clicks, which is how already-tapped options
			    // are blocked.
			    SimpleAdapter adapter = new SimpleAdapter(getActivity(), aaOptions, R.layout.taketest_view, new String[] { "Option" }, new int[] { R.id.tvOption }) {

					@Override
					public boolean isEnabled(int position) {
						return !pos.contains(position);
					}
					
				};
					
				adapter.notifyDataSetChanged();
				lvTTOptions.setAdapter(adapter);
				
				// Renders option text as HTML; returning false for other views leaves them to the
				// adapter's default binding.
				adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			        public boolean setViewValue(View view, Object data, String textRepresentation) {
		          
			        boolean ret = false;
			        if (view.getId() == R.id.tvOption) {
			        	String value = data.toString();
			        	URLImageParser p = new URLImageParser(((TextView)view), getActivity());
						Spanned htmlSpan = Html.fromHtml(value, p, null);
			        	((TextView) view).setText(htmlSpan);
			        	ret = true;
			        }
			        return ret;
			        }
			        });
		    } else {
		    	lvTTOptions.setVisibility(View.GONE);
		    	}
		    
		    ListViewSize.getListViewSize(lvTTOptions,getActivity());
		    // Incremented only after a question has rendered, so a failed or "Server Error" reply
		    // requests the same row again.
		    NextQue = NextQue + 1;
			}
			} else {
		    tvTTQuestion.setText("Something is Wrong.");
			}
		  }
		}
    }
	}
	
	/**
	 * Posts the answer for the current question, then either opens the report or starts the next
	 * fetch.
	 */
	public class SaveUserTestData extends AsyncTask<String, String, String> {
		
	    @Override
	    protected String doInBackground(String... params) {
	    	// Shared with UserTestTask; reset so a failed save returns null instead of an old
	    	// reply.
	    	Response = null;
	    	
	    	if(!isCancelled()) {
			if (isAdded()) {
	    	
	    	request = new SoapObject(NAMESPACE, METHOD_NAME_SAVETESTDATA);
            
            pi_UserId = new PropertyInfo();
            pi_UserId.setName("UserId");
            pi_UserId.setValue(UserId);
            pi_UserId.setType(String.class);
            request.addProperty(pi_UserId);
            
            pi_TestId = new PropertyInfo();
            pi_TestId.setName("TestId");
            pi_TestId.setValue(TestId);
            pi_TestId.setType(String.class);
            request.addProperty(pi_TestId);
                            
            pi_QId = new PropertyInfo();
            pi_QId.setName("QId");
            pi_QId.setValue(QId);
            pi_QId.setType(String.class);
            request.addProperty(pi_QId);
            
            pi_OptionId = new PropertyInfo();
            pi_OptionId.setName("OptionId");
            pi_OptionId.setValue(OptionId);
            pi_OptionId.setType(String.class);
            request.addProperty(pi_OptionId);
            
            pi_Point = new PropertyInfo();
            pi_Point.setName("Point");
            // Only the points from the last tap are sent, alongside the running Score.
            pi_Point.setValue(Point);
            pi_Point.setType(String.class);
            request.addProperty(pi_Point);
            
            pi_Score = new PropertyInfo();
            pi_Score.setName("Score");
            // Score is an int but is declared as a String parameter.
            pi_Score.setValue(Score);
            pi_Score.setType(String.class);
            request.addProperty(pi_Score);
	    
		    SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envp.dotNet = true;
		    envp.setOutputSoapObject(request);
		    HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
		    try {
		    androidHttpTransport.call(SOAP_ACTION_SAVETESTDATA, envp);
		    SoapPrimitive response = (SoapPrimitive)envp.getResponse();
		    Response = response.toString();
		    } catch(Exception e) {e.getStackTrace();}
			} 
		    }
		    return Response;
		}
		
			@Override
			protected void onPostExecute(String result) {
				if(!isCancelled()) {
				if (isAdded()) {
				if (result != null && !result.equals("")) {
				// The reply is an array of messages, and only its first element is read.
				Message = gson.fromJson(result, ShowMessage[].class);
				List<ShowMessage> lstMessage = Arrays.asList(Message);
				ShowMessage objMessage = lstMessage.get(0);
				if(objMessage.getMessage().equals("Server Error")) {
	            Toast.makeText(getActivity(), "Server Error. Please Try Again Later!", Toast.LENGTH_LONG).show();
				} else {
				String Msg;
				// CheckQuestion holds a status before the first '_' and, on completion, a
				// percentage after it; "Completed_66.666" gives Msg "Completed" and, below,
				// perc[1] "66.666" formatted as "66.67".
				if (objMessage.getCheckQuestion().contains("_")) {
					Msg = objMessage.getCheckQuestion().substring(0, objMessage.getCheckQuestion().indexOf("_"));
				} else {
					Msg = objMessage.getCheckQuestion();
				}		
				// A "Completed" reply must include the '_' part, since perc[1] is read
				// unconditionally.
				if(Msg.equals("Completed")) {
					
					lvTTOptions.setVisibility(View.GONE);
		    		aaOptions.clear();
					lstQId.clear();
					lstOption.clear();
					lstOptId.clear();
					lstAnswer.clear();
					click = 0.0;
					pos.clear();
			    	pos.add(0);
			    	tvTTAnswer.setVisibility(View.GONE);
					lvTTOptions.setVisibility(View.GONE);
					// Empties the back stack and frame before adding the report.
					for(int i=0;i<fm.getBackStackEntryCount();++i)
			    		fm.popBackStack();
					((FrameLayout) flMain).removeAllViews();
					
					String[] perc = objMessage.getCheckQuestion().split("_"); 
					
					TestReport TestReport = new TestReport();
					Bundle bundle = new Bundle();
					// Data is joined with '_': TestId, TestName, answered count (NextQue - 1),
					// TotalCorrect, percentage, Score; for example "7_Bones_10_6_66.67_650".
					bundle.putString("Data", TestId+"_"+TestName+"_"+String.valueOf(NextQue - 1)+"_"+String.valueOf(TotalCorrect)+"_"+String.format("%.2f", Double.parseDouble(perc[1]))+"_"+Score);					
					bundle.putString("TotalQuestions", TotalQuestion);
					TestReport.setArguments(bundle);
					fm.beginTransaction().add(R.id.frame, TestReport).commit();
			    
				} else {
				
				// Only "Success" moves on; the label returns to "Next" while the button stays
				// disabled until a correct tap on the new question.
				if(objMessage.getMessage().equals("Success")) {
					btnTTNext.setText("Next");
					task = new UserTestTask().execute();
					QId = null;
				} else {
				// Any other message leaves the button disabled and labelled "Please Wait...".
				Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
				}
		}
		}
		}
		} 
				}
				}
		
	 }
	
	/**
	 * Called from the progress dialog's cancel listener; onPreExecute runs inside execute(), but
	 * the cancel arrives as a later main-thread event, after task has been assigned.
	 */
	public void CancelDialog() {
		task.cancel(true);
		for(int i=0;i<fm.getBackStackEntryCount();++i)
    		fm.popBackStack();
		((FrameLayout) flMain).removeAllViews();
		fm.beginTransaction().add(R.id.frame, new GKQuiz()).commit();
	}
	
    /**
     * Makes the root view focusable in touch mode and gives it focus so it receives key events;
     * Back key-up cancels any running task and returns to GKQuiz, and every other key is left
     * unconsumed.
     */
    public void onResume() {
    	super.onResume();
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new OnKeyListener( ) {
    	           public boolean onKey(View v, int keyCode, KeyEvent event) {
    	    
    	               if(event.getAction() == KeyEvent.ACTION_UP) {
    	                      if(keyCode == KeyEvent.KEYCODE_BACK ) {
    	                    	  if (task != null)
    	                    	  	task.cancel(true);
    	                    	  for(int i=0;i<fm.getBackStackEntryCount();++i)
    	       			    		fm.popBackStack();
    	       					  ((FrameLayout) flMain).removeAllViews();
    	       					  fm.beginTransaction().add(R.id.frame, new GKQuiz()).commit();
    	                          return true;
    	                    } else
    	                           return false;
    	               } else
    	                     return false;     
    	        }
    	  } );
    }

}
