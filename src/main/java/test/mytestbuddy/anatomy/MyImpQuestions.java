/*
 * Shows the signed-in user's IMP questions as a list. onCreateView reads the numeric id from the
 * MTBAnatomyUserId cookie. Without one it clears the cookies, finishes the activity and opens
 * Login; otherwise it starts GetImpQuestionsTask. That task sends the id to the GetImpQuestions
 * SOAP method and turns the JSON reply into two lists kept in step. Back, or cancelling the
 * loading dialog, cancels the running task and replaces this screen with Home.
 */
package test.mytestbuddy.anatomy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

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
 * The signed-in user's IMP questions; a tap opens MyImpQuestionView with the row's "ImpQueId".
 */
public class MyImpQuestions extends Fragment {
	
	View flMain;
	ListView lvImpQuestions;
	TextView tvNoData;
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	
	String UserId, Response;
	/**
	 * Becomes 1 only when the cookie holds a numeric id; the load and the row click handler are
	 * set up only then.
	 */
	int UserCheck = 0;
	
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "GetImpQuestions";
	String SOAP_ACTION = null;
	
	private SoapObject request;
	private PropertyInfo pi_UserId;
	
	Gson gson = new Gson();
	TestQuestionData[] TestQuestionData;
	/**
	 * Both lists are filled in the same loop, so index i of each belongs to list row i; the row
	 * click reads the question id at the tapped position.
	 */
	List<String> lstImpQueId = new ArrayList<String>();
	ArrayList<Map<String, String>> aaImpQuestions = new ArrayList<Map<String, String>>();
	
	FragmentManager fm = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.myimpquestions, container, false);
		
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		
		fm = getActivity().getSupportFragmentManager();
		
		// createInstance must run before CookieSyncManager.getInstance, and the sync brings the
		// stored cookies up to date before they are read.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		
		// Read the logged-in user id from the site cookie
		if(cm.getCookie(""+WebsiteURL) != null) {
			String cookies = cm.getCookie(""+WebsiteURL).toString();
			int index = cookies.indexOf("MTBAnatomyUserId=");
			// Without the key, UserId stays null.
			if(index != -1) {
				// Example: for "a=1; MTBAnatomyUserId=42; b=2", Start points just past the '=' and
				// endIndex at the following ';', giving "42". When the key is the last cookie
				// there is no ';' after it, so the rest of the string is taken.
				int Start = index + "MTBAnatomyUserId=".length();
				int endIndex = cookies.indexOf(";", index);
				if(endIndex != -1)
					UserId = cookies.substring(Start, endIndex);
				else
					UserId = cookies.substring(Start);
			}
		}
		
		// An id that CheckInterger does not accept counts as signed out: cookies are removed, the
		// back stack is popped and the activity is finished before Login opens.
		if(!CheckInterger.isInteger(UserId)) {
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			for(int i=0;i<fm.getBackStackEntryCount();++i)
				fm.popBackStack();
			if(flMain != null)
				((FrameLayout) flMain).removeAllViews();
			getActivity().finish();
			Intent openStartingPoint = new Intent(getActivity(), Login.class);
			startActivity(openStartingPoint);
		} else {
			UserCheck = 1;
		}
		
		flMain = rootView.findViewById(R.id.frame);
		lvImpQuestions = (ListView) rootView.findViewById(R.id.lvImpQuestions);
		tvNoData = (TextView) rootView.findViewById(R.id.tvNoData);
		
		tvNoData.setVisibility(View.GONE);
		
		// When signed out nothing loads, and the empty layout is returned while Login starts.
		if(UserCheck == 1) {
			if(CheckInternet.isConnectingToInternet(getActivity())) {
				task = new GetImpQuestionsTask().execute();
			} else {
				tvNoData.setVisibility(View.VISIBLE);
				tvNoData.setText("Network Unavailable!\nPlease Check Your Internet Connection.");
				Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
			}
			
			lvImpQuestions.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tap replaces this screen rather than stacking on it: the back stack and
					// frame are emptied, then MyImpQuestionView is added with the id stored at the
					// tapped position.
					if(CheckInternet.isConnectingToInternet(getActivity())) {
						for(int i=0;i<fm.getBackStackEntryCount();++i)
							fm.popBackStack();
						((FrameLayout) flMain).removeAllViews();
						
						MyImpQuestionView MyImpQuestionView = new MyImpQuestionView();
						Bundle bundle = new Bundle();
						bundle.putString("ImpQueId", lstImpQueId.get(position));
						MyImpQuestionView.setArguments(bundle);
						fm.beginTransaction().add(R.id.frame, MyImpQuestionView).commit();
					} else {
						Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
		return rootView;
	}
	
	public class GetImpQuestionsTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable: Back while it shows fires onCancel,
			// which cancels the task and goes Home. The next line stops a tap outside from
			// cancelling it.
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
			// No call is made once the task is cancelled or the fragment is no longer attached.
			if(!isCancelled() && isAdded()) {
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				
				pi_UserId = new PropertyInfo();
				pi_UserId.setName("UserId");
				pi_UserId.setValue(UserId);
				pi_UserId.setType(String.class);
				request.addProperty(pi_UserId);
				
				SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envp.dotNet = true;
				envp.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
				try {
					androidHttpTransport.call(SOAP_ACTION, envp);
					SoapPrimitive response = (SoapPrimitive)envp.getResponse();
					Response = response.toString();
				} catch(Exception e) {e.getStackTrace();}
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Clearing the field after dismiss means a later check finds no dialog.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			
			if(!isCancelled() && isAdded()) {
				// A null or empty reply, as after a failed call, shows the error text and a toast;
				// a reply that parses to an empty array shows No Data Found.
				if(result != null && !result.equals("")) {
					TestQuestionData = gson.fromJson(result, TestQuestionData[].class);
					List<TestQuestionData> lstImpQue = Arrays.asList(TestQuestionData);
					
					// Cleared first so a reload does not append to rows from before.
					lstImpQueId.clear();
					aaImpQuestions.clear();
					
					if(lstImpQue.size() > 0) {
						lvImpQuestions.setVisibility(View.VISIBLE);
						tvNoData.setVisibility(View.GONE);
						for(int i=0;i<lstImpQue.size();i++) {
							TestQuestionData objImpQue = lstImpQue.get(i);
							lstImpQueId.add(objImpQue.getImpQueId());
							Map<String, String> m = new HashMap<String, String>();
							m.put("Question", objImpQue.getQuestion());
							aaImpQuestions.add(m);
						}
						
						SimpleAdapter adapter = new SimpleAdapter(getActivity(), aaImpQuestions, R.layout.myimpquestions_row,
								new String[] { "Question" }, new int[] { R.id.tvQuestion });
						
						// Renders each question as HTML, with URLImageParser loading its inline
						// images into the row's TextView. Returning true tells SimpleAdapter the
						// view is done; false leaves other views to its default binding.
						adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
							public boolean setViewValue(View view, Object data, String textRepresentation) {
								if(view.getId() == R.id.tvQuestion) {
									URLImageParser p = new URLImageParser(((TextView)view), getActivity());
									Spanned htmlSpan = Html.fromHtml(data.toString(), p, null);
									((TextView) view).setText(htmlSpan);
									return true;
								}
								return false;
							}
						});
						lvImpQuestions.setAdapter(adapter);
					} else {
						lvImpQuestions.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("No Data Found.");
					}
				} else {
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("Something is Wrong.");
					Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Called from the dialog's cancel listener while the task runs. A cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so the screen change happens here.
	 */
	public void CancelDialog() {
		task.cancel(true);
		BackToHome();
	}
	
	// Back goes to the main menu
	public void BackToHome() {
		// Empties the back stack and the frame, then adds a fresh Home whose arguments carry
		// Back=Home.
		for(int i=0;i<fm.getBackStackEntryCount();++i)
			fm.popBackStack();
		((FrameLayout) flMain).removeAllViews();
		Home home = new Home();
		Bundle bundle = new Bundle();
		bundle.putString("Back", "Home");
		home.setArguments(bundle);
		fm.beginTransaction().add(R.id.frame, home).commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and focused to get key events. Only ACTION_UP is
		// handled, so one Back press acts once, and returning true keeps the activity from
		// handling that Back too.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					if (task != null)
						task.cancel(true);
					BackToHome();
					return true;
				}
				return false;
			}
		});
	}
}
