package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Starts the app as its Android host would, with Robolectric standing in for the host: the
 * stand-in server, Splash, sign-in on the site's Login page as the WebView would, then the main
 * page. Prints the text of each screen it passes (README: mvn -B -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server is stopped in finally, so a failed step does not leave it listening on its
		// port for later tests.
		AppRun.startServer();
		try {
			Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
			show("Splash", AppRun.text(splash.getWindow().getDecorView()));

			Intent next = AppRun.nextStarted();
			assertEquals(Login.class.getName(), next.getComponent().getClassName());
			Login login = Robolectric.buildActivity(Login.class, next).setup().get();
			WebView webView = login.wvLogin;
			String page = webView.getUrl();
			// Robolectric's WebView loads nothing, so the page is fetched here directly; the \A
			// delimiter makes next() return the whole stream as one token.
			show("Login (" + page + ")", pageText(new Scanner(new URL(page).openStream(), "UTF-8").useDelimiter("\\A").next()));

			// The user signs in on the site's form; the WebView keeps the cookie the site sets.
			show("Login (signed in)", pageText(AppRun.signInOnSite("Asha")));
			// Robolectric's WebView never finishes a load by itself, so the client's
			// onPageFinished is called here; the next assertion shows this is what makes Login
			// start MainActivity.
			shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

			next = AppRun.nextStarted();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			AppRun.watch(main);
			AppRun.waitForText("Study");
			show("Home", AppRun.text(null));
		} finally {
			StandInServer.stop();
		}
	}

	/**
	 * Script and style blocks go first with their content, or their code would show as text. Then
	 * each tag becomes a line break and blank runs collapse, so "<p>Hi</p><p>Bo</p>" gives
	 * "Hi\nBo".
	 */
	private static String pageText(String html) {
		return html.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]*>", "\n")
				.replaceAll("[ \\t]*\\n\\s*", "\n").trim();
	}

	private static void show(String screen, String text) {
		System.out.println("== " + screen + " ==");
		System.out.println(text.trim());
	}
}
