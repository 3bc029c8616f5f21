package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: Splash routes by the sign-in cookie after its wait. */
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
		assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void otherValueClearsCookiesAndOpensLogin() throws Exception {
		AppRun.signIn("abc");
		assertEquals(Login.class.getName(), route().getComponent().getClassName());
		assertNull(CookieManager.getInstance().getCookie(AppRun.websiteUrl()));
	}
}
