/*
 * Lets the signed-in user answer a challenge, named in the launching intent's Message extra, by
 * accepting or declining it. On creation it reads the user id from the site cookie and sends the
 * user to login when the id is not numeric. It then takes the challenge id from the message and
 * wires both buttons to a background SOAP call. That call sends the competitor id, challenge id,
 * app type and chosen status. The Status field must be set before the task starts, because the
 * task reads it while building the request.
 */
package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChallengeRequest extends Activity {

	TextView tvTitle, tvValidation;
	Button btnAccept, btnDecline;
	String UserId;	
	String Type = null;
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "ChallengeRequest";
	String SOAP_ACTION = null;
	String Data;
	String ChallengeId, CompetitorId;
	/**
	 * The button handlers set Status to Accept or Decline; the background task writes Response.
	 */
	String Status, Response;
	
	ShowMessage[] Message;
	Gson gson = new Gson();
	
	private SoapObject request;
	private PropertyInfo pi_ChallengeId;
	private PropertyInfo pi_CompetitorId;
	private PropertyInfo pi_Type;
	private PropertyInfo pi_Status;

	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.challenge_request);	
				
		Type = getResources().getString(R.string.app_type);
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);		
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		// Takes the value after MTBAnatomyUserId= up to the next ';', or to the end of the string
		// when no ';' follows.
		if (cm.getCookie("" + WebsiteURL) != null) {
			String cookies = cm.getCookie("" + WebsiteURL).toString();
			final String key = "MTBAnatomyUserId=";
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
		if (!CheckInterger.isInteger(UserId)) {
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			finish();
			Intent openStartingPoint = new Intent(getApplicationContext(),
					Login.class);
			startActivity(openStartingPoint);
		}
		
		// The user answering the request is sent as the competitor.
		CompetitorId = UserId;
		Data = getIntent().getExtras().getString("Message");
		// The message must contain a '-', with the challenge id as its second piece; for example,
		// "A-17-B" gives ChallengeId "17".
		String[] CLData = Data.split("-");
		ChallengeId = CLData[1];
		
		tvValidation = (TextView) findViewById(R.id.tvValidation);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnDecline = (Button) findViewById(R.id.btnDecline);
		
		tvTitle.setText(Data);				
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Status = "Accept";
				new RequestTask().execute();
			}
		});
		
		btnDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Decline starts the request and then finishes the screen without waiting for the
				// reply.
				Status = "Decline";
				new RequestTask().execute();
				finish();
			}
		});
		
	}
	
	/**
	 * The request's dialog goes with the screen, which Decline finishes while the request runs.
	 */
	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}
	
	private class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog
					.show(ChallengeRequest.this, "", "Please wait...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			SoapSerializationEnvelope envp;
			// Reset on each run so a failed call returns null rather than an earlier reply.
			Response = null;
			/****************************************
			 * Set Property info for SOAP Object
			 ****************************************/

			request = new SoapObject(NAMESPACE, METHOD_NAME);

			// Four string properties are added in the order CompetitorId, ChallengeId, Type,
			// Status, with values read from the activity's fields when the task runs.
			pi_CompetitorId = new PropertyInfo();
			pi_CompetitorId.setName("CompetitorId");
			pi_CompetitorId.setValue(CompetitorId);
			pi_CompetitorId.setType(String.class);
			request.addProperty(pi_CompetitorId);
			
			pi_ChallengeId = new PropertyInfo();
			pi_ChallengeId.setName("ChallengeId");
			pi_ChallengeId.setValue(ChallengeId);
			pi_ChallengeId.setType(String.class);
			request.addProperty(pi_ChallengeId);
			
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
			
			/****************************************
			 * CALL WEB SERVICE
			 ****************************************/
			envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 encode the request in the form a .NET SOAP service expects.
			envp.dotNet = true;
			envp.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					WebServiceURL);
			// Any transport, fault or cast failure is only logged, leaving Response null for
			// onPostExecute.
			try {
				androidHttpTransport.call(SOAP_ACTION, envp);
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				Response = response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return Response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// A reply that is not a JSON array of ShowMessage, or is an empty array, lands in the
			// catch and shows the generic error.
			try {
			if (result != null) {
				Message = gson.fromJson(result, ShowMessage[].class);
				List<ShowMessage> lList = Arrays.asList(Message);
				ShowMessage objMessage = lList.get(0);								

				objMessage.getMessage().equals("Server Error");
			} else {
				tvValidation.setVisibility(View.VISIBLE);				
				tvValidation.setText("Something is Wrong.");
			}
			} catch (Exception ex) {
				tvValidation.setText("Something is Wrong.");
				Log.e("Error in Quizsite Tests-> ", String.valueOf(ex.getMessage()));
			}
		}
	}
}
