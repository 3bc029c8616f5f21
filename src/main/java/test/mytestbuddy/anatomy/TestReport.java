/*
 * Shows a finished quiz's results, taken from an underscore-joined "Data" argument, and manages
 * the user's rating of that quiz through a SOAP web service. The user id comes from a site cookie;
 * if it is not an integer, cookies are cleared and the Login activity starts instead.
 * GetRatingTask runs once on creation to show the average and whether the user has already rated.
 * SaveRatingTask runs when the rating bar changes. Both tasks share the request, PropertyInfo and
 * Response fields, and the check flag stops code-made bar changes from triggering a save. Back, or
 * cancelling the save dialog, cancels the task and shows GKQuiz.
 */
package test.mytestbuddy.anatomy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TestReport extends Fragment {
    RatingBar rtngQuiz;
    TextView tvTestName, tvTotalQuestion, tvCorrect, tvAccuracy, tvQuizScore, tvPercentile, tvRating, tvScore;
    RelativeLayout rlScoreView;
    
    //---------[Start] Variable Declarations of AsyncTask---------
	private SoapObject request;
	/**
	 * Rebuilt on each task run and shared by both tasks.
	 */
	private PropertyInfo pi_QuizId, pi_UserId, pi_Rating;
	/**
	 * Last web-service reply. The get task leaves it unchanged on failure; the save task clears it
	 * first.
	 */
	String Response;
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	//---------[End] Variable Declarations of AsyncTask---------
	
	//GSON Input Response Data
	Gson gson = new Gson ();
	RatingData[] RatingData;
	ShowMessage[] Message;
	
	//For Checking User Login or Not
	int UserCheck = 0;
	String QuizId = "0";
	String Rating = "0";
	String Data;
	/**
	 * Non-zero means the next rating-bar change comes from code and must not be saved.
	 */
	int check = 0;
	
	//---------[Start] Variable Declarations of Web Service---------
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String UserId;
	
	String METHOD_NAME_GETRATING = "GetQuizRating";
	String SOAP_ACTION_GETRATING = null;
	
	String METHOD_NAME_SAVERATING = "SaveQuizRating";
	String SOAP_ACTION_SAVERATING = null;
	
	View flMain;
	//---------[End] Variable Declarations of Web Service---------
    
	//Fragment Manager of the hosting activity
	FragmentManager fm = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.testreport, container, false);
		
		// Get the URL's from string resources
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		// Each SOAP action is the namespace followed by the method name.
		SOAP_ACTION_GETRATING = NAMESPACE + METHOD_NAME_GETRATING;
		SOAP_ACTION_SAVERATING = NAMESPACE + METHOD_NAME_SAVERATING;
		
		fm = getActivity().getSupportFragmentManager();
		
		//Cookies Region
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
	    cm.setAcceptCookie(true);
	    CookieSyncManager.getInstance().sync();
	    
	    //Start Get All Cookies
	  	if (cm.getCookie(""+WebsiteURL) != null)
	  	{
	  		String cookies = cm.getCookie(""+WebsiteURL).toString();
		    // If the cookie name is missing, index is -1 and UserId stays null.
		    int index = cookies.indexOf("MTBAnatomyUserId=");
		    if (index != -1)
		    {
		    	// Example: with cookies "a=1; MTBAnatomyUserId=42; b=2", Start is index+17,
		    	// endIndex is the next ';', and UserId becomes "42".
		    	int Start = index+"MTBAnatomyUserId=".length();
		    	int endIndex = cookies.indexOf(";", index);
		    
		    	if (endIndex != -1)
		    	{
		    		UserId = cookies.substring(Start, endIndex);
		    	}
		    	else
		    	{
		    		// The cookie was the last one, so the value runs to the end of the string.
		    		UserId = cookies.substring(Start);
		    	}
		    }
	  	}
	  	//End Get All Cookies
	  	if(!CheckInterger.isInteger(UserId))
	  	{
	  		cm.removeAllCookie();
		    CookieSyncManager.getInstance().sync();
		    
		for(int i=0; i < fm.getBackStackEntryCount(); ++i) 
		{ 
			fm.popBackStack(); 
		}
	  	// Guarded because flMain is only assigned further down in this method.
	  	if (flMain != null)
	  		((FrameLayout) flMain).removeAllViews();
	  	// After this, onCreateView still returns the view, but UserCheck stays 0, so the data and
	  	// rating steps are skipped.
	  	getActivity().finish();
		Intent openStartingPoint = new Intent(getActivity(), Login.class);
		startActivity(openStartingPoint);
	  	}
	  	else
	  	{
	  		UserCheck = 1;
	  	}
	  	//End Cookies Region
		
		flMain = rootView.findViewById(R.id.frame);
		
		tvTestName = (TextView) rootView.findViewById(R.id.tvTestName);
        tvTotalQuestion = (TextView) rootView.findViewById(R.id.tvTotalQuestion);
        tvCorrect = (TextView) rootView.findViewById(R.id.tvCorrect);
        tvAccuracy = (TextView) rootView.findViewById(R.id.tvAccuracy);
        tvQuizScore = (TextView) rootView.findViewById(R.id.tvQuizScore);
        tvPercentile = (TextView) rootView.findViewById(R.id.tvPercentile);
        
        rtngQuiz = (RatingBar) rootView.findViewById(R.id.rtngQuiz);
        tvRating = (TextView) rootView.findViewById(R.id.tvRating);
        
        rlScoreView = (RelativeLayout) rootView.findViewById(R.id.rlScoreView);
        tvScore = (TextView) rootView.findViewById(R.id.tvScore);
        rlScoreView.bringToFront();
        
        if(UserCheck == 1)
        {	
        	Data = this.getArguments().getString("Data");
        	// Fields by index: 0 quiz id, 1 name (HTML), 2 total questions, 3 correct, 4
        	// percentile, 5 score. An underscore inside any field shifts every later index.
        	String[] GetData = Data.split("_");    	
        	
        	//Rating Start
        		QuizId = GetData[0];
        		tvRating.setText("Please Wait...");
        		// The bar stays disabled until GetRatingTask decides whether rating is allowed.
        		rtngQuiz.setEnabled(false);
        		task = new GetRatingTask().execute();
        		//End Rating
			
			tvTestName.setText(Html.fromHtml(GetData[1]));
			tvTotalQuestion.setText(GetData[2]);
			tvCorrect.setText(GetData[3]);
			// Accuracy is correct*100/total to two decimals; 7 of 20 gives "35.00". A total of 0
			// gives NaN or Infinity from the float division instead of an exception.
			tvAccuracy.setText(String.format("%.2f", (Float.parseFloat(GetData[3])*100)/Float.parseFloat(GetData[2])));
			tvQuizScore.setText(GetData[5]);
			tvPercentile.setText(GetData[4]);
			 
			//[Start] Rating Work
			rtngQuiz.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
	    	{
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) 
				{
					// check is set while the rating is changed from code
					if(check==0)
					{
						// The float becomes text such as "4.0", which is sent as is and later
						// rounded for display.
						Rating = String.valueOf(rating);
						task = new SaveRatingTask().execute();
					}
					else
					{
						check = 0;
					}
				}
	    	});
			//[End] Rating Work
        }
		
		return rootView;
	}
	
	/**
	 * Reached only from the save dialog's cancel, where task is always the SaveRatingTask just
	 * started.
	 */
	public void CancelDialog()
	{
		task.cancel(true);
		
		for(int i=0; i < fm.getBackStackEntryCount(); ++i) 
        { 
            fm.popBackStack(); 
        }
        ((FrameLayout) flMain).removeAllViews();
        fm.beginTransaction().add(R.id.frame, new GKQuiz()).commit();
	}
	
	@Override
    public void onResume() 
    {
        super.onResume();
        
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                	// task is null when the user check failed and no task was started.
                	if (task != null)
                		task.cancel(true);
            		
            		for(int i=0; i < fm.getBackStackEntryCount(); ++i) 
                    { 
                        fm.popBackStack(); 
                    }
                    ((FrameLayout) flMain).removeAllViews();
                    fm.beginTransaction().add(R.id.frame, new GKQuiz()).commit();
                    return true;
                }
                return false;
            }
        });    
    }
	
	//----Start Get Rating Task----
	public class GetRatingTask extends AsyncTask<String, String, String>
    {
		protected String doInBackground(String... params) 
		{	
			// If the task is cancelled or the fragment is detached, the call is skipped and
			// whatever Response already holds is returned.
			if(!isCancelled() && isAdded())
        	{	
			request = new SoapObject(NAMESPACE, METHOD_NAME_GETRATING);
			
			pi_QuizId = new PropertyInfo();
	         pi_QuizId.setName("QuizId");
	         pi_QuizId.setValue(QuizId);
	         pi_QuizId.setType(String.class);
	         request.addProperty(pi_QuizId);
	         
	         pi_UserId = new PropertyInfo();
	         pi_UserId.setName("UserId");
	         pi_UserId.setValue(UserId);
	         pi_UserId.setType(String.class);
	         request.addProperty(pi_UserId);
			
			SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Formats the envelope the way .NET SOAP services expect.
			envp.dotNet = true;
			envp.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
			try 
			{
				androidHttpTransport.call(SOAP_ACTION_GETRATING, envp);
				// The reply is one primitive value whose text is JSON.
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				
				Response = response.toString();
			} 
			catch (Exception e) 
			{
				// Exceptions are swallowed; Response keeps its earlier value, which is null on the
				// first run and leads to "Something is Wrong."
				e.getStackTrace();
			}
        	}
			return Response;
		}
		
		protected void onPostExecute(String result)
        {
			// Skips all UI work once the task is cancelled or the fragment is detached.
			if(!isCancelled() && isAdded()) 
        	{
				if (result != null && !result.equals("")) 
		        {
					// The reply is a JSON array; only its first element is used.
					RatingData = gson.fromJson (result, RatingData[].class);
					List<RatingData> lstRating = Arrays.asList(RatingData);
					RatingData objRating = lstRating.get(0);
					// The User field selects the case: "Server Error", "yes" (already rated), or
					// anything else (rating allowed).
					if(objRating.getUser().equals("Server Error"))
		        	{
		        		Toast.makeText(getActivity(), "Server Error. Please try again later!", Toast.LENGTH_LONG).show();
		        	}
					else if(objRating.getUser().equals("yes"))
					{
						rtngQuiz.setEnabled(false);
						tvRating.setText(Html.fromHtml ("You have already Rated this Quiz.<br/><b>Avg. "+objRating.getRating()+"/5"+
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;You: "+objRating.getUserRating()+"/5</b>"));
						// setRating calls the listener; with check set, the listener clears the
						// flag instead of saving.
						check = 5;
						rtngQuiz.setRating(Float.parseFloat(objRating.getRating()));
						check = 0;
					}
					else
					{
						rtngQuiz.setEnabled(true);
						tvRating.setText(Html.fromHtml ("Rate this Quiz :<br/><b>Avg. "+objRating.getRating()+"/5</b>"));
					}
		        }
		        else
		        {
		        	Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
		        }
        	}
        }
    }
	//----End----
	
	//----Start Save Rating Task----
	public class SaveRatingTask extends AsyncTask<String, String, String>
    {
		@Override
        protected void onPreExecute()
        {
			// Cancelable dialog; cancelling it calls CancelDialog, which stops the task and leaves
			// for GKQuiz.
			dialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true, true,
                    new DialogInterface.OnCancelListener() 
			{
                        @Override
                        public void onCancel(DialogInterface dialog) 
                        {
                        	CancelDialog();
                        }
                    });
            // Only Back cancels the dialog; a touch outside it does not.
            dialog.setCanceledOnTouchOutside(false);
        }
		
		/**
		 * Sends QuizId, Rating and UserId; a failed call returns null, not the rating that the get
		 * task left in Response.
		 */
		protected String doInBackground(String... params) 
		{	
			Response = null;
			if(!isCancelled() && isAdded())
        	{	
			request = new SoapObject(NAMESPACE, METHOD_NAME_SAVERATING);
			
			pi_QuizId = new PropertyInfo();
	         pi_QuizId.setName("QuizId");
	         pi_QuizId.setValue(QuizId);
	         pi_QuizId.setType(String.class);
	         request.addProperty(pi_QuizId);
	         
	         pi_Rating = new PropertyInfo();
	         pi_Rating.setName("Rating");
	         pi_Rating.setValue(Rating);
	         pi_Rating.setType(String.class);
	         request.addProperty(pi_Rating);
	         
	         pi_UserId = new PropertyInfo();
	         pi_UserId.setName("UserId");
	         pi_UserId.setValue(UserId);
	         pi_UserId.setType(String.class);
	         request.addProperty(pi_UserId);
			
			SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envp.dotNet = true;
			envp.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
			try 
			{
				androidHttpTransport.call(SOAP_ACTION_SAVERATING, envp);
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				
				Response = response.toString();
			} 
			catch (Exception e) 
			{
				e.getStackTrace();
			}
        	}
			return Response;
		}
		
		protected void onPostExecute(String result)
        {
			// The dialog is dismissed whether or not the task was cancelled.
			if ((dialog != null) && dialog.isShowing())
			{ 
				dialog.dismiss();
			    dialog = null;
			}
			if(!isCancelled() && isAdded()) 
        	{
				if (result != null && !result.equals("")) 
		        {
					Message = gson.fromJson (result, ShowMessage[].class);
					List<ShowMessage> lstMessage = Arrays.asList(Message);
					ShowMessage objMessage = lstMessage.get(0);
					
					if(objMessage.getMessage().equals("Success"))
					{
						// Hands tvScore and "+50" to PointDisplay.ShowPoint.
						PointDisplay.ShowPoint(tvScore, getActivity(), "+50");
						
						// Stops the setRating below from calling the save task again.
						check = 5;
						// The reply's CheckQuestion value is used as the new average, both on the
						// bar and in the text.
						rtngQuiz.setRating(Float.parseFloat(objMessage.getCheckQuestion()));
						rtngQuiz.setEnabled(false);
						// The "#" pattern drops decimals, so a Rating of "4.0" shows as "4".
						DecimalFormat wholeForm = new DecimalFormat("#");
						tvRating.setText(Html.fromHtml ("You have successfully Rated this Quiz.<br/><b>Avg. "+objMessage.getCheckQuestion()+"/5"+
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;You: "+wholeForm.format(Double.parseDouble(Rating))+"/5</b>"));
					}
					else
					{
						tvTestName.setText("Server Error. Please try again later!");
						tvTestName.setTextColor(getResources().getColor(R.color.red));
					}
		        }
		        else
		        {
		        	tvTestName.setText("Something is Wrong.");
		    		tvTestName.setTextColor(getResources().getColor(R.color.red));
		        	Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
		        }
        	}
        }
    }
	//----End----
}
