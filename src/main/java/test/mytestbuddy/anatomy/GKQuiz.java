/*
 * Lists the online quizzes of this app's type from the GetQuizList SOAP call, run in a background
 * task when online, and opens TakeTest for a tapped quiz. The task fills three parallel lists
 * (ids, names, question counts) alongside the adapter rows, so a tap's position picks the same
 * quiz from each. A cancelled progress dialog or the Back key cancels the running task and returns
 * to Home; without a network the screen shows a message instead of the list.
 */
package test.mytestbuddy.anatomy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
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
 * Online quiz list: one row per quiz of this app type (name, questions, students); a tap opens
 * TakeTest for that quiz.
 */
public class GKQuiz extends Fragment {
	
	View flMain;
	ListView lvQuizList;
	TextView tvNoData;
	/**
	 * Progress dialog of the list task; set to null once it is dismissed.
	 */
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	
	/**
	 * The app type sent as the "Type" argument, read from the app_type string.
	 */
	String Type = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "GetQuizList";
	String SOAP_ACTION = null;
	/**
	 * Raw JSON reply; set only by a call that succeeds.
	 */
	String Response;
	
	private SoapObject request;
	private PropertyInfo pi_Type;
	
	Gson gson = new Gson();
	ViewTestData[] ViewTestData;
	/**
	 * Parallel lists, index i holding the quiz shown in row i; filled together in onPostExecute.
	 */
	List<String> lstQuizId = new ArrayList<String>();
	List<String> lstQuizName = new ArrayList<String>();
	List<String> lstTotalQuestion = new ArrayList<String>();
	/**
	 * Row maps for the SimpleAdapter, keyed QuizName, TotalQuestion and TotalStudent.
	 */
	ArrayList<Map<String, String>> aaQuiz = new ArrayList<Map<String, String>>();
	
	FragmentManager fm = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.gkquiz, container, false);
		
		Type = getResources().getString(R.string.app_type);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		
		fm = getActivity().getSupportFragmentManager();
		
		flMain = rootView.findViewById(R.id.frame);
		lvQuizList = (ListView) rootView.findViewById(R.id.lvQuizList);
		tvNoData = (TextView) rootView.findViewById(R.id.tvNoData);
		
		tvNoData.setVisibility(View.GONE);
		
		if(CheckInternet.isConnectingToInternet(getActivity())) {
			// Kept in task so the dialog cancel and Back can stop it.
			task = new GetQuizListTask().execute();
		} else {
			// Offline, no task is started, so task stays null and the no-data text carries the
			// message.
			tvNoData.setVisibility(View.VISIBLE);
			tvNoData.setText("Network Unavailable!\nPlease Check Your Internet Connection.");
			Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
		}
		
		lvQuizList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The network is checked again at tap time; an offline tap only shows a toast.
				if(CheckInternet.isConnectingToInternet(getActivity())) {
					// popBackStack only queues a pop, so the count holds through the loop and one
					// pop is queued per entry; the frame is then cleared before TakeTest is added.
					for(int i=0;i<fm.getBackStackEntryCount();++i)
						fm.popBackStack();
					((FrameLayout) flMain).removeAllViews();
					
					// TakeTest reads these three keys
					TakeTest TakeTest = new TakeTest();
					Bundle bundle = new Bundle();
					// position indexes the parallel lists, which match the adapter rows one to
					// one.
					bundle.putString("TestId", lstQuizId.get(position));
					bundle.putString("TestName", lstQuizName.get(position));
					bundle.putString("TotalQuestion", lstTotalQuestion.get(position));
					TakeTest.setArguments(bundle);
					fm.beginTransaction().add(R.id.frame, TakeTest).commit();
				} else {
					Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		return rootView;
	}
	
	public class GetQuizListTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// Cancelable dialog: the Back key while it shows cancels it and calls CancelDialog;
			// touches outside are ignored below.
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
			// Skipped when already cancelled or when the fragment is detached.
			if(!isCancelled() && isAdded()) {
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				
				pi_Type = new PropertyInfo();
				pi_Type.setName("Type");
				pi_Type.setValue(Type);
				pi_Type.setType(String.class);
				request.addProperty(pi_Type);
				
				SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Serializes the request in the form .NET web services expect.
				envp.dotNet = true;
				envp.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
				try {
					androidHttpTransport.call(SOAP_ACTION, envp);
					// Any transport, fault or cast error is swallowed and leaves Response as it
					// was.
					SoapPrimitive response = (SoapPrimitive)envp.getResponse();
					Response = response.toString();
				} catch(Exception e) {e.getStackTrace();}
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Closed first, even for a cancelled task.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			
			// Views are touched only while the task is not cancelled and the fragment is still
			// attached.
			if(!isCancelled() && isAdded()) {
				if(result != null && !result.equals("")) {
					// The reply is a JSON array with one entry per quiz.
					ViewTestData = gson.fromJson(result, ViewTestData[].class);
					List<ViewTestData> lstQuiz = Arrays.asList(ViewTestData);
					
					// All four lists are cleared together, keeping them the same length as the
					// rows.
					lstQuizId.clear();
					lstQuizName.clear();
					lstTotalQuestion.clear();
					aaQuiz.clear();
					
					if(lstQuiz.size() > 0) {
						lvQuizList.setVisibility(View.VISIBLE);
						tvNoData.setVisibility(View.GONE);
						for(int i=0;i<lstQuiz.size();i++) {
							ViewTestData objQuiz = lstQuiz.get(i);
							lstQuizId.add(objQuiz.getQuizId());
							lstQuizName.add(objQuiz.getQuizName());
							lstTotalQuestion.add(objQuiz.getTotalQuestion());
							Map<String, String> m = new HashMap<String, String>();
							m.put("QuizName", objQuiz.getQuizName());
							// Counts are shown with a label, for example "Questions : 20" for a
							// TotalQuestion of 20; the bare count goes to lstTotalQuestion.
							m.put("TotalQuestion", "Questions : "+objQuiz.getTotalQuestion());
							m.put("TotalStudent", "Students : "+objQuiz.getTotalStudent());
							aaQuiz.add(m);
						}
						
						SimpleAdapter adapter = new SimpleAdapter(getActivity(), aaQuiz, R.layout.gkquiz_row,
								new String[] { "QuizName", "TotalQuestion", "TotalStudent" }, new int[] { R.id.tvQuizName, R.id.tvTotalQuestion, R.id.tvTotalStudent });
						
						// Quiz names may hold HTML entities, as TestReport shows them
						adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
							public boolean setViewValue(View view, Object data, String textRepresentation) {
								if(view.getId() == R.id.tvQuizName) {
									((TextView) view).setText(Html.fromHtml(data.toString()));
									return true;
								}
								return false;
							}
						});
						lvQuizList.setAdapter(adapter);
					} else {
						lvQuizList.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("No Data Found.");
					}
				} else {
					// A null or empty reply, as from a failed call, shows the error text.
					tvNoData.setVisibility(View.VISIBLE);
					tvNoData.setText("Something is Wrong.");
					Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Runs when the progress dialog is cancelled; task then holds the task that showed it.
	 */
	public void CancelDialog() {
		task.cancel(true);
		BackToHome();
	}
	
	// Back goes to the main menu
	public void BackToHome() {
		for(int i=0;i<fm.getBackStackEntryCount();++i)
			fm.popBackStack();
		((FrameLayout) flMain).removeAllViews();
		// Home is added with a "Back" argument set to "Home".
		Home home = new Home();
		Bundle bundle = new Bundle();
		bundle.putString("Back", "Home");
		home.setArguments(bundle);
		fm.beginTransaction().add(R.id.frame, home).commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The root view must hold focus to receive key events, so it is made focusable and takes
		// focus on each resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release acts; returning true consumes Back so the activity does not
				// handle it too.
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					// task is null when the screen opened offline.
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
