package com.sellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import server.Backend;

/**
 * Drives the app in Robolectric the way a phone would: builds the screen an Intent names, lets
 * the main looper and the clock run alongside real time (so background network calls can land),
 * follows the screens the app itself opens, and reads what a screen shows.
 */
public class Screens {

	/**
	 * Puts the device on Wi-Fi, or takes it off every network. Robolectric's default networks
	 * carry no type name, which the app reads to tell Wi-Fi from mobile.
	 */
	public static void network(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(connected && info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	/**
	 * Starts the app from its launcher on Wi-Fi and signs in on Login as a user would; gives the
	 * screen the app opens then (Home).
	 */
	public static Activity signIn(String email, String password) throws Exception {
		network(true);
		Activity screen = start(com.dalmeria.studio.Dispatcher.class, null);
		while (screen != null && !(screen instanceof LoginActivity))
			screen = next(screen, 30000);
		type(screen, R.id.edit_email, email);
		type(screen, R.id.edit_password, password);
		click(screen, "Sign in");
		return next(screen, 30000);
	}

	/**
	 * The backend replacement, started once and reset to its seed. An earlier test's screens may
	 * still be calling it: they end first (a reset would answer them 401 and log the next test
	 * out), and the screens they started are dropped.
	 */
	public static Backend server() {
		drain();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Backend backend = Backend.start();
		backend.reset();
		return backend;
	}

	/** Lets the main looper run for about ms milliseconds of real and simulated time. */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
		T activity = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Waits up to ms for the activity to start another screen and builds that screen from the
	 * Intent it sent; null when it sent none.
	 */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from, long ms) throws ClassNotFoundException {
		long end = System.currentTimeMillis() + ms;
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
			pump(50);
		if (intent == null)
			return null;
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The text of every view that is shown on screen, one per line. */
	public static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				out.append(text.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	/** Types into the EditText with the given id, as the keyboard would. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks the shown view whose text contains the label (any case); fails when there is none. */
	public static void click(Activity activity, String label) {
		View view = find(activity.getWindow().getDecorView(), label.toLowerCase());
		if (view == null)
			throw new AssertionError("No \"" + label + "\" on " + activity.getClass().getSimpleName() + ":\n" + text(activity));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String label) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().toLowerCase().contains(label))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits up to 30 s for the text to show on the screen; fails with what it shows when it does not. */
	public static void waitFor(Activity activity, String text) {
		for (int i = 0; i < 300 && !text(activity).contains(text); i++)
			pump(100);
		assertTrue(text(activity), text(activity).contains(text));
	}

	/** Waits up to 30 s for the latest toast to say the text. */
	public static void waitForToast(String text) {
		for (int i = 0; i < 300 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
			pump(100);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Lets the screens' background calls end, so that none reaches the server after the test. */
	public static void drain() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0, idle = 0; i < 600 && idle < 5; i++) {
			pump(50);
			idle = tasks.getActiveCount() == 0 ? idle + 1 : 0;
		}
	}

	/** Opens the side menu, taps the item and gives the screen it opens once the menu has closed. */
	public static Activity fromMenu(Activity screen, int item) throws Exception {
		screen.findViewById(R.id.btn_header_menu).performClick();
		frames(screen);
		screen.findViewById(item).performClick();
		frames(screen);
		return next(screen, 10000);
	}

	/**
	 * Draws about a second of frames: the drawer slides, and a switch's thumb moves, only while drawn.
	 * Each frame carries its drawing time, which view animations read (it stays 0 on this host).
	 */
	public static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
			decor.draw(new Canvas(bitmap));
			pump(16);
		}
	}
}
