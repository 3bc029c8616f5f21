/*
 * Shows the opponent matched for a challenge. On creation it reads the signed-in user's id from a
 * site cookie. A background task then sends that id with the app type to a SOAP service and, when
 * the reply names an opponent, downloads their photo. The task leaves its results in fragment
 * fields (Response, objMessage, UserData, user_photo), which onPostExecute reads on the UI thread
 * to show a status line or the name and photo. On resume the back key is taken over to clear the
 * back stack and return to the home fragment.
 */
package test.mytestbuddy.anatomy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Challenge extends Fragment {
	
	/**
	 * Numeric user id parsed from the cookie; stays null when the cookie or its key is absent.
	 */
	String UserId;
	String Type = null;
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "ChallengeUser";
	String SOAP_ACTION = null;
	String Data, Response;
	
	TextView tvValidation, tvName;
	ImageView imgUser;
	
	String[] UserData;
	ShowMessage[] Message;
	Gson gson = new Gson();
	private SoapObject request;
	private PropertyInfo pi_Data;
	URL newurl = null;
	Bitmap user_photo = null;
	ShowMessage objMessage;
	FragmentManager fm = null;
	ProgressDialog dialogCH;

	public Challenge() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.challange, container, false);
		
		Type = getResources().getString(R.string.app_type);
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);		
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
				
		fm = getActivity().getSupportFragmentManager();
		
		// CookieSyncManager.getInstance() needs createInstance to have run first, so the order of
		// these calls matters.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		if (cm.getCookie("" + WebsiteURL) != null) {
			String cookies = cm.getCookie("" + WebsiteURL).toString();
			final String key = "MTBAnatomyUserId=";
			// Example: for cookies "a=1; MTBAnatomyUserId=42; b=2", Start points just past the '='
			// and the first ';' after the key ends the value, so UserId becomes "42". When the key
			// is the last cookie there is no ';', and the rest of the string is taken.
			final int index = cookies.indexOf(key);
			if (index != -1) {
				final int Start = index + key.length();
				final int EndIndex = cookies.indexOf(";", index);
				if (EndIndex != -1) {
					UserId = cookies.substring(Start, EndIndex);
				} else {
					UserId = cookies.substring(Start);
				}
			}
		}
		// A missing or non-numeric id fails here, null included since Integer.parseInt rejects it;
		// it clears all cookies and opens the login screen.
		if (!CheckInterger.isInteger(UserId)) {
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			getActivity().finish();
			Intent openStartingPoint = new Intent(getActivity(),
					Login.class);
			startActivity(openStartingPoint);
		}
		
		tvValidation = (TextView) rootView.findViewById(R.id.tvValidation);
		tvName = (TextView) rootView.findViewById(R.id.tvName);
		imgUser = (ImageView) rootView.findViewById(R.id.imgUser);

		// The service's single input joins id and app type with an underscore; for example, id 42
		// and type t give "42_t".
		Data = UserId + "_" + Type;	
		new ChallengeRequestTask().execute();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					// One pop is requested per current back stack entry. Then a fresh Home
					// fragment, carrying the argument Back=Home, is added to the frame container,
					// and returning true consumes the key.
					for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
						fm.popBackStack();
					}
					Home home = new Home();
					Bundle mBundle = new Bundle();
					mBundle.putString("Back", "Home");
					home.setArguments(mBundle);
					fm.beginTransaction().add(R.id.frame, home)
							.commit();
					return true;
				}
				return false;
			}
		});
	}
	
	private class ChallengeRequestTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the call and kept in a field so onPostExecute can
			// dismiss it.
			dialogCH = ProgressDialog.show(getActivity(), "", "Please wait...",
					true);
		}

		@Override
		protected String doInBackground(String... params) {
			SoapSerializationEnvelope envp;
			/****************************************
			 * Set Property info for SOAP Object
			 ****************************************/

			request = new SoapObject(NAMESPACE, METHOD_NAME);

			pi_Data = new PropertyInfo();
			pi_Data.setName("Data");
			pi_Data.setValue(Data);
			pi_Data.setType(String.class);
			request.addProperty(pi_Data);						

			/****************************************
			 * CALL WEB SERVICE
			 ****************************************/
			envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 encode the request in the form a .NET SOAP service expects.
			envp.dotNet = true;
			envp.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					WebServiceURL);
			try {
				// Any failure here, including a reply that is not a SoapPrimitive, is only logged
				// and leaves Response as it was.
				androidHttpTransport.call(SOAP_ACTION, envp);
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				Response = response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			/****************************************
			 * Call Gson
			 ****************************************/
			if (Response != null) {
				// The reply is a JSON array of ShowMessage objects, of which only the first is
				// used.
				Message = gson.fromJson(Response, ShowMessage[].class);
				List<ShowMessage> lList = Arrays.asList(Message);
				objMessage = lList.get(0);
				// A message holding "___" carries name and photo file as "name___file", the file
				// empty for a user without a photo; spaces in the file name are escaped as %20 for
				// the URL.
				if (objMessage.getMessage().contains("___")) {
					// The limit of -1 keeps a trailing empty piece, so "X___" gives [X, ""] and
					// UserData[1] exists. "X___my pic.jpg" gives a URL ending
					// /images/profileImg/my%20pic.jpg.
					UserData = objMessage.getMessage().split("___", -1);
					try {
						newurl = new URL(WebsiteURL + "/images/profileImg/"
								+ UserData[1].replace(" ", "%20"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					try {
						// The photo is fetched and decoded here, off the UI thread; an IOException
						// is only logged.
						InputStream photo = newurl.openConnection().getInputStream();
						user_photo = BitmapFactory.decodeStream(photo);
						photo.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}			
			return Response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialogCH != null && dialogCH.isShowing()) {
				dialogCH.dismiss();
				dialogCH = null;
			}
			// The three fixed messages map to status text; any other reply that carried the ___
			// separator shows the opponent's name and photo.
			if (result != null) {
				if (objMessage.getMessage().equals("Server Error")) {
					tvValidation.setVisibility(View.VISIBLE);
					imgUser.setVisibility(View.GONE);
					tvName.setVisibility(View.GONE);
					tvValidation.setText("Something is Wrong.");
				} else if (objMessage.getMessage().equals("No User Found")) {
					tvValidation.setVisibility(View.VISIBLE);
					imgUser.setVisibility(View.GONE);
					tvName.setVisibility(View.GONE);
					tvValidation.setText("No Users are online right now.");
				}  else if (objMessage.getMessage().equals("Success")) {
					tvValidation.setVisibility(View.VISIBLE);
					imgUser.setVisibility(View.GONE);
					tvName.setVisibility(View.GONE);
					tvValidation.setText("Waiting for opponent.");
				} else if (UserData != null) {
					tvValidation.setVisibility(View.GONE);
					imgUser.setVisibility(View.VISIBLE);
					tvName.setVisibility(View.VISIBLE);
					Log.e("photo", UserData[1]);
					tvName.setText(UserData[0]);
					imgUser.setImageBitmap(user_photo);					
				} else {
					// A reply that is none of the above and names no opponent.
					tvValidation.setVisibility(View.VISIBLE);
					imgUser.setVisibility(View.GONE);
					tvName.setVisibility(View.GONE);
					tvValidation.setText("Something is Wrong.");
				}
			} else {
				tvValidation.setVisibility(View.VISIBLE);
				imgUser.setVisibility(View.GONE);
				tvName.setVisibility(View.GONE);
				tvValidation.setText("Something is Wrong.");
			}

		}

	}
}
