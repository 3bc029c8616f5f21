package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Splash screen that routes to login or the main page based on a stored user id cookie.
 */
public class Splash extends Activity {

	String WebsiteURL = null;
	CookieManager cm;
	String cookies, UserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		// Set Background Color Of Window
		this.getWindow().getDecorView()
				.setBackgroundColor(Color.parseColor("#ffffff"));

		WebsiteURL = this.getResources().getString(R.string.website_url);

		CookieSyncManager.createInstance(this);

		cm = CookieManager.getInstance();

		// using below method to allow cookies to be accepted by default.	
		cm.setAcceptCookie(true);
		// using below instance to make sure cookie sync is done.
		CookieSyncManager.getInstance().sync();
		int Start = 0, cookieId = 0;
		if (cm.getCookie("" + WebsiteURL) != null) {
			cookies = cm.getCookie("" + WebsiteURL).toString();
			// The user id is the text after this name, up to the next ";" or the end of the
			// string; without the name UserId stays null.
			cookieId = cookies.indexOf("MTBAnatomyUserId=");
			if (cookieId != -1) {
				Start = cookieId + "MTBAnatomyUserId=".length();

				int End = cookies.indexOf(";", cookieId);
				if (End != -1) {
					UserId = cookies.substring(Start, End);
				} else {
					UserId = cookies.substring(Start);
				}
			}
		}

		Thread timer = new Thread() {
			@Override
			public void run() {
				try {
					// Keeps the splash visible for 5 seconds before routing.
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// If User is not logged in
					// App will direct open login screen

					if (cookies == null) {
						Intent openStartingPoint = new Intent(Splash.this,
								Login.class);
						startActivity(openStartingPoint);
					} else {
						// If user logged in
						// App will direct open main page
						if (CheckInterger.isInteger(UserId)) {
							startService(new Intent(getBaseContext(),
									LoginService.class));

							Intent openStartingPoint = new Intent(Splash.this,
									MainActivity.class);
							startActivity(openStartingPoint);
						} else {
							// A non-numeric user id clears all cookies and sends the user back to
							// login.
							cm.removeAllCookie();
							CookieSyncManager.getInstance().sync();
							finish();
							Intent openStartingPoint = new Intent(Splash.this,
									Login.class);
							startActivity(openStartingPoint);
						}
					}
				}
			}
		};
		timer.start();
	}

	/**
	 * Finishing on pause keeps the splash out of the back stack.
	 */
	protected void onPause() {
		super.onPause();
		finish();
	}
}
