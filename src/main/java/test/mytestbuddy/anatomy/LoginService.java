package test.mytestbuddy.anatomy;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Runs while the user is signed in: calls CheckChallenge every 30 seconds (which also marks the
 * user online) and opens ChallengeRequest when another user challenges this one.
 */
public class LoginService extends Service {

	String UserId;
	String Type = null;
	String WebsiteURL = null;
	String WebServiceURL = null;
	String NAMESPACE = null;
	String METHOD_NAME = "CheckChallenge";
	String SOAP_ACTION = null;

	/**
	 * In milliseconds: 30000 is 30 seconds.
	 */
	static final long CHECK_INTERVAL = 30000;

	ShowMessage[] Message;
	Gson gson = new Gson();
	private SoapObject request;
	private PropertyInfo pi_UserId;
	private PropertyInfo pi_Type;

	/**
	 * Made when the service is built, on the main thread, so every check runs there, and
	 * CheckChallengeTask is started from there.
	 */
	Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Type = getResources().getString(R.string.app_type);
		WebsiteURL = getResources().getString(R.string.website_url);
		WebServiceURL = getResources().getString(R.string.webservice_url);
		NAMESPACE = getResources().getString(R.string.namespace);
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		// A second start (Splash and Login both start the service) restarts the loop instead
		// of running two; the first check runs right away.
		handler.removeCallbacks(checkChallenge);
		handler.post(checkChallenge);
		// START_STICKY: if the system kills the service it starts it again and calls this with a
		// null intent, which is never read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops the pending check so the loop ends with the service.
		handler.removeCallbacks(checkChallenge);
		super.onDestroy();
	}

	/**
	 * One check: reads the signed-in id from the cookie; with a numeric id it calls the web
	 * service off the UI thread and comes back in 30 seconds, without one the service stops.
	 */
	Runnable checkChallenge = new Runnable() {
		@Override
		public void run() {
			// Cleared each time, so a signed-out cookie ends the loop instead of reusing the last
			// id.
			UserId = null;
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			CookieSyncManager.getInstance().sync();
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
			if (CheckInterger.isInteger(UserId)) {
				new CheckChallengeTask().execute(UserId);
				// Queued whether or not this call succeeds; the loop goes on until the cookie no
				// longer holds a numeric id.
				handler.postDelayed(this, CHECK_INTERVAL);
			} else {
				// Signed out: Login starts the service again after the next sign-in.
				stopSelf();
			}
		}
	};

	/**
	 * Sends UserId and Type to CheckChallenge; a "Challenge" reply opens ChallengeRequest with
	 * the reply's CheckQuestion ("Challenge-<ChallengeId>-<text>") as its "Message" extra.
	 */
	private class CheckChallengeTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String Response = null;
			SoapSerializationEnvelope envp;
			/****************************************
			 * Set Property info for SOAP Object
			 ****************************************/

			request = new SoapObject(NAMESPACE, METHOD_NAME);

			pi_UserId = new PropertyInfo();
			pi_UserId.setName("UserId");
			pi_UserId.setValue(params[0]);
			pi_UserId.setType(String.class);
			request.addProperty(pi_UserId);

			pi_Type = new PropertyInfo();
			pi_Type.setName("Type");
			pi_Type.setValue(Type);
			pi_Type.setType(String.class);
			request.addProperty(pi_Type);

			/****************************************
			 * CALL WEB SERVICE
			 ****************************************/
			envp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Formats the request for a .NET web service.
			envp.dotNet = true;
			envp.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					WebServiceURL);
			try {
				androidHttpTransport.call(SOAP_ACTION, envp);
				// The reply is one string of JSON; any other shape fails the cast, is caught, and
				// leaves Response null.
				SoapPrimitive response = (SoapPrimitive) envp.getResponse();
				Response = response.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return Response;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed call or an unreadable reply just waits for the next check.
			try {
				if (result != null) {
					// The reply is a JSON array and only its first element is read; an empty array
					// throws into the catch below.
					Message = gson.fromJson(result, ShowMessage[].class);
					List<ShowMessage> lList = Arrays.asList(Message);
					ShowMessage objMessage = lList.get(0);

					if (objMessage.getMessage().equals("Challenge")) {
						Intent openChallengeRequest = new Intent(
								getBaseContext(), ChallengeRequest.class);
						openChallengeRequest
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						openChallengeRequest.putExtra("Message",
								objMessage.getCheckQuestion());
						startActivity(openChallengeRequest);
					}
				}
			} catch (Exception ex) {
				Log.e("Error in CheckChallenge-> ", String.valueOf(ex.getMessage()));
			}
		}
	}
}
