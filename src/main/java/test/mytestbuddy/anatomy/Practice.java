/*
 * Practice on one topic. Each PracticeQuestionTask sends TopicId and the cookie's user id to the
 * GetPracticeQuestion SOAP method, then shows the first question of the JSON reply with its image
 * and options. Option taps are judged against a parallel answer list, and the tap count picks the
 * message pool and the points. A correct tap disables the list, opens the description and enables
 * Next; Next clears every per-question field before loading again. A signed-out user is sent to
 * Login, and Back or cancelling the dialog cancels the task and returns to Study.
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
 * Practice on one topic: asks the server for a random question of the "TopicId" argument and
 * answers taps on its options as TakeTest does, but saves nothing. Next loads another question.
 */
public class Practice extends Fragment {
	
	RelativeLayout rlScoreView;
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	TextView tvPQuestion;
	ImageView imgPImage;
	ListView lvPOptions;
	TextView tvPAnswer;
	TextView tvScore;
	Button btnPNext;
	View flMain;
	String TopicId;
	/**
	 * Positions tapped on the current question. The adapter's isEnabled reads this list so a
	 * tapped row can't be chosen again, and Next empties it.
	 */
	ArrayList<Integer> pos = new ArrayList<Integer>();
	Dialog dialogDesc;
	/**
	 * Taps on the current question, wrong ones included. It is compared with 1 to 5 to choose the
	 * message pool and the points, and Next sets it back to 0.
	 */
	Double click =0.0;
	
	/**
	 * Points for the current question, shown as "+" followed by this value.
	 */
	String Point = "0";
	String UserId;
	String Response;
	String Description;
	String Image;
	
	int UserCheck=0;
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "GetPracticeQuestion";
	String SOAP_ACTION = null;
	
	Gson gson = new Gson();
	TestQuestionData[] testlist;
	/**
	 * Each option's answer flag in option order, matching aaOptions row for row; a flag of "1"
	 * marks a correct option.
	 */
	List<String> lstAnswer = new ArrayList<String>();
	ArrayList<Map<String, String>> aaOptions = new ArrayList<Map<String, String>>();
	
	private SoapObject request;
	private PropertyInfo pi_TopicId,pi_UserId;
	
	/**
	 * The nth tap takes a random message from the nth pool of its kind; the fourth and fifth taps
	 * share the fourth pool.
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

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.practice, container, false);
				
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		
		fm = getActivity().getSupportFragmentManager();
		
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
				Start = index + "MTBAnatomyUserId=".length();
				endIndex = cookies.indexOf(";", index);
				if(endIndex != -1)
					UserId = cookies.substring(Start, endIndex);
				else
					UserId = cookies.substring(Start);
			}
		}
		
		// An id that CheckInterger rejects clears the cookies, finishes the activity and opens
		// Login, as on the other screens.
		if(CheckInterger.isInteger(UserId)) {					
			UserCheck = 1;
		} else {
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			for(int i=0;i<fm.getBackStackEntryCount();++i)
				fm.popBackStack();
			if(flMain != null)
				((FrameLayout) flMain).removeAllViews();
			getActivity().finish();
			Intent openStartingPoint = new Intent(getActivity(), Login.class);
			startActivity(openStartingPoint);
		}
		
		// Without arguments, TopicId stays null and is sent to the service as it is.
		Bundle bundle = this.getArguments();
		if(bundle != null)
			TopicId = bundle.getString("TopicId");
		
		// onPostExecute appends options without clearing, so both lists must be empty before each
		// load: here for the first load, and in Next for the rest.
		lstAnswer.clear();
		aaOptions.clear();
		
		flMain = rootView.findViewById(R.id.frame);
		tvPQuestion = (TextView)rootView.findViewById(R.id.tvPQuestion);
		imgPImage = (ImageView)rootView.findViewById(R.id.imgPImage);
		lvPOptions = (ListView)rootView.findViewById(R.id.lvPOptions);
		tvPAnswer = (TextView)rootView.findViewById(R.id.tvPAnswer);
		btnPNext = (Button)rootView.findViewById(R.id.btnPNext);
		rlScoreView = (RelativeLayout)rootView.findViewById(R.id.rlScoreView);
		tvScore = (TextView)rootView.findViewById(R.id.tvScore);
		// Keeps the score overlay drawn above the question views.
		rlScoreView.bringToFront();
		
		// Next starts gray and disabled, and only a correct answer enables it.
		btnPNext.setBackgroundResource(R.drawable.gray_bg);
		btnPNext.setTextColor(getResources().getColor(R.color.white));
		btnPNext.setEnabled(false);
		tvPAnswer.setVisibility(View.GONE);
		
		if(UserCheck == 1) {
			task = new PracticeQuestionTask().execute();
			
			// A touch on the image opens ZoomImage with the current image's server path; returning
			// false leaves the event unconsumed.
			imgPImage.setOnTouchListener(new OnTouchListener() { 
				@Override 
				public boolean onTouch(View v, MotionEvent event) { 
					Intent openZoomImage = new Intent(getActivity(),ZoomImage.class);
					openZoomImage.putExtra("ServerImage", Image);
					startActivity(openZoomImage);
					return false; 
				} 
			}); 
			
			lvPOptions.setOnItemClickListener(new OnItemClickListener() {
				
				@SuppressLint("InlinedApi")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is recorded before the tap is judged, so the row is disabled
					// the next time the adapter is asked.
					pos.add(position);
					tvPAnswer.setVisibility(View.VISIBLE);
					
					if(lstAnswer.get(position).equals("1")) {
						lvPOptions.setEnabled(false);
						btnPNext.setEnabled(true);
						btnPNext.setBackgroundResource(R.drawable.green_bg);
						btnPNext.setTextColor(getResources().getColor(R.color.white));
						// Example: wrong, wrong, then correct makes click 3, giving a lstCorrect3
						// message and Point "50". A correct first tap gives 100, a correct second
						// tap 75, and a correct fourth or fifth tap 0.
						click = click + 1;
						// Same texts and points per tap as TakeTest
						if(click == 1) {
							tvPAnswer.setText(lstCorrect1[new Random().nextInt(lstCorrect1.length)]);
							Point = "100";
						} else if(click == 2) {
							tvPAnswer.setText(lstCorrect2[new Random().nextInt(lstCorrect2.length)]);
							Point = "75";
						} else if(click == 3) {
							tvPAnswer.setText(lstCorrect3[new Random().nextInt(lstCorrect3.length)]);
							Point = "50";
						} else if((click == 4) || (click == 5)) {
							tvPAnswer.setText(lstCorrect4[new Random().nextInt(lstCorrect4.length)]);
							Point = "0";
						}	
						
						// The description dialog opens only when the question has one.
						if(Description != null && !Description.equals("")) {
							dialogDesc =new Dialog(getActivity());
							dialogDesc.requestWindowFeature(Window.FEATURE_NO_TITLE);					
							dialogDesc.setContentView(R.layout.test_description);
							
							float scale = getActivity().getResources().getDisplayMetrics().density;
							
							// Converts dp to pixels, rounded to nearest. At density 2.0 the phone
							// width is 300 × 2.0 + 0.5 = 600.5, cast to 600 px; a tablet gets 500
							// dp instead.
							if (CheckDevice.isTablet(getActivity())) {
								int dialogWidth = (int) (500 * scale + 0.5f);
								dialogDesc.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
							} else {
								int dialogWidth = (int) (300 * scale + 0.5f);
								dialogDesc.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
							}			
							dialogDesc.show();
							
							TextView tvDescription = (TextView)dialogDesc.findViewById(R.id.tvDescription);
							
							// The description is HTML whose images are loaded by URLImageParser;
							// the LinkMovementMethod set last makes its links clickable.
							URLImageParser p = new URLImageParser(tvDescription, getActivity());
							Spanned htmlSpan = Html.fromHtml(Description, p, null);
							tvDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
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
						
						tvPAnswer.setTextColor(getResources().getColor(R.color.green));
						((ImageView)view.findViewById(R.id.rqicon)).setImageResource(R.drawable.ic_correct_answer);
						((TextView)view.findViewById(R.id.tvOption)).setTextColor(Color.GRAY);
						
						// The previous points label is removed before the new one, such as "+75",
						// is shown.
						PointDisplay.RemovePoint(tvScore);
						PointDisplay.ShowPoint(tvScore, getActivity(), "+"+Point);
						
					} else {
						
						// A wrong tap keeps Next disabled and sets Point to 0; the list stays
						// enabled for another try.
						btnPNext.setEnabled(false);
						btnPNext.setBackgroundResource(R.drawable.gray_bg);
						btnPNext.setTextColor(getResources().getColor(R.color.white));
						
						click = click + 1;
						
						if(click == 1)
							tvPAnswer.setText(lstWrong1[new Random().nextInt(lstWrong1.length)]);
						else if(click == 2)
							tvPAnswer.setText(lstWrong2[new Random().nextInt(lstWrong2.length)]);
						else if(click == 3)
							tvPAnswer.setText(lstWrong3[new Random().nextInt(lstWrong3.length)]);
						else if((click == 4) || (click == 5))
							tvPAnswer.setText(lstWrong4[new Random().nextInt(lstWrong4.length)]);
						
						Point = "0";
						
						tvPAnswer.setTextColor(getResources().getColor(R.color.red));
						((ImageView)view.findViewById(R.id.rqicon)).setImageResource(R.drawable.ic_incorrect_answer);
						((TextView)view.findViewById(R.id.tvOption)).setTextColor(Color.GRAY);
					}
				}
			});
			
			btnPNext.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					// Resets every per-question field before the next load: the tap count, points,
					// tapped positions, both option lists, the answer text and Next's state.
					lvPOptions.setVisibility(View.GONE);
					lvPOptions.setEnabled(true);
					imgPImage.setVisibility(View.GONE);
					aaOptions.clear();
					lstAnswer.clear();
					click = 0.0;
					Point = "0";
					pos.clear();
					tvPAnswer.setVisibility(View.GONE);
					btnPNext.setEnabled(false);
					btnPNext.setBackgroundResource(R.drawable.gray_bg);
					btnPNext.setTextColor(getResources().getColor(R.color.white));
					PointDisplay.RemovePoint(tvScore);
					
					task = new PracticeQuestionTask().execute();
				}
			});
		}
		return rootView;
	}
	
	public class PracticeQuestionTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// Back on this dialog cancels the task and returns to Study; taps outside it do
			// nothing.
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
			// A failed call must not hand back the previous question again.
			Response = null;
			if(!isCancelled()) {
			if (isAdded()) {
			request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			// Both arguments are sent as strings, and dotNet on the envelope selects the encoding
			// a .NET SOAP service expects.
			pi_TopicId = new PropertyInfo();
			pi_TopicId.setName("TopicId");
			pi_TopicId.setValue(TopicId);
			pi_TopicId.setType(String.class);
			request.addProperty(pi_TopicId);
			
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
			// The reply is one string holding a JSON array of questions.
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
			
			if(!isCancelled()) {
			if (isAdded()) {
			
			if (result != null && !result.equals("")) {
			testlist = gson.fromJson(result, TestQuestionData[].class);
			List<TestQuestionData> lstTest = Arrays.asList(testlist);
			// Only the first question of the array is shown.
			TestQuestionData objTest = lstTest.get(0);
			// The server reports a failure through the question text "Server Error".
			if(objTest.getQuestion().equals("Server Error")) {
			tvPQuestion.setText("Server Error. Please Try Again Later!");	
			} else {
			
			URLImageParser p = new URLImageParser(tvPQuestion, getActivity());
			Spanned htmlSpan = Html.fromHtml(objTest.getQuestion(), p, null);
			tvPQuestion.setMovementMethod(LinkMovementMethod.getInstance());
			tvPQuestion.setText(htmlSpan);
			
			// Kept in fields for later: the correct-answer tap reads Description, and the image
			// touch reads Image.
			Description = objTest.getDescription();
			Image = objTest.getImage();
			
			if(Image == null || Image.equals("")) {
				imgPImage.setVisibility(View.GONE);
			} else {
				imgPImage.setVisibility(View.VISIBLE);
				
				// Spaces in the stored path become %20, so "img/a b.png" loads from WebsiteURL +
				// "/img/a%20b.png". AQuery shows R.id.progress while loading, uses its memory and
				// file caches, and targets a width of 300.
				AQuery androidAQuery = new AQuery(getActivity());
				(androidAQuery.id(imgPImage).progress(R.id.progress)).image(WebsiteURL+"/"+Image.replace(" ", "%20"), true, true, 300, 0);
			}
			
			List<TestOptionData> lstTestOption = objTest.getOptions();
			
			if(lstTestOption != null && lstTestOption.size() > 0) {
				lvPOptions.setVisibility(View.VISIBLE);
				for(int i=0;i<lstTestOption.size();i++){
					TestOptionData objTestOption = lstTestOption.get(i);
					lstAnswer.add(objTestOption.getAnswer());
					Map<String, String> m = new HashMap<String, String>();
					m.put("Option", objTestOption.getOption());
					aaOptions.add(m);
				}
				
				// Subclassed only to disable rows whose positions are in pos.
				SimpleAdapter adapter = new SimpleAdapter(getActivity(), aaOptions, R.layout.taketest_view, new String[] { "Option" }, new int[] { R.id.tvOption }) {
					
					// A row already tapped cannot be tapped again.
					@Override
					public boolean isEnabled(int position) {
						return !pos.contains(position);
					}
					
				};
				
				// Options are HTML too and are rendered with URLImageParser; other views keep
				// SimpleAdapter's default binding.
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
				lvPOptions.setAdapter(adapter);
			} else {
				lvPOptions.setVisibility(View.GONE);
			}
			
			// Runs after setAdapter, since it measures the adapter's rows to size the list to all
			// of them.
			ListViewSize.getListViewSize(lvPOptions,getActivity());
			}
			} else {
			tvPQuestion.setText("Something is Wrong.");
			}
			}
			}
		}
	}
	
	/**
	 * Called from the dialog's cancel listener. A cancelled task skips onPostExecute, so Study is
	 * shown from here.
	 */
	public void CancelDialog() {
		task.cancel(true);
		BackToStudy();
	}
	
	// Back goes to the topic picker
	public void BackToStudy() {
		// Empties the back stack and the frame, then adds a new Study screen.
		for(int i=0;i<fm.getBackStackEntryCount();++i)
			fm.popBackStack();
		((FrameLayout) flMain).removeAllViews();
		fm.beginTransaction().add(R.id.frame, new Study()).commit();
	}
	
	public void onResume() {
		super.onResume();
		// The root view has to be focusable and focused to get key events. Back is acted on at
		// ACTION_UP only and then consumed, so it runs once.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new OnKeyListener( ) {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if(keyCode == KeyEvent.KEYCODE_BACK ) {
						if (task != null)
							task.cancel(true);
						BackToStudy();
						return true;
					} else
						return false;
				} else
					return false;     
			}
		} );
	}

}
