/*
 * Shows one forum discussion and its comments, loaded from a SOAP web service in two chained
 * background calls. onCreateView first reads the user id from the website cookie; without a
 * numeric id it clears the cookies, finishes the activity and opens Login, otherwise it starts
 * GetDiscussionViewTask when online. That task fills the header and then starts GetCommentsTask,
 * which builds the comment list. The two tasks run one after the other and share the task, dialog,
 * Response and request fields, and a cancelled progress dialog or the Back key cancels the current
 * one and returns to the forum list.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
 * One forum discussion (the "DiscussionId" argument) with its comments. Back reopens
 * CommunityForums on the tab named by the "BackStatus" argument it was given.
 */
public class CommunityForumView extends Fragment {
	
	/**
	 * The frame container; its views are removed whenever this screen hands over to another.
	 */
	View flMain;
	TextView tvTitle, tvDescription, tvName, tvDateTime, tvNoData;
	ImageView imgUserPhoto;
	ListView lvComments;
	/**
	 * Progress dialog of the running task; set to null once it is dismissed.
	 */
	ProgressDialog dialog;
	/** The task that runs now; a cancelled dialog or Back cancels it. */
	AsyncTask<String, String, String> task;
	
	/**
	 * Response holds the raw reply of the last call; each task resets it to null first, so a
	 * failed call returns null.
	 */
	String UserId, Response, DiscussionId, BackStatus;
	/**
	 * Set to 1 only when the cookie gives a numeric user id; the loading below runs only then.
	 */
	int UserCheck = 0;
	
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	/**
	 * SOAP method names; onCreateView builds each action as the namespace followed by the method
	 * name.
	 */
	String METHOD_NAME = "GetDiscussionView";
	String SOAP_ACTION = null;
	String METHOD_NAME_COMMENTS = "GetComments";
	String SOAP_ACTION_COMMENTS = null;
	
	/**
	 * Shared by both tasks, each building a fresh request before its call.
	 */
	private SoapObject request;
	private PropertyInfo pi_DiscussionId;
	
	Gson gson = new Gson();
	DiscussionData[] DiscussionData;
	CommentData[] CommentData;
	/**
	 * Rows for the comment list, one map per comment keyed by the adapter's four column names.
	 */
	ArrayList<Map<String, String>> aaComments = new ArrayList<Map<String, String>>();
	ImageLoader imageLoader;
	
	FragmentManager fm = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.communityforumview, container, false);
		
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SOAP_ACTION_COMMENTS = NAMESPACE + METHOD_NAME_COMMENTS;
		
		fm = getActivity().getSupportFragmentManager();
		
		// The cookie store is synced before the read below, so it sees the latest stored cookies.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		
		// Read the logged-in user id from the site cookie
		if(cm.getCookie(""+WebsiteURL) != null) {
			// For a cookie string "a=1; MTBAnatomyUserId=42; b=2", Start lands just after the
			// equals sign and endIndex on the next semicolon, giving "42"; when the key is the
			// last entry there is no semicolon and the rest of the string is taken.
			String cookies = cm.getCookie(""+WebsiteURL).toString();
			int index = cookies.indexOf("MTBAnatomyUserId=");
			// Without the key, UserId stays null.
			if(index != -1) {
				int Start = index + "MTBAnatomyUserId=".length();
				int endIndex = cookies.indexOf(";", index);
				if(endIndex != -1)
					UserId = cookies.substring(Start, endIndex);
				else
					UserId = cookies.substring(Start);
			}
		}
		
		// Without a numeric user id the session is dropped: cookies are cleared, every back stack
		// entry is popped, the activity finishes and Login starts.
		if(!CheckInterger.isInteger(UserId)) {
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			// popBackStack only queues a pop, so the count stays fixed through the loop and one
			// pop is queued per entry.
			for(int i=0;i<fm.getBackStackEntryCount();++i)
				fm.popBackStack();
			// flMain is only looked up further down, so on a first creation it is still null here
			// and the frame is not cleared.
			if(flMain != null)
				((FrameLayout) flMain).removeAllViews();
			getActivity().finish();
			Intent openStartingPoint = new Intent(getActivity(), Login.class);
			startActivity(openStartingPoint);
		} else {
			UserCheck = 1;
		}
		
		// Without arguments, DiscussionId and BackStatus stay null.
		Bundle bundle = this.getArguments();
		if(bundle != null) {
			DiscussionId = bundle.getString("DiscussionId");
			// The tab (Top, Recent or My) the list was on; handed back on Back.
			BackStatus = bundle.getString("BackStatus");
		}
		
		flMain = rootView.findViewById(R.id.frame);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
		tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);
		tvName = (TextView) rootView.findViewById(R.id.tvName);
		tvDateTime = (TextView) rootView.findViewById(R.id.tvDateTime);
		imgUserPhoto = (ImageView) rootView.findViewById(R.id.imgUserPhoto);
		lvComments = (ListView) rootView.findViewById(R.id.lvComments);
		tvNoData = (TextView) rootView.findViewById(R.id.tvNoData);
		
		// One loader for the screen, so its photo cache serves the header and every comment row.
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		tvNoData.setVisibility(View.GONE);
		
		// Skipped after the redirect to Login, since UserCheck then stays 0.
		if(UserCheck == 1) {
			if(CheckInternet.isConnectingToInternet(getActivity())) {
				// Kept in task so the dialog cancel and Back can stop it.
				task = new GetDiscussionViewTask().execute();
			} else {
				Toast.makeText(getActivity(), "Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
			}
		}
		
		return rootView;
	}
	
	// Shows a profile photo, or the default picture when there is none
	public void ShowPhoto(String Image, ImageView imgImage) {
		// A null or empty name gives the default picture; spaces become %20, so "A B.png" is
		// requested as "A%20B.png".
		if(Image == null || Image.equals(""))
			imageLoader.DisplayImage(WebsiteURL+"/images/profileImg/noImage.png", imgImage);
		else
			imageLoader.DisplayImage(WebsiteURL+"/images/profileImg/"+Image.replace(" ", "%20"), imgImage);
	}
	
	/**
	 * First call: fetches the discussion header, then chains the comments call.
	 */
	public class GetDiscussionViewTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// Cancelable dialog; cancelling it, with the Back key while it shows, calls
			// CancelDialog, which cancels the task and leaves this screen.
			dialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CancelDialog();
				}
			});
			// A touch outside does not cancel, so only Back does.
			dialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Reset so a failed or skipped call returns null rather than an older reply.
			Response = null;
			// A task cancelled before it starts, or a fragment no longer attached, skips the call.
			if(!isCancelled() && isAdded()) {
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				
				pi_DiscussionId = new PropertyInfo();
				pi_DiscussionId.setName("DiscussionId");
				pi_DiscussionId.setValue(DiscussionId);
				pi_DiscussionId.setType(String.class);
				request.addProperty(pi_DiscussionId);
				
				SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Serializes the request in the form .NET web services expect.
				envp.dotNet = true;
				envp.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
				try {
					androidHttpTransport.call(SOAP_ACTION, envp);
					// The reply is one primitive holding JSON text; any transport, fault or cast
					// error is swallowed and leaves Response null.
					SoapPrimitive response = (SoapPrimitive)envp.getResponse();
					Response = response.toString();
				} catch(Exception e) {e.getStackTrace();}
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed even for a cancelled task, before the result checks.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			
			// Views are touched only while the task is not cancelled and the fragment is attached,
			// since getActivity and getResources need the attachment.
			if(!isCancelled() && isAdded()) {
				if(result != null && !result.equals("")) {
					// The reply is a JSON array of DiscussionData; only its first element is
					// shown.
					DiscussionData = gson.fromJson(result, DiscussionData[].class);
					List<DiscussionData> lstDiscussion = Arrays.asList(DiscussionData);
					
					// A first element named "Server Error" marks a failure on the server side and
					// is handled like an empty reply.
					if(lstDiscussion.size() > 0 && !lstDiscussion.get(0).getName().equals("Server Error")) {
						DiscussionData objDiscussion = lstDiscussion.get(0);
						tvTitle.setText(objDiscussion.getTitle());
						tvDescription.setText(objDiscussion.getDescription());
						tvName.setText(objDiscussion.getName());
						tvDateTime.setText(objDiscussion.getCreateDateTime());
						ShowPhoto(objDiscussion.getPortraitName(), imgUserPhoto);
						
						// Chained here, after the header is set, and stored in task so Back or the
						// dialog can cancel it.
						task = new GetCommentsTask().execute();
					} else {
						tvTitle.setText("Something is Wrong.");
						tvTitle.setTextColor(getResources().getColor(R.color.red));
						Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
					}
				} else {
					tvTitle.setText("Something is Wrong.");
					tvTitle.setTextColor(getResources().getColor(R.color.red));
					Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Second call: fetches the comments of the same DiscussionId and fills lvComments, or shows
	 * "No Comments Found." for an empty array.
	 */
	public class GetCommentsTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CancelDialog();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			Response = null;
			if(!isCancelled() && isAdded()) {
				request = new SoapObject(NAMESPACE, METHOD_NAME_COMMENTS);
				
				pi_DiscussionId = new PropertyInfo();
				pi_DiscussionId.setName("DiscussionId");
				pi_DiscussionId.setValue(DiscussionId);
				pi_DiscussionId.setType(String.class);
				request.addProperty(pi_DiscussionId);
				
				SoapSerializationEnvelope envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envp.dotNet = true;
				envp.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebServiceURL);
				try {
					androidHttpTransport.call(SOAP_ACTION_COMMENTS, envp);
					SoapPrimitive response = (SoapPrimitive)envp.getResponse();
					Response = response.toString();
				} catch(Exception e) {e.getStackTrace();}
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			
			if(!isCancelled() && isAdded()) {
				if(result != null && !result.equals("")) {
					CommentData = gson.fromJson(result, CommentData[].class);
					List<CommentData> lstComment = Arrays.asList(CommentData);
					
					// Cleared before refilling so a reload does not append duplicate rows.
					aaComments.clear();
					
					if(lstComment.size() > 0) {
						lvComments.setVisibility(View.VISIBLE);
						tvNoData.setVisibility(View.GONE);
						for(int i=0;i<lstComment.size();i++) {
							CommentData objComment = lstComment.get(i);
							Map<String, String> m = new HashMap<String, String>();
							m.put("Discussion", objComment.getDiscussion());
							m.put("Name", objComment.getName());
							m.put("DateTime", objComment.getDateTime());
							// A null photo name becomes empty, so the binder's data.toString()
							// does not meet null and ShowPhoto picks the default picture.
							m.put("Image", objComment.getImage() == null ? "" : objComment.getImage());
							aaComments.add(m);
						}
						
						SimpleAdapter adapter = new SimpleAdapter(getActivity(), aaComments, R.layout.comment_row,
								new String[] { "Discussion", "Name", "DateTime", "Image" }, new int[] { R.id.tvComment, R.id.tvName, R.id.tvDateTime, R.id.imgUserPhoto });
						
						// The photo column is bound by hand through ShowPhoto; returning false for
						// the other columns lets SimpleAdapter set their text.
						adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
							public boolean setViewValue(View view, Object data, String textRepresentation) {
								if(view.getId() == R.id.imgUserPhoto) {
									ShowPhoto(data.toString(), (ImageView) view);
									return true;
								}
								return false;
							}
						});
						lvComments.setAdapter(adapter);
						ListViewSize.getListViewSize(lvComments, getActivity());
					} else {
						lvComments.setVisibility(View.GONE);
						tvNoData.setVisibility(View.VISIBLE);
						tvNoData.setText("No Comments Found.");
					}
				} else {
					Toast.makeText(getActivity(), "Something is Wrong.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Runs when the progress dialog is cancelled; task then holds the task that showed that
	 * dialog.
	 */
	public void CancelDialog() {
		task.cancel(true);
		BackToForums();
	}
	
	// Back reopens the forum on the tab it came from
	public void BackToForums() {
		for(int i=0;i<fm.getBackStackEntryCount();++i)
			fm.popBackStack();
		((FrameLayout) flMain).removeAllViews();
		// BackStatus is passed on as it came, and is null when this screen had no arguments.
		CommunityForums CommunityForums = new CommunityForums();
		Bundle bundle = new Bundle();
		bundle.putString("BackStatus", BackStatus);
		CommunityForums.setArguments(bundle);
		fm.beginTransaction().add(R.id.frame, CommunityForums).commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The root view must hold focus to receive key events, so it is made focusable and asks
		// for focus on each resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release acts, so one press leaves once; returning true keeps the
				// activity from handling Back as well.
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					// task is null when nothing was started, as when the screen opened offline.
					if (task != null)
						task.cancel(true);
					BackToForums();
					return true;
				}
				return false;
			}
		});
	}
}
