/*
 * Drives the app's people screens end to end under Robolectric against the fake backend from
 * Screens.server(): menu search across users, cities and groups, the signed-in user's profile and
 * photo change, and another user's profile reached from a post. Each test signs in through signIn,
 * which also dismisses Home's first-run instructions, then moves between screens with tap, search
 * and Screens.next, waiting on shown text rather than on fixed delays. Colour checks compare the
 * centre pixel of images with a tolerance on each channel, so JPEG loss and scaling still pass.
 * The backend's recorded headers and token lookups let tests assert what the app sent and stored.
 */
package com.sellaren.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellaren.R;
import com.sellaren.Gallery;
import com.sellaren.Screens;
import com.dalmeria.studio.view.FragmentLayout;
import com.sellaren.billing.BillingActivity;
import com.sellaren.group.GroupWallActivity;
import com.sellaren.search.CityWallActivity;
import com.sellaren.search.SearchActivity;
import com.sellaren.search.SearchFragment_Main;
import com.sellaren.search.TeamWallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;

import server.Backend;

/** J18 search, J19 my profile and its photo, J20 another user's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleTest {
	/**
	 * Fake server whose users, images, teams, tokens and per-call headers the tests read to check
	 * what the app sent and stored.
	 */
	private Backend backend;

	@Before
	public void server() throws Exception {
		backend = Screens.server();
		// No loyalty dialog in the way: Marko has already logged in today.
		backend.user("marko@example.com").put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
	}

	@Test
	public void searchFromTheMenuListsUsersCitiesAndGroupsAndOpensThem() throws Exception {
		Activity home = signIn();
		openMenu(home);
		// An empty query and a two-letter query are both refused with a toast; the asserts after
		// them check that no screen started and that no users/search request carried a token, so
		// nothing reached the server.
		search(home, "");
		assertEquals("Enter something to search for", ShadowToast.getTextOfLatestToast());
		search(home, "no");
		assertEquals("Enter at least 3 characters", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(backend.header("users/search", "AuthToken"));

		// Three characters is enough: the query opens SearchActivity, and settle waits for all
		// three tabs before the text is read.
		search(home, "nor");
		Activity search = Screens.next(home, 10000);
		settle(search);
		assertTrue(Screens.text(search).contains("AnaNorth\nFan of Belgrade Redhawks"));
		tap(search, "Cities");
		Screens.waitFor(search, "Nothing found.");
		tap(search, "Groups");
		Screens.waitFor(search, "North Stand\nTeam Belgrade Redhawks\nPoints 330");
		// Each tab's request carried an AuthToken, and the backend's tokens lookup must give 1 for
		// every one of the three calls.
		for (String call : new String[] { "users/search", "cities/search", "fan_groups/search" })
			assertEquals(call, Integer.valueOf(1), backend.tokens.get(backend.header(call, "AuthToken")));

		tap(search, "North Stand");
		Activity wall = Screens.next(search, 10000);
		assertTrue(wall instanceof GroupWallActivity);
		Screens.waitFor(wall, "Group only: tickets for the away match are with me.");
		// The search activity is still alive behind the group wall, so its Users tab can be tapped
		// without searching again.
		tap(search, "Users");
		tap(search, "AnaNorth");
		Activity user = Screens.next(search, 10000);
		assertTrue(user instanceof UserActivity);
		// "250 / 300" only shows once the user's profile has loaded, so it serves as the ready
		// marker.
		Screens.waitFor(user, "250 / 300");

		// The menu is still open on Home; a city is found with another word.
		search(home, "madr");
		// The variable is reused for a fresh SearchActivity started from Home by the second query.
		search = Screens.next(home, 10000);
		settle(search);
		tap(search, "Cities");
		Screens.waitFor(search, "Madrid\n2 Clubs");
		tap(search, "Madrid");
		Activity city = Screens.next(search, 10000);
		assertTrue(city instanceof CityWallActivity);
		Screens.waitFor(city, "Madrid, Spain\n2 Clubs, 2 Groups");
		Screens.waitFor(city, "Training highlights\nPosted by LuisComet");
	}

	@Test
	public void aSearchThatFindsOnlyGroupsShowsThemOnTheGroupsPageAndOpensTheWall() throws Exception {
		Activity home = signIn();
		openMenu(home);
		search(home, "fox");
		Activity search = Screens.next(home, 10000);
		settle(search);
		// With matches only among groups, the screen pages to the Groups tab by itself, so the row
		// is found without tapping "Groups".
		Screens.waitFor(search, "Fox Den\nTeam Pampas Foxes");
		tap(search, "Fox Den");
		Activity wall = Screens.next(search, 10000);
		assertTrue(wall instanceof GroupWallActivity);
		Screens.waitFor(wall, "Fox Den");
	}

	@Test
	public void myProfileShowsRankAndActivitiesAndTakesANewPhotoFromTheGallery() throws Exception {
		Activity profile = openMyProfile();
		String text = Screens.text(profile);
		for (String shown : new String[] { "Member of group: North Stand", "MarkoRed", "Rookie", "Fan of\nBelgrade Redhawks", "80 / 100", "3 / 20" })
			assertTrue(shown + " in:\n" + text, text.contains(shown));
		assertNotNull(((ImageView) profile.findViewById(R.id.img_coins)).getDrawable());
		ImageView photo = profile.findViewById(R.id.img);
		// The photo must show the colour at the centre of purple.jpg decoded from the backend's
		// bytes; awaitColour polls because the picture loads in the background.
		awaitColour(centre(backend.images.get("purple.jpg")), photo);

		// changePhoto returns the still-open dialog, whose preview must turn green before OK is
		// pressed.
		Dialog dialog = changePhoto(profile, Color.GREEN);
		awaitColour(Color.GREEN, dialog.findViewById(R.id.img));
		dialog.findViewById(R.id.btn_ok).performClick();
		Screens.waitForToast("Profile image changed successfully");

		String stored = backend.user("marko@example.com").optString("image");
		// The upload stores the picture under a new name, so the name must differ from the old one
		// and its bytes must decode to green at the centre.
		assertNotEquals("purple.jpg", stored);
		assertColour(Color.GREEN, centre(backend.images.get(stored)));
		// The app's stored image URL must now be the backend URL for the new name, and the
		// on-screen photo must catch up to green.
		assertEquals(backend.url(stored), User.getImage(profile));
		awaitColour(Color.GREEN, photo);

		// Only the start of BillingActivity is checked, by reading the started intent; the billing
		// screen itself is not built.
		tap(profile, "Buy");
		assertEquals(BillingActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myProfileOpenedOfflineShowsItsRingsInTheLightColour() throws Exception {
		Activity home = signIn();
		// The network is off before the profile opens, and the ring is then expected in the
		// bg_green_light colour.
		Screens.network(false);
		Activity profile = Screens.fromMenu(home, R.id.btn_menu_profile);
		Screens.pump(1000);
		// The cast assumes the coins image holds a BitmapDrawable once the one-second pump has let
		// it draw.
		Bitmap ring = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.img_coins)).getDrawable()).getBitmap();
		// At the top, just inside the ring's outer edge.
		assertColour(profile.getResources().getColor(R.color.bg_green_light), ring.getPixel(ring.getWidth() / 2, ring.getHeight() / 25));
	}

	@Test
	public void aClubsNewKitInTheSameColoursIsDrawnAnew() throws Exception {
		Activity home = signIn();
		// The profile is opened twice from the same Home, before and after the backend's team at
		// index 1 gets uniform_type 2, and jersey gives the drawn jersey layer each time.
		Bitmap vertical = jersey(Screens.fromMenu(home, R.id.btn_menu_profile));
		backend.teams.get(1).put("uniform_type", 2);
		Bitmap horizontal = jersey(Screens.fromMenu(home, R.id.btn_menu_profile));
		// Red stripes where white ones were, and white where red: far more than the edges' rounding.
		int changed = 0;
		// Both bitmaps are indexed by the first one's size, so the second layer must be at least
		// as large; each pixel is classed by whether its green channel is at least 128, and white
		// has high green while red has low, so swapped stripes flip the class.
		for (int x = 0; x < vertical.getWidth(); x++)
			for (int y = 0; y < vertical.getHeight(); y++)
				changed += Color.green(vertical.getPixel(x, y)) / 128 != Color.green(horizontal.getPixel(x, y)) / 128 ? 1 : 0;
		// More than a twentieth of the pixels must flip: for a 100×100 layer that is over 500.
		assertTrue(changed + " pixels changed", changed > vertical.getWidth() * vertical.getHeight() / 20);
	}

	@Test
	public void aCancelledOrOfflinePhotoChangeKeepsTheServersPhoto() throws Exception {
		Activity profile = openMyProfile();
		Dialog dialog = changePhoto(profile, Color.GREEN);
		// Cancel must leave no pending image path on the activity and send no me/photo request.
		dialog.findViewById(R.id.btn_cancel).performClick();
		Screens.pump(1000);
		assertNull(((com.sellaren.AppActivity) profile).getImagePath());
		assertNull(backend.header("me/photo", "AuthToken"));

		// A second pick, in blue, with the network off: OK shows the network toast, nothing is
		// uploaded and the stored image stays purple.jpg.
		dialog = changePhoto(profile, Color.BLUE);
		Screens.network(false);
		dialog.findViewById(R.id.btn_ok).performClick();
		Screens.waitForToast("Network connection is not available");
		assertNull(backend.header("me/photo", "AuthToken"));
		assertEquals("purple.jpg", backend.user("marko@example.com").optString("image"));
	}

	@Test
	@Config(qualifiers = "w360dp-h900dp") // tall enough to show the city wall's posts
	public void aPostsAuthorOpensTheirProfileWithTheirGroupAndClub() throws Exception {
		Activity home = signIn();
		// On Home's City tab the post is found by its text; its screen shows the author, whose
		// name opens UserActivity.
		tap(home, "City");
		Screens.waitFor(home, "Wolves howl louder at home.");
		tap(home, "Wolves howl louder at home.");
		Activity post = Screens.next(home, 10000);
		Screens.waitFor(post, "NoCredits");
		tap(post, "NoCredits");
		Activity user = Screens.next(post, 10000);
		assertTrue(user instanceof UserActivity);
		// "120 / 300" marks the other user's profile as loaded.
		Screens.waitFor(user, "120 / 300");
		String text = Screens.text(user);
		for (String shown : new String[] { "NoCredits\nMember of group: Wolf Pack\nNoCredits", " Fan\nFan of\nDanube Wolves" })
			assertTrue(shown + " in:\n" + text, text.contains(shown));
		// The profile of user 4 was fetched with a token that the backend's tokens lookup maps to
		// 1.
		assertEquals(Integer.valueOf(1), backend.tokens.get(backend.header("users/profile/4", "AuthToken")));
		awaitColour(centre(backend.images.get("gray.png")), user.findViewById(R.id.img));

		// The group name is a clickable span within a longer text, so tapLink fires that span
		// rather than clicking the whole view.
		tapLink(user, "Wolf Pack");
		Activity group = Screens.next(user, 10000);
		assertTrue(group instanceof GroupWallActivity);
		Screens.waitFor(group, "Wolves howl louder at home.");
		((View) user.findViewById(R.id.img_jersey).getParent()).performClick();
		// Clicking the jersey's parent view opens that club's team wall.
		Activity team = Screens.next(user, 10000);
		assertTrue(team instanceof TeamWallActivity);
		Screens.waitFor(team, "Danube Wolves");
		Screens.waitFor(team, "Wolves howl louder at home.");
	}

	/* The user's steps */

	/** Signs Marko in and dismisses Home's first-run instructions, as a user must before tapping on. */
	private Activity signIn() throws Exception {
		Activity home = Screens.signIn("marko@example.com", "marko123");
		gotIt(home);
		return home;
	}

	/**
	 * Signs in, opens the profile from the menu, waits for "80 / 100" as a sign that it has
	 * loaded, then closes its first-run instructions.
	 */
	private Activity openMyProfile() throws Exception {
		Activity profile = Screens.fromMenu(signIn(), R.id.btn_menu_profile);
		assertTrue(profile instanceof ProfileActivity);
		Screens.waitFor(profile, "80 / 100");
		gotIt(profile);
		return profile;
	}

	/** The jersey layer (the middle one) of the profile's jersey, once loaded and drawn. */
	private static Bitmap jersey(Activity profile) {
		// Waiting for the text first means the profile data has arrived before the jersey layer is
		// polled.
		Screens.waitFor(profile, "80 / 100");
		// Child 1 of the img_jersey group is the middle layer; the loop below polls it for up to
		// 30 s until it holds a BitmapDrawable.
		ImageView layer = (ImageView) ((ViewGroup) profile.findViewById(R.id.img_jersey)).getChildAt(1);
		for (long end = System.currentTimeMillis() + 30000; !(layer.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end;)
			Screens.pump(100);
		assertTrue("the jersey is drawn", layer.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) layer.getDrawable()).getBitmap();
	}

	/**
	 * Opens the side menu from the header button and asserts that its profile entry is shown; the
	 * tests call it before search.
	 */
	private static void openMenu(Activity activity) {
		activity.findViewById(R.id.btn_header_menu).performClick();
		Screens.frames(activity);
		assertTrue(activity.findViewById(R.id.btn_menu_profile).isShown());
	}

	/**
	 * Types the words into the menu's search field and presses its button, then runs frames so the
	 * toast or the new screen can follow.
	 */
	private static void search(Activity activity, String words) {
		Screens.type(activity, R.id.edit_menu_search, words);
		activity.findViewById(R.id.btn_menu_search).performClick();
		Screens.frames(activity);
	}

	/**
	 * Waits until the three tabs have their answers and the screen has paged to the first with
	 * results (700 ms later).
	 */
	private static void settle(Activity search) {
		// Waits up to 20 s for each tab while its state is SEARCHING_IN_PROGRESS, then pumps 1000
		// ms to cover the 700 ms paging.
		assertTrue(search instanceof SearchActivity);
		for (int id : new int[] { R.id.frag_search_user, R.id.frag_search_city, R.id.frag_search_group }) {
			SearchFragment_Main tab = (SearchFragment_Main) ((FragmentLayout) search.findViewById(id)).getFragment();
			for (long end = System.currentTimeMillis() + 20000; tab.getState() == SearchFragment_Main.SEARCH_STATE.SEARCHING_IN_PROGRESS && System.currentTimeMillis() < end;)
				Screens.pump(100);
		}
		Screens.pump(1000);
		Screens.frames(search);
	}

	/**
	 * Taps the photo, picks a picture of one colour in the gallery (another program: the system
	 * pauses the profile, the gallery answers with the picture's media Uri and the profile resumes)
	 * and gives the still open dialog.
	 */
	private static Dialog changePhoto(Activity profile, int colour) throws Exception {
		profile.findViewById(R.id.img).performClick();
		Screens.pump(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_choose_gallery).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A 300×200 picture of one colour, compressed to JPEG at quality 90, is handed to
		// Gallery.picture so that the media Uri returned below resolves to it.
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Gallery.picture(profile, jpeg.toByteArray());
		// The activity's own Instrumentation is read by reflection so it can be paused and resumed
		// around receiveResult, as when returning from another app.
		Instrumentation system = ReflectionHelpers.getField(profile, "mInstrumentation");
		system.callActivityOnPause(profile);
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7")));
		system.callActivityOnResume(profile);
		return dialog;
	}

	/* Reading and driving the screen */

	/** Waits for a screen's first-run instructions and closes them. */
	private static void gotIt(Activity activity) {
		// After the tap the instructions container must no longer be shown.
		Screens.waitFor(activity, "Got it");
		tap(activity, "Got it");
		assertFalse(activity.findViewById(R.id.instructions_container).isShown());
	}

	/** Taps the shown text (the row or button holding it) and lets the screen's animations run. */
	private static void tap(Activity activity, String label) {
		// The label is lowercased here and in find, so the match ignores case and takes the first
		// shown TextView whose text contains it.
		View view = find(activity.getWindow().getDecorView(), label.toLowerCase());
		if (view == null)
			throw new AssertionError("No \"" + label + "\" on " + activity.getClass().getSimpleName() + ":\n" + Screens.text(activity));
		// Climbs from the matched text to the nearest ancestor with a click listener, such as a
		// list row holding the label; if there is none, the root view is clicked.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		Screens.frames(activity);
	}

	/** Taps the link (a clickable span) on the text, where the label is. */
	private static void tapLink(Activity activity, String label) {
		// find ignores case but indexOf does not, so the label must match the text's case exactly.
		TextView view = (TextView) find(activity.getWindow().getDecorView(), label.toLowerCase());
		Spanned text = (Spanned) view.getText();
		int at = text.toString().indexOf(label);
		ClickableSpan[] links = text.getSpans(at, at + label.length(), ClickableSpan.class);
		// Exactly one span must cover the label; its onClick is called directly with the TextView.
		assertEquals(label + " is a link", 1, links.length);
		links[0].onClick(view);
		Screens.frames(activity);
	}

	private static View find(View view, String label) {
		// Searches depth first and skips views that are not shown or have no visible area, so
		// hidden tabs and off-screen pages are not matched; the first match in child order wins.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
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

	private static int centre(ImageView view) {
		// Gives 0 while no bitmap is drawn; same never accepts 0 as the actual colour, since its
		// alpha is 0.
		return view.getDrawable() instanceof BitmapDrawable ? centre(((BitmapDrawable) view.getDrawable()).getBitmap()) : 0;
	}

	private static int centre(byte[] image) {
		// decodeByteArray gives null for bytes it cannot decode, which centre(Bitmap) turns into
		// 0.
		return centre(BitmapFactory.decodeByteArray(image, 0, image.length));
	}

	private static int centre(Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Each RGB channel must differ by less than 24, and b, the actual colour, must have alpha
	 * above 200; only b's alpha is checked.
	 */
	private static boolean same(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24 && Math.abs(Color.blue(a) - Color.blue(b)) < 24
				&& Color.alpha(b) > 200;
	}

	/** Waits until the picture's centre has the colour (a picture loads in the background); fails after 20 s. */
	private static void awaitColour(int expected, ImageView view) {
		// Polls every 100 ms until the centre matches or 20 s pass, then asserts once more so a
		// timeout fails with both colours.
		for (long end = System.currentTimeMillis() + 20000; !same(expected, centre(view)) && System.currentTimeMillis() < end;)
			Screens.pump(100);
		assertColour(expected, centre(view));
	}

	private static void assertColour(int expected, int actual) {
		// Both colours are printed as eight hex digits, alpha first.
		assertTrue(String.format("colour #%08x, expected #%08x", actual, expected), same(expected, actual));
	}
}
