/*
 * Feeds push messages straight into GCMReceiver.onReceive, as the push service would, and checks
 * the notifications it posts and the intents those notifications launch. push builds the message
 * and reads back the notification under a given id from Robolectric's NotificationManager shadow;
 * opens lists the intents that the notification's content PendingIntent holds. Tests start those
 * intents as screens and wait on the fake backend for the requests that follow, checking the
 * registration id and token headers it records. Every test signs in first, except where a push
 * arrives while logged out and nothing may be shown.
 */
package com.sellaren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sellaren.Screens;
import com.sellaren.betting_pool.BettingPoolActivity;
import com.sellaren.billing.BillingActivity;
import com.sellaren.home.HomeActivity;
import com.sellaren.post.PostDetailsActivity;
import com.sellaren.post.PostDetailsActivityLoading;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.UserActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import server.Backend;

/** J26: push messages delivered to the receiver show a notification that opens their target. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Fake server whose users, headers and view records the tests read and change.
	 */
	private Backend backend;
	/**
	 * Application context, used both for the receiver and for the notification manager.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		backend = Screens.server();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void pushOpensThePostAndTheRegistrationIdReachesTheServer() throws Exception {
		signIn();
		// After sign-in the receiver must hold a registration id beginning "local-", and the same
		// id must reach the server both as the login header and as the user's stored key.
		String id = GCMReceiver.getRegistrationId(app);
		assertTrue(id, id != null && id.startsWith("local-"));
		assertEquals(id, backend.header("me/login", "RegistrationKey"));
		assertEquals(id, backend.user("marko@example.com").getString("registration_key"));

		// The title and ticker come from the message's title and flash_message fields.
		Notification notification = push("open_post", "{post_id:3}", 0);
		assertEquals("North Stand", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("AnaNorth posted on your wall", notification.tickerText.toString());
		Intent[] opens = opens(notification);
		assertEquals(1, opens.length);
		// The single intent starts the loading screen, which in turn starts PostDetailsActivity;
		// following skips any other screens it starts first.
		Activity loading = Screens.start(PostDetailsActivityLoading.class, opens[0]);
		Activity post = following(loading, PostDetailsActivity.class);
		// Up to 100 pumps of 100 ms, about 10 s, for the post's text to appear.
		for (int i = 0; i < 100 && !Screens.text(post).contains("Our new banner is ready."); i++)
			Screens.pump(100);
		assertTrue(Screens.text(post), Screens.text(post).contains("Our new banner is ready."));
		assertEquals(id, backend.header("posts/3", "RegistrationKey"));
		// The backend must record the view as "3:1", waited for in the same way.
		for (int i = 0; i < 100 && !backend.views.contains("3:1"); i++)
			Screens.pump(100);
		assertTrue(backend.views.contains("3:1"));
	}

	@Test
	public void profilePushOpensOwnProfileOrTheOtherUsersPage() throws Exception {
		// Marko's id past the small Integers the JVM shares, so the own-id check must compare values.
		JSONObject marko = backend.users.remove(1);
		// The user is re-keyed under 1001 and its id changed to match, so the app gets 1001 at
		// login.
		backend.users.put(1001, marko.put("id", 1001));
		signIn();
		// A push for one's own id gives two intents: Home underneath and ProfileActivity on top.
		Intent[] own = opens(push("open_profile", "{user_id:1001, nickname:'MarkoRed'}", 0));
		assertEquals(HomeActivity.class.getName(), own[0].getComponent().getClassName());
		assertEquals(ProfileActivity.class.getName(), own[1].getComponent().getClassName());

		// For another user's id the top intent is UserActivity; starting it must request
		// users/profile/2 before the name is checked.
		Intent[] other = opens(push("open_profile", "{user_id:2, nickname:'AnaNorth'}", 0));
		assertEquals(UserActivity.class.getName(), other[1].getComponent().getClassName());
		Activity page = Screens.start(UserActivity.class, other[1]);
		for (int i = 0; i < 100 && backend.header("users/profile/2", "AuthToken") == null; i++)
			Screens.pump(100);
		Screens.pump(500);
		assertTrue(Screens.text(page), Screens.text(page).contains("AnaNorth"));
	}

	@Test
	public void eachActionOpensItsScreenAndNothingIsShownWhenLoggedOut() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While logged out, the open_pool push must post nothing under id 4, and the manager must
		// hold no notifications at all.
		assertNull(push("open_pool", "{}", 4));
		assertEquals(0, shadowOf(manager).size());

		signIn();
		// Each action's notification is read under its own id (2, 3, 4 and 6), so the final count
		// of 4 shows that all four were posted.
		Intent[] comment = opens(push("open_post_comment", "{post_id:3, comment_id:7}", 2));
		assertEquals(PostDetailsActivityLoading.class.getName(), comment[0].getComponent().getClassName());
		// The comment id travels as the extra "__argument-1"; the post id is "__argument-0".
		assertEquals(7, comment[0].getExtras().get("__argument-1"));
		assertEquals(BillingActivity.class.getName(), opens(push("open_billing", "{}", 3))[0].getComponent().getClassName());
		assertEquals(BettingPoolActivity.class.getName(), opens(push("open_pool", "{}", 4))[0].getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), opens(push("say_hello", "{}", 6))[0].getComponent().getClassName());
		assertEquals(4, shadowOf(manager).size());
	}

	@Test
	public void twoPostNotificationsEachOpenTheirOwnPost() throws Exception {
		signIn();
		Notification post = push("open_post", "{post_id:3}", 0);
		Notification comment = push("open_post_comment", "{post_id:5, comment_id:4}", 2);
		// The first notification must still carry post 3 after the second one, for post 5, has
		// been posted.
		assertEquals(3, opens(post)[0].getExtras().get("__argument-0"));
		assertEquals(5, opens(comment)[0].getExtras().get("__argument-0"));
	}

	private void signIn() throws Exception {
		// Setting last_login to today lets sign-in end on HomeActivity, as the assert requires.
		backend.user("marko@example.com").put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
		assertTrue(Screens.signIn("marko@example.com", "marko123") instanceof HomeActivity);
	}

	/** Delivers the message as the push service does; gives the notification then shown under the id. */
	private Notification push(String action, String data, int id) {
		// The message is written with single quotes and unquoted keys; action and data are spliced
		// into it as given, so data must itself be valid in that form.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", "{client_action:'" + action + "', data:" + data
				+ ", flash_message:'AnaNorth posted on your wall', title:'North Stand', text:'Tap to see it'}");
		new GCMReceiver().onReceive(app, intent);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing was posted under the id.
		return shadowOf(manager).getNotification(id);
	}

	/** The screens tapping the notification opens, the last one on top. */
	private static Intent[] opens(Notification notification) {
		assertNotNull(notification);
		// getSavedIntents gives every intent the PendingIntent will launch, in order, the last on
		// top.
		return shadowOf(notification.contentIntent).getSavedIntents();
	}

	/** Waits for the screen to start a screen of the class (after others it may start first) and builds it. */
	private static Activity following(Activity from, Class<? extends Activity> cls) {
		// Polls up to 300 times, pumping 100 ms whenever nothing new has started; screens of other
		// classes are collected for the failure message.
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent == null)
				Screens.pump(100);
			else if (intent.getComponent().getClassName().equals(cls.getName()))
				return Screens.start(cls, intent);
			else
				seen.add(intent.getComponent().getClassName());
		}
		throw new AssertionError(cls.getSimpleName() + " not started; started: " + seen);
	}
}
