/*
 * Drives the app's sign-in, password recovery, friend invitation and logout screens under
 * Robolectric against a backend object, checking both what the user sees (toasts, screens) and
 * what the server recorded (tokens, recoveries, invitations). Before each test, setUp takes the
 * backend from Screens.server() and stamps marko's last_login with today's UTC date. tearDown puts
 * back the Facebook identity that some tests change. Tests reach their screens through
 * loginScreen, Screens.signIn or logOut. loginAgain settles on the Login activity a logout ends
 * on, passing over Login instances that finish themselves.
 */
package com.sellaren;

import static com.sellaren.Screens.waitFor;
import static com.sellaren.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.studio.Dispatcher;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.sellaren.home.HomeActivity;
import com.sellaren.profile.User;
import com.sellaren.web.GCMReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;

import server.Backend;

/** J1, J2, J3, J7, J25: signing in, recovering the password, inviting friends and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Server state the assertions read: tokens maps each session token to a user id (marko is 1),
	 * and recoveries and invitations hold the requests the app made.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Screens.server();
		// No loyalty dialog in the way: marko has already signed in today.
		backend.user("marko@example.com").put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
	}

	/**
	 * Runs after every test, so an identity set by a test, such as 100001 for the known profile,
	 * does not carry into the next test.
	 */
	@After
	public void tearDown() {
		LoginManager.identityId = "100000000000001"; // the stand-in's own, unknown to the server
	}

	@Test
	public void signInWithEmailAndPassword() throws Exception {
		Activity login = loginScreen();
		Screens.type(login, R.id.edit_email, "marko@example.com");
		Screens.click(login, "Sign in");
		// An empty password is refused on the device: the toast is already there without pumping,
		// unlike the server's answer below, which needs waitForToast.
		assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

		Screens.type(login, R.id.edit_password, "wrong");
		Screens.click(login, "Sign in");
		waitForToast("Wrong e-mail address or password");
		// A rejected sign-in must leave no session on the server and keep the Login screen open.
		assertTrue(backend.tokens.isEmpty());
		assertFalse(login.isFinishing());

		Screens.type(login, R.id.edit_password, "marko123");
		Screens.click(login, "Sign in");
		Activity home = Screens.next(login, 30000);
		assertTrue(home instanceof HomeActivity);
		waitFor(home, "North Stand");
		// The token the app stored must be one the server issued for user id 1, marko.
		assertEquals(1, (int) backend.tokens.get(User.getToken(home)));
	}

	@Test
	public void facebookSignInOfAKnownProfile() throws Exception {
		// An identity the server already links to a profile, so Facebook login goes straight to
		// Home rather than to the terms and registration seen in
		// RegistrationTest.facebookNewcomerIsPrefilled.
		LoginManager.identityId = "100001";
		Activity login = loginScreen();
		Screens.click(login, "Log in with Facebook");
		Activity home = Screens.next(login, 30000);
		assertTrue(home instanceof HomeActivity);
		waitFor(home, "North Stand");
		assertEquals(1, (int) backend.tokens.get(User.getToken(home)));
	}

	@Test
	public void recoverPassword() throws Exception {
		Activity login = loginScreen();
		Screens.click(login, "Forgot your password?");
		// The recovery dialog is the latest one shown; its decor view is searched for the OK
		// button and the e-mail field.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("Enter your email address", ShadowToast.getTextOfLatestToast());
		// With no address, the dialog stays open and nothing is sent.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		((TextView) dialog.findViewById(R.id.edit_email)).setText("nobody@example.com");
		dialog.findViewById(R.id.btn_ok).performClick();
		waitForToast("No account uses this e-mail address");
		// An unknown address must record no recovery request.
		assertTrue(backend.recoveries.isEmpty());

		Screens.click(login, "Forgot your password?");
		dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((TextView) dialog.findViewById(R.id.edit_email)).setText("marko@example.com ");
		// The address typed above ends in a space; the request still resolves to marko, user_id 1,
		// so the trailing space does not stop the match.
		dialog.findViewById(R.id.btn_ok).performClick();
		waitForToast("We have sent you an e-mail with instructions to reset your password");
		assertEquals(1, backend.recoveries.size());
		assertEquals(1, backend.recoveries.get(0).optInt("user_id"));
	}

	@Test
	public void inviteFriendsByEmailAndFacebook() throws Exception {
		Activity home = Screens.signIn("marko@example.com", "marko123");
		waitFor(home, "Invite Friends");
		home.findViewById(R.id.btn_invite).performClick();
		Activity invite = Screens.next(home, 30000);
		assertTrue(invite instanceof InviteActivity);

		Screens.type(invite, R.id.edit_friend_email, "buddy@example.com");
		Screens.click(invite, "Invite by email");
		waitForToast("Invitation sent");
		// After the first send, exactly one invitation for buddy exists and it was sent by user 1.
		assertEquals(1, backend.invitations.values().stream().filter(i -> i.optString("email").equals("buddy@example.com") && i.optInt("user_id") == 1).count());

		Screens.click(invite, "Invite by email");
		waitForToast("You have already invited buddy@example.com");
		// The repeat is refused and adds no second row for that address, whoever the sender.
		assertEquals(1, backend.invitations.values().stream().filter(i -> i.optString("email").equals("buddy@example.com")).count());

		// getLastShown is compared by reference: the loop pumps in 100 ms steps, up to 300 times
		// (30 s), until a new content object replaces the one captured here.
		AppInviteContent before = AppInviteDialog.getLastShown();
		Screens.click(invite, "Invite Facebook friends");
		for (int i = 0; i < 300 && AppInviteDialog.getLastShown() == before; i++)
			Screens.pump(100);
		// The app link is the backend's invite path followed by the inviter's id, 1.
		assertEquals(Backend.BASE + "invite/1", AppInviteDialog.getLastShown().getApplinkUrl());
	}

	@Test
	public void logOutFromThisDeviceThenFromAllDevices() throws Exception {
		// A second session for marko, opened directly on the server, plays another device and must
		// survive a this-device logout.
		String otherDevice = backend.login("marko@example.com");
		Activity home = Screens.signIn("marko@example.com", "marko123");
		Activity login = logOut(home, "Log out on this device");
		assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
		assertFalse(User.isLoggedIn(login));
		// Only the other device's token remains; the one this app held is gone.
		assertEquals(1, backend.tokens.size());
		assertTrue(backend.tokens.containsKey(otherDevice));

		Screens.type(login, R.id.edit_email, "marko@example.com");
		Screens.type(login, R.id.edit_password, "marko123");
		Screens.click(login, "Sign in");
		home = Screens.next(login, 30000);
		logOut(home, "Log out on all devices");
		assertEquals("You are logged out on all devices", ShadowToast.getTextOfLatestToast());
		// Logging out everywhere removes every token, otherDevice's included.
		assertTrue(backend.tokens.isEmpty());
	}

	@Test
	public void pushAndRevokedSessionLogOut() throws Exception {
		Activity home = Screens.signIn("marko@example.com", "marko123");
		waitFor(home, "North Stand");
		// A push message whose client_action is logout_user is handed straight to the receiver
		// with the application context, as a delivered message would be.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"client_action\":\"logout_user\",\"data\":{}}");
		new GCMReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
		Activity login = loginAgain(home);
		assertFalse(User.isLoggedIn(login));
		assertEquals("You have been logged out from all devices", ShadowToast.getTextOfLatestToast());

		Screens.type(login, R.id.edit_email, "marko@example.com");
		Screens.type(login, R.id.edit_password, "marko123");
		Screens.click(login, "Sign in");
		home = Screens.next(login, 30000);
		waitFor(home, "Invite Friends");
		// Clearing the tokens ends the session on the server only; the app still holds its token,
		// so its next call, the e-mail invitation, is refused.
		backend.tokens.clear();
		home.findViewById(R.id.btn_invite).performClick();
		Activity invite = Screens.next(home, 30000);
		Screens.type(invite, R.id.edit_friend_email, "buddy@example.com");
		Screens.click(invite, "Invite by email");
		login = loginAgain(invite);
		assertEquals("Not allowed, log in again", ShadowToast.getTextOfLatestToast());
		assertFalse(User.isLoggedIn(login));
		// The refused call must have created no invitation for buddy.
		assertTrue(backend.invitations.values().stream().noneMatch(i -> i.optString("email").equals("buddy@example.com")));
	}

	@Test
	public void aSessionEndedOnTheServerWhileMyProfileLoadsEndsOnLoginWithoutACrash() throws Exception {
		Activity home = Screens.signIn("marko@example.com", "marko123");
		waitFor(home, "North Stand");
		// The session ends on the server before the profile screen opens, so that screen's load is
		// refused while it runs.
		backend.tokens.clear();
		Activity profile = Screens.fromMenu(home, R.id.btn_menu_profile);
		Activity login = loginAgain(profile);
		// Two more seconds of pumping let any late callback of the finishing profile screen run
		// before the checks; reaching them shows it did not crash.
		Screens.pump(2000);
		assertTrue(profile.isFinishing());
		assertEquals("Not allowed, log in again", ShadowToast.getTextOfLatestToast());
		assertFalse(User.isLoggedIn(login));
	}

	/** Opens the side menu, taps Log out and the dialog's choice; gives the screen that follows (Login). */
	private static Activity logOut(Activity home, String choice) throws Exception {
		waitFor(home, "North Stand");
		home.findViewById(R.id.btn_header_menu).performClick();
		// Lets the side menu's animation run so the Log out item is shown before it is clicked,
		// and again so the dialog is up.
		Screens.frames(home);
		Screens.click(home, "Log out");
		Screens.frames(home);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A choice ending in "all devices" picks btn_logout_all and any other picks
		// btn_logout_this; the label check that follows confirms the button matches the choice.
		View button = dialog.getWindow().getDecorView().findViewById(choice.endsWith("all devices") ? R.id.btn_logout_all : R.id.btn_logout_this);
		assertEquals(choice, ((TextView) button).getText().toString());
		button.performClick();
		return loginAgain(home);
	}

	/**
	 * The Login screen the app returns to; a logout may ask for it more than once, and a Login
	 * that hears of the logout itself hands over to the one it starts.
	 */
	private static Activity loginAgain(Activity from) throws Exception {
		Activity login = Screens.next(from, 30000);
		assertTrue(login instanceof LoginActivity);
		// Half a second lets a Login that reacts to the logout itself finish and start its
		// successor.
		Screens.pump(500);
		// Each finishing Login is replaced by the activity it started, until one stays open.
		while (login.isFinishing())
			login = Screens.next(login, 30000);
		// getNextStartedActivity removes each intent it returns, so this empties the queue and
		// later Screens.next calls see only new starts.
		while (shadowOf(login).getNextStartedActivity() != null)
			;
		return login;
	}

	private static Activity loginScreen() throws Exception {
		// The network is switched on before the launcher starts.
		Screens.network(true);
		Activity screen = Screens.start(Dispatcher.class, null);
		// Walks from the launcher activity, Dispatcher, through each activity it starts until a
		// LoginActivity appears; gives null if the chain ends first.
		while (screen != null && !(screen instanceof LoginActivity))
			screen = Screens.next(screen, 30000);
		return screen;
	}
}
