package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		AppRun.startServer();
		try {
			Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
			show("Splash", AppRun.text(splash.getWindow().getDecorView()));

			Intent next = nextStarted();
			assertEquals(Login.class.getName(), next.getComponent().getClassName());
			Login login = Robolectric.buildActivity(Login.class, next).setup().get();
			WebView webView = login.wvLogin;
			String page = webView.getUrl();
			show("Login (" + page + ")", pageText(get(page)));

			// The user signs in on the site's form; the WebView keeps the cookie the site sets.
			HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
			post.setDoOutput(true);
			post.setInstanceFollowRedirects(false);
			OutputStream out = post.getOutputStream();
			out.write("UserName=Asha".getBytes("UTF-8"));
			out.close();
			String answer = read(post.getInputStream());
			CookieManager.getInstance().setCookie(AppRun.websiteUrl(),
					post.getHeaderField("Set-Cookie"));
			show("Login (signed in)", pageText(answer));
			shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

			next = nextStarted();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			AppRun.watch(main);
			AppRun.waitForText("Study");
			show("Home", AppRun.text(null));
		} finally {
			StandInServer.stop();
		}
	}

	private static Intent nextStarted() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] started = new Intent[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	private static String get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static String read(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	private static String pageText(String html) {
		return html.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]*>", "\n")
				.replaceAll("[ \\t]*\\n\\s*", "\n").trim();
	}

	private static void show(String screen, String text) {
		System.out.println("== " + screen + " ==");
		System.out.println(text.trim());
	}
}
