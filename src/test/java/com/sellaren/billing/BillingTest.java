/*
 * Drives the packages screen, opened from Home's side menu, and a post attempt by a user with no
 * activities left, against the backend replacement. The purchase result comes from a static
 * boolean named paid on the billing helper class, which the tests set by reflection. With paid
 * false, a purchase records no payment and credits nothing. With paid true, each purchase records
 * one payment and adds 20 to activities_needed. After each test, background calls are drained and
 * paid is set back to false, because the static field outlives the test.
 */
package com.sellaren.billing;

import static com.sellaren.Screens.waitFor;
import static com.sellaren.Screens.drain;
import static com.sellaren.Screens.fromMenu;
import static com.sellaren.Screens.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellaren.R;
import com.sellaren.Screens;
import com.sellaren.post.NewPostActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import server.Backend;

/** J21: the packages screen, a purchase the billing stand-in leaves unpaid or (set from here) paid, and meta 440. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Reset for each test; its users, payments and posts are read directly to check what the app's
	 * calls did.
	 */
	private Backend backend;

	@Before
	public void setUp() {
		// Billing re-lays out on every pre-draw: frames must wait for the clock, not run at once.
		ShadowChoreographer.setPaused(true);
		// While the Choreographer is paused, each frame waits for 16 ms of looper time, which
		// Screens.pump and Screens.frames advance.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Set up after the Choreographer, so the drain inside Screens.server already pumps under
		// the paused clock.
		backend = Screens.server();
	}

	@After
	public void unpaid() throws Exception {
		// Calls from the billing screen end before the field is reset, so none of them sees the
		// next test's value.
		drain();
		paid(false);
	}

	@Test
	public void buyingIsCreditedOnlyWhenPaid() throws Exception {
		// signIn here is the class's own helper; Screens.fromMenu draws frames so that the drawer
		// opens and closes before the started Intent is read.
		Activity billing = fromMenu(signIn("marko@example.com", "marko123"), R.id.btn_menu_billing);
		assertTrue(billing instanceof BillingActivity);
		// Prices load in the background; waiting for $0.99 makes sure the packages are filled
		// before their text is read.
		waitFor(billing, "$0.99");
		String text = Screens.text(billing);
		// The first package reads as title, description and price, one line each, in the way
		// Screens.text joins views.
		assertTrue(text, text.contains("20 activities\nAdds 20 activities to your account.\n$0.99"));
		assertTrue(text, text.contains("50 activities + five times pool points"));
		JSONObject marko = backend.user("marko@example.com");

		// With paid still false: no payment, activities_needed stays at the seeded 20, and no OWN
		// mark appears, even after 1 s of pumping.
		buy(billing);
		Screens.pump(1000);
		assertTrue(backend.payments.isEmpty());
		assertEquals(20, marko.getInt("activities_needed"));
		assertFalse(Screens.text(billing).contains("OWN"));

		// From here each purchase is paid: one payment with the first package's product id, user 1
		// and payload "1", and 20 + 20 = 40 activities.
		paid(true);
		buy(billing);
		waitFor(billing, "OWN");
		assertEquals(1, backend.payments.size());
		JSONObject payment = backend.payments.get(0);
		assertEquals("com.sellaren.activity.20", payment.getString("product_id"));
		assertEquals(1, payment.getInt("user_id"));
		assertEquals("1", payment.getString("developer_payload"));
		assertEquals(40, marko.getInt("activities_needed"));

		// After a moment the package shows its price again and can be bought again; a tap on the
		// price tag itself buys nothing.
		waitFor(billing, "$0.99");
		// The package shows its price again only after the app's "buy again" toast.
		assertEquals("You can buy this package again", ShadowToast.getTextOfLatestToast());
		// press matches the whole text, so it taps the price label itself; 500 ms gives any
		// purchase time to arrive, and the payment count stays at 1.
		press(billing.getWindow().getDecorView(), "$0.99");
		Screens.pump(500);
		assertEquals(1, backend.payments.size());
		// A second paid purchase: two payments and 40 + 20 = 60 activities.
		buy(billing);
		waitFor(billing, "OWN");
		assertEquals(2, backend.payments.size());
		assertEquals(60, marko.getInt("activities_needed"));
	}

	@Test
	public void postingWithNoActivitiesLeftOpensBilling() throws Exception {
		// A seeded user with no activities left; activities_used is expected to still be 20 after
		// the attempt.
		Activity home = signIn("empty@example.com", "empty123");
		// Counted before posting, so the test can check that no post was added.
		int posts = backend.posts.size();
		home.findViewById(R.id.btn_add_post).performClick();
		Activity newPost = Screens.next(home, 10000);
		assertTrue(newPost instanceof NewPostActivity);
		Screens.type(newPost, R.id.edit_comment, "What a match!");
		// Tapping Post with nothing left must open Billing instead of creating a post.
		press(newPost.getWindow().getDecorView(), "Post");
		assertTrue(Screens.next(newPost, 30000) instanceof BillingActivity);
		assertEquals(posts, backend.posts.size());
		assertEquals(20, backend.user("empty@example.com").getInt("activities_used"));
	}

	/* helpers */

	private Activity signIn(String email, String password) throws Exception {
		// Marks today's login as already counted, then pumps 1 s so Home's first calls can land
		// before the test goes on.
		backend.user(email).put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
		Activity home = Screens.signIn(email, password);
		Screens.pump(1000);
		return home;
	}

	/**
	 * The class is looked up by name, and set is called with a null target because the field is
	 * static.
	 */
	private static void paid(boolean paid) throws Exception {
		Field field = Class.forName("com.sellaren.billing.helpers.IabHelper").getDeclaredField("paid");
		field.setAccessible(true);
		field.set(null, paid);
	}

	/** Taps the shown view whose whole text is the label. */
	private static boolean press(View view, String label) {
		// A hidden view is skipped together with all of its children.
		if (!view.isShown())
			return false;
		// An exact, case-sensitive match, unlike Screens.click's any-case contains: a label that
		// only contains "Post" is not tapped.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(label))
			return view.performClick();
		// Searches depth first; the first match ends the search with the click's result.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (press(((ViewGroup) view).getChildAt(i), label))
				return true;
		return false;
	}

	/** Taps the first package (its button, the package's child 0). */
	private static void buy(Activity billing) {
		((ViewGroup) billing.findViewById(R.id.package_1_container)).getChildAt(0).performClick();
		// Runs what the click posted to the main looper before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
