/*
 * Checks Login's two routes. With no active network, Login finishes and starts ConnectionCheck,
 * whose Retry finishes that screen and starts Splash. With the server running, Login loads the
 * site's Login page in its WebView. The test fires page-finished events by hand and signs in on
 * the site between them, to show that an unknown name starts nothing and a real sign-in starts
 * LoginService and MainActivity once.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login goes to ConnectionCheck offline, and signs in through the website's page online. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void offlineShowsConnectionCheckWhoseRetryOpensSplash() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadowed ConnectivityManager reports being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(login.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ConnectionCheck.class.getName(), next.getComponent().getClassName());

		ConnectionCheck check = Robolectric.buildActivity(ConnectionCheck.class, next).setup().get();
		AppRun.watch(check);
		AppRun.click("Retry");
		assertTrue(check.isFinishing());
		assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInOnTheSiteOpensMainOnce() throws Exception {
		AppRun.startServer();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.wvLogin);
		String url = AppRun.websiteUrl() + "/Login";
		// The WebView only records the URL it was given, so the test simulates page loads by
		// calling the client's onPageFinished itself.
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		// The form page, and an unknown name: no cookie yet, so the user stays on the page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		AppRun.signInOnSite("Nobody");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// After a failed sign-in nothing has been started, so the user stays on the form.
		assertNull(shadowOf(app).getNextStartedActivity());

		AppRun.signInOnSite("Ben");
		// A second cookie is added for the site next to the one the sign-in left, before the
		// page-finished calls.
		CookieManager.getInstance().setCookie(AppRun.websiteUrl(), "Lang=en");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// onPageFinished runs twice after the sign-in, and the null check below shows the second
		// call does not start MainActivity again.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		assertTrue(login.isFinishing());
		assertEquals(LoginService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The started intent is built into a real MainActivity to show it reaches Home's Random
		// Question entry.
		AppRun.watch(Robolectric.buildActivity(MainActivity.class, main).setup().get());
		AppRun.waitForText("Random Question");
	}
}
