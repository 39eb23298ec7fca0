/*
 * Drives registration from the launcher through Login and the terms to the registration steps,
 * then on to the fan group choice, invitations, profile and Home. The steps are e-mail and
 * password, then nickname with birth date and photo, then city and club. It checks the toast of
 * each refused step and the user, group, image and invitation records on the backend.
 * registration, emailStep, nicknameStep and upToTheGroups must run in that order, each expecting
 * the screen the previous one left. pickFromGallery plays the gallery app by registering a media
 * content provider that answers with a picture file under stubs/server and handing the pick result
 * back to the activity.
 */
package com.sellaren;

import static com.sellaren.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.Dispatcher;
import com.facebook.login.LoginManager;
import com.sellaren.group.ChooseGroupActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.Backend;

/** J4, J5, J6, J30: registering through every step, with a new fan group or a friend's invitation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
	private Backend backend;

	@Before
	public void setUp() {
		backend = Screens.server();
	}

	@Test
	public void registerIntoAnExistingGroup() throws Exception {
		Activity groups = upToTheGroups("newbie@example.com", "NewbieFan");
		tap(groups.getWindow().getDecorView(), "North Stand");
		Activity invite = Screens.next(groups, 30000);
		assertTrue(invite instanceof InviteActivity);
		// The welcome toast appears once the last step is accepted and the app moves on to
		// invitations.
		assertEquals("Welcome, NewbieFan!", ShadowToast.getTextOfLatestToast());
		JSONObject user = backend.user("newbie@example.com");
		assertEquals("NewbieFan", user.optString("nickname"));
		// The picker was set to 1995, month index 2, day 14, and the server stores the date as
		// 14.03.1995.
		assertEquals("14.03.1995", user.optString("birth_date"));
		assertEquals(1, user.optInt("fan_group_id"));
		// The uploaded profile picture is kept on the server under the name the user record holds.
		assertTrue(backend.images.containsKey(user.optString("image")));
		// Registration ends signed in: some token maps to the new user's id.
		assertTrue(backend.tokens.containsValue(user.optInt("id")));

		Screens.click(invite, "Next");
		Activity profile = Screens.next(invite, 30000);
		waitFor(profile, "NewbieFan");
		Screens.click(profile, "Finish");
		Activity home = Screens.next(profile, 30000);
		waitFor(home, "North Stand");
	}

	@Test
	public void theLastStepSendsTheCountryOfTheChosenCity() throws Exception {
		ChooseGroupActivity groups = (ChooseGroupActivity) upToTheGroups("madrileno@example.com", "Madrileno", "Madrid", "Madrid Comets");
		// The data the last step sends holds city_id 3 and country_id 2 for Madrid with its club.
		assertEquals("3", groups.mRegistrationData.get("city_id"));
		assertEquals("2", groups.mRegistrationData.get("country_id"));
	}

	@Test
	public void registerWithANewFanGroup() throws Exception {
		Activity groups = upToTheGroups("founder@example.com", "FounderFan");
		Screens.click(groups, "Create a new group");
		Activity add = Screens.next(groups, 30000);
		Screens.click(add, "Create group");
		assertEquals("Enter the group name", ShadowToast.getTextOfLatestToast());
		Screens.type(add, R.id.edit_group_name, "East Terrace");
		Screens.click(add, "Create group");
		assertEquals("Select a group image", ShadowToast.getTextOfLatestToast());
		pickFromGallery(add, new File(home(), "images/blue.jpg"));
		Screens.click(add, "Create group");
		assertTrue(Screens.next(add, 30000) instanceof InviteActivity);
		// The founder's fan_group_id names the new group, which holds the typed name, team_id 1
		// and an uploaded image.
		JSONObject group = backend.groups.get(backend.user("founder@example.com").optInt("fan_group_id"));
		assertEquals("East Terrace", group.optString("name"));
		assertEquals(1, group.optInt("team_id"));
		assertTrue(backend.images.containsKey(group.optString("image")));
	}

	@Test
	public void acceptAFriendsInvitation() throws Exception {
		Activity screen = registration();
		emailStep(screen, "newfan@example.com", "secret1");
		nicknameStep(screen, "NewFanToo");
		// The invitations dialog opens by itself after the nickname step and lists a pending
		// invitation from AnaNorth.
		Dialog invitations = waitForDialog();
		assertTrue(find(invitations.getWindow().getDecorView(), "AnaNorth") != null);
		tap(invitations.getWindow().getDecorView(), "Close");
		RegistrationActivity registration = (RegistrationActivity) screen;
		// After it is closed, the header badge shows 1 pending invitation, and the header's
		// invitations button opens the list again.
		assertEquals("1", ((TextView) screen.findViewById(R.id.txt_invitation_number)).getText().toString());
		registration.getHeaderControllor().getInvitationsButton().performClick();
		tap(waitForDialog().getWindow().getDecorView(), "AnaNorth");
		tap(waitForDialog().getWindow().getDecorView(), "Accept the invitation");
		assertTrue(Screens.next(screen, 30000) instanceof InviteActivity);
		JSONObject user = backend.user("newfan@example.com");
		assertEquals(1, user.optInt("fan_group_id"));
		// Invitation 1 is marked accepted with the new user as invitee, and its group becomes the
		// user's group.
		assertEquals("accepted", backend.invitations.get(1).optString("status"));
		assertEquals(user.optInt("id"), backend.invitations.get(1).optInt("invitee_id"));
	}

	@Test
	public void eachStepStopsWithItsMessage() throws Exception {
		Activity screen = registration();
		Screens.click(screen, "Next");
		assertEquals("Enter your email address", ShadowToast.getTextOfLatestToast());
		Screens.type(screen, R.id.edit_email, "newbie@example");
		Screens.click(screen, "Next");
		assertEquals("The email address is not valid", ShadowToast.getTextOfLatestToast());
		// A five-character password is refused before any request, so the toast can be checked at
		// once.
		emailStep(screen, "newbie@example.com", "12345");
		assertEquals("The password must have at least 6 characters", ShadowToast.getTextOfLatestToast());
		// An address the server already holds is refused only after a round trip, hence
		// waitForToast.
		emailStep(screen, "ana@example.com", "secret1");
		waitForToast("This e-mail address is already registered");
		// The nickname step's From gallery button has not appeared, so the screen is still on step
		// one.
		assertFalse(Screens.text(screen).contains("From gallery"));

		emailStep(screen, "newbie@example.com", "secret1");
		waitFor(screen, "From gallery");
		// Abcd has four characters, one under the minimum of five.
		Screens.type(screen, R.id.edit_nickname, "Abcd");
		Screens.click(screen, "Next");
		assertEquals("The nickname must have at least 5 characters", ShadowToast.getTextOfLatestToast());
		Screens.type(screen, R.id.edit_nickname, "MarkoRed");
		Screens.click(screen, "Next");
		assertEquals("Select a profile image", ShadowToast.getTextOfLatestToast());
		pickFromGallery(screen, new File(home(), "images/red.jpg"));
		Screens.click(screen, "Next");
		assertEquals("Enter your date of birth", ShadowToast.getTextOfLatestToast());
		// The date is now set, and nicknameStep skips the gallery because the image path is
		// already set; the server refuses MarkoRed as taken.
		nicknameStep(screen, "MarkoRed");
		waitForToast("This nickname is already taken");
		assertFalse(Screens.text(screen).contains("Fan groups"));
		// Users still number 6, the count the Facebook newcomer test also finds, so no refused
		// step created an account.
		assertEquals(6, backend.users.size());
	}

	@Test
	public void facebookNewcomerIsPrefilled() throws Exception {
		// An identity the server does not know, so Facebook login leads through the terms to a
		// registration prefilled from the Facebook profile.
		LoginManager.identityId = "100000000000001";
		Screens.network(true);
		Activity screen = Screens.start(Dispatcher.class, null);
		while (!(screen instanceof LoginActivity))
			screen = Screens.next(screen, 30000);
		Screens.click(screen, "Log in with Facebook");
		Activity terms = Screens.next(screen, 30000);
		Screens.click(terms, "I agree");
		screen = Screens.next(terms, 30000);
		assertTrue(Screens.text(screen).contains("alex.fanning@example.com"));
		// The e-mail comes from Facebook and cannot be edited.
		assertFalse(screen.findViewById(R.id.edit_email).isEnabled());
		Screens.click(screen, "Next");
		waitFor(screen, "From gallery");
		assertTrue(Screens.text(screen), Screens.text(screen).contains("Alex Fanning"));
		assertTrue(Screens.text(screen).contains("21.06.1990"));
		// The app called me/fblogin but holds no session token until registration completes.
		assertTrue(backend.headers.containsKey("me/fblogin"));
		assertTrue(backend.tokens.isEmpty());
		assertEquals(6, backend.users.size());
	}

	/** Steps one to three, with the club Belgrade Redhawks of Belgrade; gives the group choice. */
	private Activity upToTheGroups(String email, String nickname) throws Exception {
		Activity groups = upToTheGroups(email, nickname, "Belgrade", "Belgrade Redhawks");
		// The North Stand group must be listed before the choice is returned.
		waitFor(groups, "North Stand");
		return groups;
	}

	/** Steps one to three, with the given club of the given city; gives the screen Next opens. */
	private Activity upToTheGroups(String email, String nickname, String city, String club) throws Exception {
		Activity screen = registration();
		emailStep(screen, email, "secret1");
		nicknameStep(screen, nickname);
		waitFor(screen, "Fan groups");
		screen.findViewById(R.id.edit_city).performClick();
		tap(waitForDialog().getWindow().getDecorView(), city);
		// The club field gets its click listener only some time after the city is picked; the loop
		// waits up to 30 s for it.
		for (int i = 0; i < 300 && !screen.findViewById(R.id.edit_club).hasOnClickListeners(); i++)
			Screens.pump(100);
		screen.findViewById(R.id.edit_club).performClick();
		tap(waitForDialog().getWindow().getDecorView(), club);
		Screens.click(screen, "Next");
		return Screens.next(screen, 30000);
	}

	private static void emailStep(Activity screen, String email, String password) {
		// The same password goes into both fields, so only the e-mail checks and the length rule
		// can refuse this step.
		Screens.type(screen, R.id.edit_email, email);
		Screens.type(screen, R.id.edit_password, password);
		Screens.type(screen, R.id.edit_password_confirm, password);
		Screens.click(screen, "Next");
	}

	/** Nickname, a birth date from the date picker and a photo from the gallery. */
	private static void nicknameStep(Activity screen, String nickname) {
		waitFor(screen, "From gallery");
		Screens.type(screen, R.id.edit_nickname, nickname);
		screen.findViewById(R.id.edit_date_of_birth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0: 2 is March, giving the 14.03.1995 the server stores.
		picker.updateDate(1995, 2, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.pump(100);
		// A photo is picked only when none is set, so a second call after a refused step keeps the
		// first one.
		if (((AppActivity) screen).getImagePath() == null)
			pickFromGallery(screen, new File(home(), "images/red.jpg"));
		Screens.click(screen, "Next");
	}

	/** From the launcher through Login and Terms to the registration's first step. */
	private static Activity registration() throws Exception {
		Screens.network(true);
		Activity screen = Screens.start(Dispatcher.class, null);
		while (!(screen instanceof LoginActivity))
			screen = Screens.next(screen, 30000);
		// Signing up shows the terms first; agreeing opens the first registration step.
		Screens.click(screen, "Sign up");
		Activity terms = Screens.next(screen, 30000);
		Screens.click(terms, "I agree");
		return Screens.next(terms, 30000);
	}

	/** The gallery is another program: it answers the app's pick with a content Uri of a real picture. */
	private static void pickFromGallery(Activity screen, final File picture) {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
				cursor.addRow(new Object[] { picture.getAbsolutePath() });
				return cursor;
			}

			public String getType(Uri uri) {
				return "image/jpeg";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		Screens.click(screen, "From gallery");
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries only a content Uri, and the path comes from the provider above.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	private static File home() {
		// Walks up from the working directory to the first ancestor holding stubs/server, so runs
		// from the module or from the project root both find the pictures.
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile())
			if (new File(dir, "stubs/server").exists())
				return new File(dir, "stubs/server");
		throw new AssertionError("stubs/server not found");
	}

	private static Dialog waitForDialog() {
		Dialog shown = ShadowDialog.getLatestDialog();
		// A progress dialog, or one not yet showing, doesn't count; the loop waits up to 30 s and
		// then pumps 300 ms more, and after a timeout it gives whatever dialog is latest.
		for (int i = 0; i < 300 && (shown == null || !shown.isShowing() || shown instanceof ProgressDialog); i++) {
			Screens.pump(100);
			shown = ShadowDialog.getLatestDialog();
		}
		Screens.pump(300);
		return shown;
	}

	private static void waitFor(Activity screen, String text) {
		// Substring match on the whole screen text, polled for up to 30 s.
		for (int i = 0; i < 300 && !Screens.text(screen).contains(text); i++)
			Screens.pump(100);
		assertTrue(Screens.text(screen), Screens.text(screen).contains(text));
		Screens.pump(500); // the step's animation ends
	}

	/** Taps the shown row or button whose text contains the label, as a finger on it would. */
	private static void tap(View root, String label) {
		View view = find(root, label);
		if (view == null)
			throw new AssertionError("No \"" + label + "\"");
		// Climbs to the first ancestor with a click listener, such as a list row; at the root it
		// clicks the root even if that has none.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		Screens.pump(300);
	}

	private static View find(View view, String label) {
		if (!view.isShown())
			return null;
		// Unlike the exact match in MoreScreensTest, contains lets a label match a longer text,
		// such as a name inside a row; the first match in depth-first order wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(label))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}
}
