package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sign-in through the website's Login page; once the site has set a numeric MTBAnatomyUserId
 * cookie, starts LoginService and the main page.
 */
public class Login extends Activity {

	String WebsiteURL = null;
	String UserId;
	WebView wvLogin;
	CookieManager cm;
	// onPageFinished can fire more than once; the main page is opened only once.
	boolean LoggedIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Offline: the connection screen, whose Retry goes back to Splash.
		if (!CheckInternet.isConnectingToInternet(this)) {
			Intent openConnectionCheck = new Intent(Login.this,
					ConnectionCheck.class);
			startActivity(openConnectionCheck);
			finish();
			return;
		}

		setContentView(R.layout.login);

		WebsiteURL = getResources().getString(R.string.website_url);

		// createInstance must run before CookieSyncManager.getInstance, which the page callback
		// below also calls.
		CookieSyncManager.createInstance(this);
		cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();

		wvLogin = (WebView) findViewById(R.id.wvLogin);
		wvLogin.getSettings().setJavaScriptEnabled(true);
		wvLogin.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				CookieSyncManager.getInstance().sync();
				// Cleared on every page, so only an id in the current cookies counts.
				UserId = null;
				if (cm.getCookie("" + WebsiteURL) != null) {
					String cookies = cm.getCookie("" + WebsiteURL).toString();
					// The user id is the text after this name, up to the next ";" or the end
					// of the string.
					int cookieId = cookies.indexOf("MTBAnatomyUserId=");
					if (cookieId != -1) {
						int Start = cookieId + "MTBAnatomyUserId=".length();
						// The search starts at the name, so the ";" found ends this cookie: "a=1;
						// MTBAnatomyUserId=42; b=2" gives "42".
						int End = cookies.indexOf(";", cookieId);
						if (End != -1) {
							UserId = cookies.substring(Start, End);
						} else {
							UserId = cookies.substring(Start);
						}
					}
				}
				// Signed in: start the challenge checks and open the main page.
				if (!LoggedIn && CheckInterger.isInteger(UserId)) {
					LoggedIn = true;
					startService(new Intent(getBaseContext(),
							LoginService.class));
					Intent openStartingPoint = new Intent(Login.this,
							MainActivity.class);
					startActivity(openStartingPoint);
					// Finished so Back does not return to the sign-in page.
					finish();
				}
			}
		});
		wvLogin.loadUrl(WebsiteURL + "/Login");
	}
}
