package test.mytestbuddy.anatomy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.ksoap2.SoapEnvelope;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

/**
 * Test helper: runs the app the way a user drives it under Robolectric (sign-in cookie, the
 * stand-in server, waiting for background work, reading the screen).
 */
public class AppRun {

	public static String websiteUrl() {
		return RuntimeEnvironment.getApplication().getString(R.string.website_url);
	}

	private static HttpServer replier;

	/** Starts the stand-in server on the port of website_url, with its seeded state. */
	public static void startServer() {
		if (replier != null) {
			replier.stop(0);
			replier = null;
		}
		StandInServer.start(URI.create(websiteUrl()).getPort());
		// reset restores the seeded data, so one test does not see another's changes.
		StandInServer.reset();
	}

	private static byte[] reply;

	/** Stops the stand-in; until startServer(), every web service call gets this JSON as its result. */
	public static void replyWith(String json) throws IOException {
		// Frees the port for the fixed-reply server.
		StandInServer.stop();
		// The JSON is escaped so it stays plain text inside Result.
		reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<Reply><Result>" + SoapEnvelope.escape(json) + "</Result></Reply></soap:Body></soap:Envelope>").getBytes("UTF-8");
		// The server is created once. Later calls only swap reply, which the handler reads on each
		// request.
		if (replier == null) {
			replier = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(websiteUrl()).getPort()), 0);
			replier.createContext("/WebService.asmx", exchange -> {
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			replier.start();
		}
	}

	/** Background work of the tasks started from now on waits in the returned list. */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Robolectric hands each task's background work to this list instead of running it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held background work off the main thread, in order; later tasks run at once again. */
	public static void runHeld(List<Runnable> held) throws InterruptedException {
		// The override is cleared first, so tasks started while held work runs are not held as
		// well.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable work : held) {
			// Each piece runs on its own thread and is joined before the next, keeping the order.
			// Results are posted to the main looper, so the caller still has to idle it.
			Thread thread = new Thread(work);
			thread.start();
			thread.join();
		}
	}

	public static void signIn(String userId) {
		CookieManager.getInstance().setCookie(websiteUrl(), "MTBAnatomyUserId=" + userId);
	}

	/** Lets the main looper and background tasks run until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// This is a wall-clock limit, since background threads run in real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the work posted to the main thread, such as onPostExecute.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen shows: " + text(null));
			}
			// Gives background threads time between checks.
			Thread.sleep(20);
		}
	}

	/** Waits until the screen shows the text. */
	public static void waitForText(final String expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(null).contains(expected);
			}
		});
	}

	/** Starts MainActivity (Home) and returns it. */
	public static MainActivity main() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work that setup posted, so the first screen is filled.
		shadowOf(Looper.getMainLooper()).idle();
		watch(activity);
		return activity;
	}

	/** Visible text of a view tree; null: the screen shown last. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view == null ? screen() : view, sb);
		return sb.toString();
	}

	static Activity current;

	/** Reads and drives the screen of this activity from now on. */
	public static void watch(Activity activity) {
		current = activity;
	}

	/** The view shown last: for a fragment host, the fragment added last to its frame. */
	public static View screen() {
		View frame = current.findViewById(R.id.frame);
		if (current instanceof FragmentActivity && ((ViewGroup) frame).getChildCount() > 0) {
			ViewGroup group = (ViewGroup) frame;
			// The last child is the fragment added last.
			return group.getChildAt(group.getChildCount() - 1);
		}
		return current.getWindow().getDecorView();
	}

	private static void collect(View view, StringBuilder sb) {
		// Hidden or gone subtrees add nothing.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// One line per non-empty TextView, in tree order; tests match across these newlines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	/**
	 * Clicks the visible view whose text is the label on the screen shown last (or the clickable
	 * layout around it).
	 */
	public static void click(String label) {
		View v = find(screen(), label);
		if (v == null) {
			throw new AssertionError("no \"" + label + "\" on screen: " + text(null));
		}
		// Goes up to the nearest clickable ancestor; with none, the top view is clicked.
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the list row that shows the label, once it is on screen. */
	public static void tapRow(final String label) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(screen(), label) != null;
			}
		});
		View row = find(screen(), label);
		// The label must sit inside a ListView row.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// The position is passed as the item id too.
		list.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The back key, sent to the screen shown last as the fragments listen for it. */
	public static void back() {
		screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the last progress dialog is gone. */
	public static void settle() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The check holds when no dialog was ever shown, or when the latest one is closed.
				return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/** Waits for the next activity the app starts. */
	public static Intent nextStarted() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the intent off the queue, so it is seen only once.
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/**
	 * Signs in on the site's Login form as its page would, keeps the cookie the site sets in
	 * CookieManager, and returns the page the site answers.
	 */
	public static String signInOnSite(String userName) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(websiteUrl() + "/Login").openConnection();
		// Sending a body makes the request a POST.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("UserName=" + userName).getBytes("UTF-8"));
		out.close();
		String cookie = connection.getHeaderField("Set-Cookie");
		if (cookie != null) {
			CookieManager.getInstance().setCookie(websiteUrl(), cookie);
		}
		// The "\A" delimiter reads the whole body as one token; an empty body gives "".
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	static View find(View view, String label) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		View found = null;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched last to first, so the one drawn on top wins. A view's own text
			// is checked only when no child matches.
			for (int i = group.getChildCount() - 1; i >= 0 && found == null; i--) {
				found = find(group.getChildAt(i), label);
			}
		}
		if (found == null && view instanceof TextView
				&& label.equals(((TextView) view).getText().toString())) {
			found = view;
		}
		return found;
	}

}
