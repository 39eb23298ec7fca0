/*
 * Checks the app's start against the backend replacement, which is reset to its seed before each
 * test. The launcher, Dispatcher, finishes itself and opens Splash; with a network, Splash asks
 * the server for app/data and then goes on to Login, or to Home when a session is stored. Without
 * Wi-Fi, Splash toasts and closes without calling the server, and a manifest without meta-data
 * still starts. An outside Intent that names a screen in its _activity extra is forwarded for
 * DevelopmentActivity but not for DBAdmin. The tests build screens with Screens.start, follow them
 * with Screens.next, and read the server's recorded headers to tell which calls reached it.
 */
package com.sellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.data.DBAdmin;
import com.sellaren.home.HomeActivity;
import com.sellaren.web.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;

import server.Backend;

/** J0: the launcher opens Splash, which loads the app texts and goes on to Login or Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Fresh for each test; keys such as app/data in its headers map show which requests arrived.
	 */
	private Backend backend;

	@Before
	public void setUp() {
		// Screens.server first lets the previous test's background calls end, so a late call can't
		// answer 401 and log this test out.
		backend = Screens.server();
	}

	/** Launches Dispatcher and gives the screen it opens (Splash). */
	private static Activity launch() throws Exception {
		// Dispatcher hands off during setup and must already be finishing when start returns.
		Activity dispatcher = Screens.start(Dispatcher.class, null);
		assertTrue(dispatcher.isFinishing());
		// Waits up to 30 s of real time for the Intent Dispatcher sent and builds Splash from it.
		Activity splash = Screens.next(dispatcher, 30000);
		assertTrue(splash instanceof SplashActivity);
		return splash;
	}

	@Test
	public void loggedOutStartGoesThroughSplashToLogin() throws Exception {
		Screens.network(true);
		Activity splash = launch();
		Activity login = Screens.next(splash, 30000);
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.edit_email).isShown());
		assertTrue(login.findViewById(R.id.edit_password).isShown());
		String text = Screens.text(login);
		for (String label : new String[] { "Sign in", "Forgot your password?", "Log in with Facebook", "Sign up" })
			assertTrue(label + " in\n" + text, text.contains(label));
		// Splash's finishing is checked only after 1.5 s of pumping, so a finish that Splash posts
		// with a delay is counted.
		Screens.pump(1500);
		assertTrue(splash.isFinishing());
		// Splash asked the server for app/data and stored about, terms and help.
		assertTrue(backend.headers.containsKey("app/data"));
		// Services reads the stored texts through Login's context: the seeded titles and five help
		// entries show that the app/data answer was kept.
		assertEquals("About", Services.getAbout(login).get("title"));
		assertEquals("Terms and Conditions", Services.getTerms(login).get("title"));
		assertEquals(5, Services.getHelp(login).size());
		assertEquals("Walls", Services.getHelp(login).get(0).get("title"));
	}

	@Test
	public void withoutNetworkSplashToastsAndClosesItself() throws Exception {
		// With Wi-Fi disconnected, the toast is expected at once, during the idle that start runs.
		Screens.network(false);
		Activity splash = launch();
		assertEquals("network connection is not available", ShadowToast.getTextOfLatestToast().toLowerCase());
		// 3.5 s of looper time lets Splash close itself; it must start no screen and never reach
		// app/data.
		Screens.pump(3500);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(backend.headers.containsKey("app/data"));
	}

	@Test
	public void storedSessionStartGoesThroughSplashToHome() throws Exception {
		// A last_login of today means this sign-in is not the day's first.
		backend.user("marko@example.com").put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
		assertTrue(Screens.signIn("marko@example.com", "marko123") instanceof HomeActivity);
		// Clearing after sign-in leaves only the second start's requests: app/data must arrive and
		// me/login must not, so the stored session is reused.
		backend.headers.clear();
		Activity home = Screens.next(launch(), 30000);
		assertTrue(home instanceof HomeActivity);
		assertTrue(backend.headers.containsKey("app/data"));
		assertFalse(backend.headers.containsKey("me/login"));
	}

	@Test
	public void aManifestWithoutMetaDataStartsAsWell() throws Exception {
		Screens.network(true);
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// Drops the application's meta-data from the package info Robolectric serves, so the app's
		// read of it meets null.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app).applicationInfo.metaData = null;
		assertTrue(Screens.next(launch(), 30000) instanceof LoginActivity);
	}

	@Test
	public void anOutsideIntentOpensOnlyAScreenThatIsExported() throws Exception {
		// With DBAdmin named, Dispatcher finishes without starting anything.
		Activity database = Screens.start(Dispatcher.class, new Intent().putExtra("_activity", DBAdmin.class.getName()));
		assertTrue(database.isFinishing());
		assertNull(shadowOf(database).getNextStartedActivity());
		// With DevelopmentActivity named, Dispatcher starts it; only the class of the started
		// Intent is checked, and no screen is built.
		Activity tools = Screens.start(Dispatcher.class, new Intent().putExtra("_activity", DevelopmentActivity.class.getName()));
		assertEquals(DevelopmentActivity.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
	}
}
