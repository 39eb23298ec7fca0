/*
 * Walks a signed-in user through the betting pool, settings, about, terms, help, feedback and
 * rating screens under Robolectric, checking screen text and what the backend stored: bets,
 * settings, feedback and request headers. Each test signs in through signIn, which first stamps
 * today's last_login so no loyalty dialog covers Home, then opens its screen from the side menu
 * with fromMenu. tap and find locate a shown TextView by its exact trimmed text and click its
 * nearest clickable ancestor. jerseys counts JerseyViews with a drawn image, and follow rebuilds a
 * started activity under an ActivityController so that it can be paused. tearDown drains pending
 * work after every test.
 */
package com.sellaren;

import static com.sellaren.Screens.waitFor;
import static com.sellaren.Screens.drain;
import static com.sellaren.Screens.fromMenu;
import static com.sellaren.Screens.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.Dispatcher;
import com.sellaren.betting_pool.BettingPoolActivity;
import com.sellaren.help.HelpActivity;
import com.sellaren.home.HomeActivity;
import com.sellaren.profile.User;
import com.sellaren.terms.TermsActivityFloat;
import com.sellaren.view.DalmeriaSwitch;
import com.sellaren.view.jersey.JerseyView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;

import server.Backend;

/** J22 betting pool, J23 settings, J24 about with terms, help, feedback and rating. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	/**
	 * Home and away clubs in pool order: tapping TEAMS[2 * m] picks match m, so only the even
	 * entries are tapped; the first pair is the match the first waitFor expects.
	 */
	private static final String[] TEAMS = { "Belgrade Redhawks", "Danube Wolves", "Madrid Comets", "Madrid Bears",
			"Novi Sad Canaries", "Seville Oranges", "Harbour Blues", "Pampas Foxes" };

	private Backend backend;

	@Before
	public void setUp() {
		backend = Screens.server();
	}

	@After
	public void tearDown() {
		drain();
	}

	@Test
	public void poolBetsArePlacedAndSettled() throws Exception {
		Activity pool = fromMenu(signIn(), R.id.btn_menu_betting_poll);
		assertTrue(pool instanceof BettingPoolActivity);
		waitFor(pool, "Tap a match once for 1, twice for X, three times for 2\n10. August\nat 18:00\nBelgrade Redhawks\nVS\nDanube Wolves\n");
		// Jersey images load asynchronously; the loop waits up to 30 s, in 100 ms steps, for four
		// to be drawn.
		for (int i = 0; i < 300 && jerseys(pool.getWindow().getDecorView()) < 4; i++)
			Screens.pump(100);
		assertEquals(4, jerseys(pool.getWindow().getDecorView()));
		// Shadow, jersey and effect: a row's jersey is loaded before the row is attached.
		assertEquals(3, ((ViewGroup) pool.findViewById(R.id.img_jersey_one)).getChildCount());

		// Tapping a match once gives 1, twice X, three times 2.
		String[] picks = { "1", "X", "2", "1" };
		ListView list = (ListView) pool.findViewById(R.id.list);
		for (int m = 0; m < 4; m++) {
			// Scrolls so that match m's row is on screen; find skips views that are not shown.
			list.setSelection(m + 1);
			Screens.pump(100);
			// The pick's position in "1X2" sets the number of taps: "1" is index 0, so one tap;
			// "X" gives two; "2" gives three.
			for (int n = 0; n <= "1X2".indexOf(picks[m]); n++)
				tap(pool, TEAMS[2 * m]);
		}
		tap(pool, "Submit");
		// Scrolling back to the top brings the first match's row, now showing its pick, into view
		// for the check.
		list.setSelection(0);
		waitFor(pool, "Your bets are submitted, wait for the results\n10. August\nat 18:00\nBelgrade Redhawks\n1\n");
		assertEquals(4, backend.bets.size());
		for (int m = 0; m < 4; m++) {
			// Bets are stored in submit order, with match ids 1 to 4 and each carrying its pick.
			assertEquals(m + 1, backend.bets.get(m).getInt("match_id"));
			assertEquals(picks[m], backend.bets.get(m).getString("result"));
		}

		// Settling pool 1 with results 1, 1, 2, 2 against the picks 1, X, 2, 1 gives hits on the
		// first and third matches, which is the 2/4 the screen must report.
		backend.settlePool(1, "1", "1", "2", "2");
		// Opening the pool again from the menu loads it in its settled state.
		pool = fromMenu(pool, R.id.btn_menu_betting_poll);
		waitFor(pool, "MATCHES ARE FINISHED");
		assertTrue(Screens.text(pool), Screens.text(pool).contains("You have 2/4 hits and you won 20 points"));
		assertEquals(100, backend.user("marko@example.com").getInt("points_earned"));
	}

	@Test
	public void poolRefusesPartialBetsAndShowsWhenNoneIsActive() throws Exception {
		Activity pool = fromMenu(signIn(), R.id.btn_menu_betting_poll);
		waitFor(pool, "Tap a match once");
		tap(pool, TEAMS[0]);
		tap(pool, "Submit");
		// One pick out of four is refused on the device; the pump that follows gives any stray
		// request time to arrive before the check that no bets reached the server.
		assertEquals("You must bet on all matches", ShadowToast.getTextOfLatestToast());
		Screens.pump(500);
		assertTrue(backend.bets.isEmpty());

		// With pool 1 closed on the server, the reopened screen must say there is no active pool
		// and offer no Submit.
		backend.pools.get(1).put("status", "closed");
		pool = fromMenu(pool, R.id.btn_menu_betting_poll);
		waitFor(pool, "There is no active pool");
		assertFalse(Screens.text(pool).contains("Submit"));
	}

	@Test
	public void settingsAreKeptAndStoredOnLeaving() throws Exception {
		Activity settings = fromMenu(signIn(), R.id.btn_menu_settings);
		assertTrue(((CompoundButton) settings.findViewById(R.id.radio_lang_en)).isChecked());
		Screens.click(settings, "Deutsch");
		// The screen opens again in the new language.
		ActivityController<Activity> again = follow(settings);
		settings = again.get();
		assertTrue(((CompoundButton) settings.findViewById(R.id.radio_lang_de)).isChecked());
		assertEquals("de", settings.getResources().getConfiguration().locale.getLanguage());
		Screens.click(settings, "New posts in my group");
		frames(settings);

		// Leaving the screen is what sends the settings; the loop waits up to 30 s for the
		// server's copy to switch to de.
		again.pause();
		JSONObject stored = backend.user("marko@example.com").getJSONObject("settings");
		for (int i = 0; i < 300 && !stored.getString("language").equals("de"); i++)
			Screens.pump(100);
		assertEquals("de", stored.getString("language"));
		// Only the toggled new-post notification is off; the other two stay on.
		assertFalse(stored.getBoolean("notification_on_new_post"));
		assertTrue(stored.getBoolean("notification_on_new_user"));
		assertTrue(stored.getBoolean("notification_on_new_comment"));
		// The settings call itself already carries de in its Locale header.
		assertEquals("de", backend.header("me/settings", "Locale"));

		// A restart keeps the language: applied to the app and sent with each call.
		Activity screen = Screens.start(Dispatcher.class, null);
		// A start from the launcher with the stored session goes on to Home without signing in
		// again.
		while (screen != null && !(screen instanceof HomeActivity))
			screen = Screens.next(screen, 30000);
		assertEquals("de", screen.getResources().getConfiguration().locale.getLanguage());
		assertEquals("de", backend.header("app/data", "Locale"));
	}

	@Test
	public void aDragThatIsCancelledHalfwayLeavesASwitchOn() throws Exception {
		Activity settings = fromMenu(signIn(), R.id.btn_menu_settings);
		frames(settings);
		DalmeriaSwitch posts = (DalmeriaSwitch) settings.findViewById(R.id.switch_hoti_post);
		// The finger drags the thumb two fifths of its track towards off; the scroll view then
		// takes the gesture over.
		ViewGroup track = (ViewGroup) posts.getChildAt(0);
		// The thumb's x when the switch is on: the track's width less the thumb's width, the thumb
		// being the track's child 1.
		int on = track.getWidth() - track.getChildAt(1).getWidth();
		long now = SystemClock.uptimeMillis();
		posts.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, on, 10, 0));
		// on * 3 / 5 moves the finger two fifths of the way back: a range of 200 px gives 120.
		posts.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, on * 3 / 5, 10, 0));
		// The gesture ends with CANCEL, not UP, as when the scroll view takes it over; the switch
		// and the stored setting must both stay on.
		posts.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL, on * 3 / 5, 10, 0));
		// A second of frames, each with its drawing time, which the thumb's animation reads.
		frames(settings);
		assertTrue(posts.isActive());
		// The preference kept on the device still has new-post notifications on.
		assertTrue(User.isActiveNotificationPost(settings));
	}

	@Test
	public void aboutOpensTermsHelpFeedbackAndTheStore() throws Exception {
		Activity about = fromMenu(signIn(), R.id.btn_menu_about);
		String text = Screens.text(about);
		assertTrue(text, text.contains("Sellaren\nVersion 1.0\nAbout\nFans of every club meet here"));

		Screens.click(about, "Terms and Conditions");
		Activity terms = Screens.next(about, 10000);
		assertTrue(terms instanceof TermsActivityFloat);
		assertTrue(Screens.text(terms), Screens.text(terms).contains("By signing up you agree"));
		// Opened from About, the terms are read-only: the agree button is not shown.
		assertFalse(terms.findViewById(R.id.btn_agree).isShown());

		Screens.click(about, "Help");
		Activity help = Screens.next(about, 10000);
		assertTrue(help instanceof HelpActivity);
		// Help lists every section title with each body collapsed.
		for (String title : new String[] { "Walls", "Posts", "Points and ranks", "Activities", "Betting pool" })
			assertTrue(Screens.text(help), Screens.text(help).contains(title + "\n"));
		assertFalse(Screens.text(help).contains("Tap the plus button"));
		// Tapping a title expands its body, and a second tap collapses it again.
		tap(help, "Posts");
		assertTrue(Screens.text(help), Screens.text(help).contains("Tap the plus button on your group wall"));
		tap(help, "Posts");
		assertFalse(Screens.text(help).contains("Tap the plus button"));

		Screens.click(about, "Send feedback");
		Activity feedback = Screens.next(about, 10000);
		tap(feedback, "Send");
		// An empty message is refused on the device; after the pump, no feedback has reached the
		// server.
		assertEquals("Enter your message", ShadowToast.getTextOfLatestToast());
		Screens.pump(500);
		assertTrue(backend.feedback.isEmpty());
		Screens.type(feedback, R.id.edit_message, "Please add a dark theme");
		tap(feedback, "Send");
		// Success closes the feedback screen; the loop waits up to 30 s for it to finish.
		for (int i = 0; i < 300 && !feedback.isFinishing(); i++)
			Screens.pump(100);
		assertTrue(feedback.isFinishing());
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.feedback.size());
		assertEquals("Please add a dark theme", backend.feedback.get(0).getString("text"));
		assertEquals(1, backend.feedback.get(0).getInt("user_id"));

		Screens.click(about, "Rate the app");
		// Rating starts a view intent on the market URI with the app's package, which Robolectric
		// records rather than opening.
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.sellaren", rate.getDataString());
	}

	/* helpers */

	private Activity signIn() throws Exception {
		// Stamps today's UTC date as last_login before every sign-in so no loyalty dialog covers
		// Home, then pumps a second so Home can load.
		backend.user("marko@example.com").put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
		Activity home = Screens.signIn("marko@example.com", "marko123");
		Screens.pump(1000);
		return home;
	}

	/** Taps the shown text that is the label, as a finger lands on its nearest clickable view. */
	private static void tap(Activity activity, String label) {
		// find matches exact trimmed text among shown views; the walk up stops at the first
		// clickable ancestor, or gives null above the root, which fails the assertion and prints
		// the screen text.
		View view = find(activity.getWindow().getDecorView(), label);
		while (view != null && !view.isClickable())
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		assertTrue("No \"" + label + "\" to tap:\n" + Screens.text(activity), view != null);
		view.performClick();
		Screens.pump(50);
	}

	/**
	 * Depth-first search in child order that skips hidden subtrees and gives the first TextView
	 * whose trimmed text equals the label.
	 */
	private static View find(View view, String label) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(label))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Jerseys drawn on screen. */
	private static int jerseys(View view) {
		// A JerseyView counts 1 as soon as one of its shown children has a drawable, and its
		// children are then not searched; any other view adds up the counts of its children.
		int count = 0;
		if (view instanceof JerseyView)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (((ViewGroup) view).getChildAt(i).isShown() && ((ImageView) ((ViewGroup) view).getChildAt(i)).getDrawable() != null)
					return 1;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			count += jerseys(((ViewGroup) view).getChildAt(i));
		return count;
	}

	/** The screen the activity starts, built with a controller so that it can be left (paused). */
	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> follow(Activity from) throws Exception {
		Intent intent = null;
		// Takes the started intent from the shadow's queue, polling up to 200 times with 50 ms
		// pumps (10 s).
		for (int i = 0; i < 200 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++)
			Screens.pump(50);
		// The activity named in the intent is built from that same intent and taken through setup
		// (create, start and resume).
		ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		Screens.pump(100);
		return controller;
	}
}
