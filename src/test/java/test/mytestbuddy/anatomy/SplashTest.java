/*
 * Checks where Splash sends the user for each state of the site's cookie: none, a numeric id,
 * another value, or cookies without the id. route builds Splash and returns the next started
 * intent, which is produced after Splash's wait. The last test shows that cookies without the id
 * also send ChallengeRequest and a set of fragments to Login.
 */
package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Splash routes by the sign-in cookie after its wait. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Intent route() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		return AppRun.nextStarted();
	}

	@Test
	public void noCookieOpensLogin() throws Exception {
		assertEquals(Login.class.getName(), route().getComponent().getClassName());
	}

	@Test
	public void numericIdStartsServiceAndMain() throws Exception {
		AppRun.signIn("1");
		// A numeric id starts both MainActivity and LoginService, read from the activity and
		// service queues separately.
		assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void otherValueClearsCookiesAndOpensLogin() throws Exception {
		AppRun.signIn("abc");
		// A non-numeric id counts as not signed in, and the cookies are cleared, so getCookie then
		// returns null.
		assertEquals(Login.class.getName(), route().getComponent().getClassName());
		assertNull(CookieManager.getInstance().getCookie(AppRun.websiteUrl()));
	}

	/** Site cookies without the user id, such as "a=1; b=2". */
	private static void otherCookies() {
		CookieManager.getInstance().setCookie(AppRun.websiteUrl(), "a=1");
		CookieManager.getInstance().setCookie(AppRun.websiteUrl(), "b=2");
	}

	@Test
	public void cookiesWithoutTheIdOpenLoginEverywhere() throws Exception {
		otherCookies();
		assertEquals(Login.class.getName(), route().getComponent().getClassName());
		// Set again before each screen so every check starts from the same cookies.
		otherCookies();
		Robolectric.buildActivity(ChallengeRequest.class, new Intent().putExtra("Message", "Challenge-1-Asha")).setup();
		assertEquals(Login.class.getName(), AppRun.nextStarted().getComponent().getClassName());
		for (Fragment screen : new Fragment[] { new TakeTest(), new TestReport(), new Challenge(), new CommunityForums(),
				new CommunityForumView(), new MyImpQuestions(), new MyImpQuestionView(), new OnlineReportCard(), new Practice() }) {
			otherCookies();
			// Each fragment gets empty arguments rather than none.
			screen.setArguments(new Bundle());
			AppRun.main().getSupportFragmentManager().beginTransaction().add(R.id.frame, screen).commit();
			shadowOf(Looper.getMainLooper()).idle();
			// screen.toString() names the fragment that failed in the assertion message.
			assertEquals(screen.toString(), Login.class.getName(), AppRun.nextStarted().getComponent().getClassName());
		}
	}
}
