/*
 * Exercises Home's walls, their ordering, the group, team and city walls, rewards, coach marks and
 * the side menu against the backend replacement, reading everything through the views a user would
 * see. Most tests sign in through home(), which marks today's login as counted and puts the coach
 * marks away. wall() then scrolls the shown list until its paginator has finished and collects
 * each row's text, and assertWall matches that text against the server's posts by id. The drawer,
 * the pager and the animations move only while the decor view is drawn, so the waits call frames,
 * which draws and advances the looper 16 ms per frame. Taps and drags are sent as MotionEvents
 * through the root view.
 */
package com.sellaren.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.sellaren.AboutActivity;
import com.sellaren.R;
import com.sellaren.Screens;
import com.sellaren.SettingsActivity;
import com.sellaren.betting_pool.BettingPoolActivity;
import com.sellaren.billing.BillingActivity;
import com.sellaren.group.GroupWallActivity;
import com.sellaren.post.NewPostActivity;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.search.CityWallActivity;
import com.sellaren.search.SearchActivity;
import com.sellaren.search.TeamWallActivity;
import com.sellaren.view.CoinView;
import com.sellaren.view.dialogs.DialogCongratulations;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TreeMap;

import server.Backend;

/** J8 Home walls, J9 ordering, J10 group/team/city walls, J27 rewards, J28 coach marks, J29 side menu. */
@RunWith(RobolectricTestRunner.class)
public class WallsTest {
	/**
	 * COACH is Home's coach-mark text on a first visit; EMPTY is the footer of a wall with no
	 * posts.
	 */
	private static final String COACH = "Tap here to write a new post.", EMPTY = "No posts here yet.";
	private Backend backend;

	@Before
	public void setUp() throws InterruptedException {
		// Resets the backend and drops the screens an earlier test started, so the walls show the
		// seed.
		backend = Screens.server();
		// DialogCongratulations.Keeper is cleared through a static call, so whatever an earlier
		// test left there does not carry into this one.
		DialogCongratulations.Keeper.clear();
	}

	@Test
	public void homeShowsTheSixWallsWithThePostsTheServerHolds() throws Exception {
		Activity home = home("marko@example.com", "marko123");
		// Marko's group wall holds the group's private post too; the others only public posts.
		assertWall(wall(home), "North Stand\n", 12, 5, 4, 3, 2);
		// tab clicks the label and then draws 40 frames, so the pager's slide ends before the next
		// wall is read.
		tab(home, "Club");
		assertWall(wall(home), "Belgrade Redhawks\n2 Groups", 12, 6, 5, 3, 2);
		// Takes the first view with id img inside the shown list and scans its bitmaps for the
		// club's red.
		assertTrue("the jersey in the club's red", draws(shownList(home.getWindow().getDecorView()).findViewById(R.id.img), Color.rgb(198, 40, 40)));
		tab(home, "City");
		assertWall(wall(home), "Belgrade, Serbia\n2 Clubs, 3 Groups", 12, 7, 6, 5, 3, 2);
		tab(home, "Country");
		assertWall(wall(home), "Serbia\n3 Clubs, 4 Groups", 12, 7, 6, 5, 3, 2);
		tab(home, "Continent");
		assertWall(wall(home), "Europe\n6 Clubs, 7 Groups", 12, 9, 8, 7, 6, 5, 3, 2);
		// Eleven public posts: the last one comes with the second page (offset 10).
		tab(home, "World");
		assertWall(wall(home), "World\n8 Clubs, 9 Groups", 12, 11, 10, 9, 8, 7, 6, 5, 3, 2, 1);
	}

	@Test
	public void anEmptyWallShowsItsFooterAndPullingItDownReloadsIt() throws Exception {
		backend.user("luis@example.com").put("fan_group_id", 6); // Bear Cave: no posts yet
		Activity home = home("luis@example.com", "luis1234");
		assertTrue(wall(home).contains("Bear Cave\n"));
		assertTrue(wall(home).contains(EMPTY));
		// Added on the server after the wall has loaded; it can show only after a reload.
		backend.posts.put(900, new JSONObject("{id:900, user_id:3, fan_group_id:6, text:'First roar from the cave', type:'text', image:'', url:'',"
				+ " is_public:1, views:0, created:'2015-07-01T10:00:00+0000'}"));
		// pullDown returns once the spinner stops; the new post then replaces the empty footer.
		pullDown(home);
		assertWall(wall(home), "Bear Cave\n", 900);
		assertFalse(wall(home).contains(EMPTY));
	}

	@Test
	public void popularOrderingReordersEveryWallByRatingAndSurvivesARestart() throws Exception {
		Activity home = home("marko@example.com", "marko123");
		// A real touch on the ordering button; 20 frames draw its menu before Popular is clicked.
		tap(home.findViewById(R.id.btn_header_ordering));
		frames(home, 20);
		Screens.click(home, "Popular");
		waitFor(home, "Ordered by popularity");
		// Post 3 has two likes, 5 and 2 one each (5 is newer), 12 and 4 none.
		assertWall(wall(home), "Ordered by popularity", 3, 5, 2, 12, 4);

		// Two more likes for post 12 on the server; the app starts again with the stored choice.
		for (int user : new int[] { 2, 5 })
			backend.votes.add(new JSONObject().put("post_id", 12).put("user_id", user).put("value", 1));
		// A fresh start through Dispatcher, stepping past Splash until Home; the ordering stored
		// earlier must apply again.
		home = Screens.start(Dispatcher.class, null);
		while (!(home instanceof HomeActivity))
			home = Screens.next(home, 30000);
		waitFor(home, "Ordered by popularity");
		// With two more likes, post 12 now leads this wall.
		assertWall(wall(home), "Ordered by popularity", 12, 3, 5, 2, 4);
		tab(home, "World");
		// The World wall has the header "Ordered by rating" and all eleven public posts in this
		// order.
		assertWall(wall(home), "Ordered by rating", 12, 10, 3, 8, 5, 2, 11, 9, 7, 6, 1);
	}

	@Test
	public void groupTeamAndCityWallsOpenFromProfileAndSearch() throws Exception {
		Activity home = home("marko@example.com", "marko123");
		Activity profile = menu(home, "My profile");
		waitFor(profile, "Belgrade Redhawks");
		((View) profile.findViewById(R.id.img_jersey).getParent()).performClick();
		Activity team = Screens.next(profile, 10000);
		assertEquals(TeamWallActivity.class, team.getClass());
		assertWall(wall(team), "Belgrade Redhawks\n2 Groups", 12, 6, 5, 3, 2);

		// The profile's group line is found by its tag; its first clickable span is fired
		// directly, as a tap on the link would fire it.
		TextView member = (TextView) profile.getWindow().getDecorView().findViewWithTag("+member_of_group");
		((Spanned) member.getText()).getSpans(0, member.length(), ClickableSpan.class)[0].onClick(member);
		Activity group = Screens.next(profile, 10000);
		assertEquals(GroupWallActivity.class, group.getClass());
		assertWall(wall(group), "North Stand\n", 12, 5, 4, 3, 2);

		// Home is still under the profile, and its side menu is opened to reach the search field.
		openMenu(home);
		Screens.type(home, R.id.edit_menu_search, "Madr");
		home.findViewById(R.id.btn_menu_search).performClick();
		Activity search = Screens.next(home, 10000);
		waitFor(search, "Madrid");
		// 40 frames draw the results in place, so shown can find the Madrid row inside the visible
		// window.
		frames(search, 40);
		tap(shown(search.getWindow().getDecorView(), "Madrid"));
		Activity city = Screens.next(search, 10000);
		assertEquals(CityWallActivity.class, city.getClass());
		assertWall(wall(city), "Madrid, Spain\n2 Clubs, 2 Groups", 9, 8);
	}

	@Test
	public void rewardsShowTheirDialogOnceAndTheCoin() throws Exception {
		// Points trace: 92 + 5 = 97 after the login, 97 + 10 = 107 after the first post, 107 + 10
		// = 117 after the second.
		backend.user("marko@example.com").put("points_earned", 92);
		// Screens.signIn is called directly, not home(), so last_login keeps its seeded value and
		// this login counts as the day's first.
		Activity home = Screens.signIn("marko@example.com", "marko123");
		// The first login of the day: 5 points.
		assertEquals("Congratulations!\nWelcome back! You earned 5 points for today's login.\nOK\n", dialogText(home));
		assertEquals(97, backend.user("marko@example.com").optInt("points_earned"));
		// press clicks OK and runs the looper; dialog() then gives null because the latest dialog
		// is no longer showing.
		press(dialog(), "OK");
		assertNull(dialogText(home));
		closeCoachMarks(home);

		// The first post: 10 points, its dialog, then the coin; 107 points reach the rank Fan.
		NewPostActivity post = newPost(home, "Coin time");
		assertEquals("Congratulations!\nCongratulations! You earned 10 points for your post.\nOK\n", dialogText(post));
		press(dialog(), "OK");
		// The coin is read before the screen closes; its text and its started and ended animation
		// are checked once finished sees the screen finishing.
		CoinView coin = (CoinView) post.findViewById(R.id.coin);
		finished(post);
		assertEquals("+10", coin.getText().toString());
		assertTrue(coin.getAnimation().hasStarted() && coin.getAnimation().hasEnded());
		assertEquals(107, backend.user("marko@example.com").optInt("points_earned"));
		// The level-up dialog is expected on the profile opened next, not on the post screen.
		Activity profile = menu(home, "My profile");
		assertEquals("Congratulations!\nCongratulations! You reached level Fan.\nOK\n", dialogText(profile));
		press(dialog(), "OK");

		// The second post earns the coin again, without a dialog.
		post = newPost(home, "Coin again");
		finished(post);
		assertEquals("+10", ((CoinView) post.findViewById(R.id.coin)).getText().toString());
		// No dialog other than a progress dialog is showing after the second post.
		assertNull(dialog());
		assertEquals(117, backend.user("marko@example.com").optInt("points_earned"));
	}

	@Test
	public void coachMarksShowOnTheFirstVisitOnly() throws Exception {
		Activity home = Screens.signIn("marko@example.com", "marko123");
		// The day's first login shows the reward dialog; its text is only waited for and then
		// closed, before the coach marks.
		dialogText(home);
		press(dialog(), "OK");
		closeCoachMarks(home);
		assertFalse(Screens.text(home).contains(COACH));

		// A new start of the app: the coach marks must stay away even after the wall loads and 2 s
		// of pumping.
		home = Screens.start(Dispatcher.class, null);
		while (!(home instanceof HomeActivity))
			home = Screens.next(home, 30000);
		wall(home);
		Screens.pump(2000);
		assertFalse(Screens.text(home).contains(COACH));
	}

	@Test
	public void aCoachMarkBelowAButtonStartsAtTheButtonsLowerEdge() throws Exception {
		Activity home = home("marko@example.com", "marko123");
		Screens.click(home, "New post");
		Activity post = Screens.next(home, 10000);
		// "Got it" belongs to the post screen's own coach marks; waiting for it means they are
		// laid out before positions are read.
		waitFor(post, "Got it");
		View video = post.findViewById(R.id.btn_add_video);
		int[] button = new int[2], mark = new int[2];
		video.getLocationOnScreen(button);
		shown(post.getWindow().getDecorView(), "Or add a link to a video.").getLocationOnScreen(mark);
		// The mark's top on screen must equal the video button's top plus its height, that is, the
		// button's lower edge.
		assertEquals(button[1] + video.getHeight(), mark[1]);
	}

	@Test
	public void theSideMenuOpensEachScreenAndSearchesFromThreeCharacters() throws Exception {
		Activity home = home("marko@example.com", "marko123");
		// Billing lays out again on every pre-draw: frames wait for the clock instead of running at once.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Object[][] entries = { { "My profile", ProfileActivity.class }, { "Home", HomeActivity.class }, { "Betting pool", BettingPoolActivity.class },
				{ "Activity packages", BillingActivity.class }, { "Settings", SettingsActivity.class }, { "About", AboutActivity.class } };
		// Each entry is opened from Home through menu(), which opens the drawer, clicks the entry
		// and follows the started Intent.
		for (Object[] entry : entries)
			assertEquals(entry[1], menu(home, (String) entry[0]).getClass());

		openMenu(home);
		Screens.click(home, "Log out");
		// 60 frames let the drawer close and the log-out dialog appear.
		frames(home, 60);
		assertTrue(dialogText(home).contains("Log out on all devices"));
		press(dialog(), "Cancel");
		// After Cancel the session remains: a token still maps to user 1.
		assertTrue(backend.tokens.containsValue(1));

		openMenu(home);
		// Two characters are refused with a toast and start no screen; three are enough.
		Screens.type(home, R.id.edit_menu_search, "Ma");
		home.findViewById(R.id.btn_menu_search).performClick();
		assertEquals("Enter at least 3 characters", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		Screens.type(home, R.id.edit_menu_search, "Mad");
		home.findViewById(R.id.btn_menu_search).performClick();
		Activity search = Screens.next(home, 10000);
		assertEquals(SearchActivity.class, search.getClass());
		waitFor(search, "Search results");
		// The header's left buttons close the search screen; 60 frames give it time to finish.
		search.findViewById(R.id.left_header_btns_container).performClick();
		frames(search, 60);
		assertTrue(search.isFinishing());
	}

	// ---------------------------------------------------------------------------------------------

	/** Signs in once the server has counted today's login, and puts the coach marks away: Home. */
	private Activity home(String email, String password) throws Exception {
		// A last_login of today means the sign-in brings no reward dialog, so the coach marks are
		// the first thing over Home.
		backend.user(email).put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
		Activity home = Screens.signIn(email, password);
		closeCoachMarks(home);
		return home;
	}

	/** Waits for Home's coach marks and taps "Got it". */
	private static void closeCoachMarks(Activity home) {
		// Uses this class's waitFor, which draws frames while it waits.
		waitFor(home, COACH);
		Screens.click(home, "Got it");
		// 40 frames let the coach marks' closing run before the caller reads Home.
		frames(home, 40);
	}

	/** Checks the wall's header and that it lists exactly the server's posts of these ids, in this order, once each. */
	private void assertWall(String wall, String header, int... ids) {
		// The header is checked first; each id's text must then come after the previous one and
		// appear exactly once.
		assertTrue(header + " in\n" + wall, wall.contains(header));
		// at holds the index of the last matched text; starting at -1 lets the first text match at
		// index 0.
		int at = -1;
		for (int id : ids) {
			String text = backend.posts.get(id).optString("text");
			assertTrue(text + " in order in\n" + wall, wall.indexOf(text) > at);
			// indexOf equal to lastIndexOf means a single occurrence, so a post listed twice
			// across pages fails.
			assertEquals(text + " once", wall.indexOf(text), wall.lastIndexOf(text));
			at = wall.indexOf(text);
		}
		// Every other server post's text must be absent, so extra posts fail as well as missing or
		// misordered ones.
		for (JSONObject post : backend.posts.values())
			if (!java.util.Arrays.stream(ids).anyMatch(id -> id == post.optInt("id")))
				assertFalse(post.optString("text") + " in\n" + wall, wall.contains(post.optString("text")));
	}

	/**
	 * The text of the wall on screen, row by row, once loaded: scrolls to its end until the
	 * paginator has loaded every page, then reads each row scrolled into view.
	 */
	private static String wall(Activity screen) {
		ListView list = null;
		long end = System.currentTimeMillis() + 30000;
		// Tries for up to 30 s of real time, pumping 100 ms each turn.
		while (System.currentTimeMillis() < end) {
			Screens.pump(100);
			list = shownList(screen.getWindow().getDecorView());
			// Until the list shows with its header, there is nothing to read yet.
			if (list == null || list.getHeaderViewsCount() == 0)
				continue;
			RecordSetAdapter adapter = (RecordSetAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			// Loading is done when there is no adapter or paginator, or when the paginator reports
			// itself finished.
			if (adapter == null || adapter.getPaginatorView() == null || adapter.getPaginatorView().isFinished())
				break;
			// Scrolls to the last row, where the paginator sits, and checks again on the next
			// turn.
			list.setSelection(list.getCount() - 1);
		}
		// Rows are keyed by adapter position: the TreeMap keeps list order, and putIfAbsent keeps
		// the first reading, so a row visible at several scroll positions counts once.
		Map<Integer, String> rows = new TreeMap<>();
		for (int p = 0; p < list.getCount(); p++) {
			// The list has children only for visible rows, so each position is scrolled into view
			// and pumped 20 ms before reading.
			list.setSelection(p);
			Screens.pump(20);
			for (int c = 0; c < list.getChildCount(); c++)
				rows.putIfAbsent(list.getFirstVisiblePosition() + c, text(list.getChildAt(c)));
		}
		// Scrolls back to the top, so later taps and reads find the start of the wall.
		list.setSelection(0);
		Screens.pump(20);
		return String.join("", rows.values());
	}

	private static ListView shownList(View view) {
		// Only a view that is shown and has a visible rectangle counts, so the list on a pager
		// page off screen is skipped.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return null;
		// The first such list in depth-first order is taken, without looking inside it.
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = shownList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/** The on-screen text view whose text contains the label. */
	private static View shown(View view, String label) {
		// Uses the same visibility rule as shownList; the match is a case-sensitive contains.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(label))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(View view) {
		if (!view.isShown())
			return "";
		// Unlike Screens.text, this does no visible-rectangle check, so a row or dialog partly
		// outside the window is read whole.
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		// Each non-blank text becomes one line; blank texts add nothing.
		StringBuilder out = new StringBuilder(text.isEmpty() ? "" : text + "\n");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			out.append(text(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** Whether a picture under the view has a pixel of this colour. */
	private static boolean draws(View view, int rgb) {
		// Only bitmap drawables are scanned, pixel by pixel; masking with 0xFFFFFF drops alpha, so
		// the colour matches at any opacity.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			for (int x = 0; x < bitmap.getWidth(); x++)
				for (int y = 0; y < bitmap.getHeight(); y++)
					if ((bitmap.getPixel(x, y) & 0xFFFFFF) == (rgb & 0xFFFFFF))
						return true;
		}
		// Children are searched depth first, hidden ones included; the first match ends the
		// search.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (draws(((ViewGroup) view).getChildAt(i), rgb))
				return true;
		return false;
	}

	private static void waitFor(Activity screen, String text) {
		// Unlike Screens.waitFor, draws 5 frames per turn, because some texts appear only while
		// views are drawn; it stops after 30 s and fails with the screen's text.
		for (long end = System.currentTimeMillis() + 30000; !Screens.text(screen).contains(text) && System.currentTimeMillis() < end;)
			frames(screen, 5);
		assertTrue(text + " on\n" + Screens.text(screen), Screens.text(screen).contains(text));
	}

	/** Waits for the screen to close itself. */
	private static void finished(Activity screen) {
		// Draws frames until the screen finishes itself or 30 s pass.
		for (long end = System.currentTimeMillis() + 30000; !screen.isFinishing() && System.currentTimeMillis() < end;)
			frames(screen, 5);
		assertTrue(screen.isFinishing());
	}

	private static void tab(Activity home, String label) {
		Screens.click(home, label);
		frames(home, 40);
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is showing; a ProgressDialog counts as
		// none, so a "Please wait" is not taken for the awaited dialog.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	/** The text of the dialog (other than "Please wait") shown over the screen, waiting up to 5 s for one; null when none shows. */
	private static String dialogText(Activity screen) {
		for (long end = System.currentTimeMillis() + 5000; dialog() == null && System.currentTimeMillis() < end;)
			frames(screen, 5);
		// Read with this class's text, one line per text view in the dialog.
		return dialog() == null ? null : text(dialog().getWindow().getDecorView());
	}

	/** Clicks the dialog's button with this label. */
	private static void press(Dialog dialog, String label) {
		press(dialog.getWindow().getDecorView(), label);
		// Runs what the button's click posted, so the dialog has closed before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean press(View view, String label) {
		// Exact-text match over the whole tree, hidden views included, depth first.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(label))
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (press(((ViewGroup) view).getChildAt(i), label))
				return true;
		return false;
	}

	private static NewPostActivity newPost(Activity home, String text) throws Exception {
		Screens.click(home, "New post");
		// The cast throws ClassCastException if the next screen is not the new-post screen.
		NewPostActivity post = (NewPostActivity) Screens.next(home, 10000);
		Screens.type(post, R.id.edit_comment, text);
		// Post is tapped without waiting; each caller waits for the result it needs.
		press(post.getWindow().getDecorView(), "Post");
		return post;
	}

	private static void openMenu(Activity screen) {
		// A touch rather than performClick, so the header button gets the event as a finger would
		// give it; 60 frames let the drawer slide open.
		tap(screen.findViewById(R.id.btn_header_menu));
		frames(screen, 60);
	}

	/** Opens the side menu, taps the entry and gives the screen it opens once the menu has closed. */
	private static Activity menu(Activity screen, String entry) throws Exception {
		openMenu(screen);
		Screens.click(screen, entry);
		// 60 frames let the drawer close before the started Intent is read.
		frames(screen, 60);
		return Screens.next(screen, 10000);
	}

	/** A finger's tap on the view (down and up at its centre). */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Uses window coordinates at the view's centre; a dy of 0 sends down and up at the same
		// point.
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
	}

	/** Drags a finger down the shown wall from its top and waits for the reload to end. */
	private static void pullDown(Activity screen) {
		ListView list = shownList(screen.getWindow().getDecorView());
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// Starts 10 px below the list's top and drags 400 px down.
		touch(list.getRootView(), at[0] + list.getWidth() / 2f, at[1] + 10, 400);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
		// The drag itself must have started the refresh before its end is reported below.
		assertTrue(swipe.isRefreshing());
		// The spinner starts the reload when its animation ends, which View.draw reports and
		// Robolectric's animations do not: report it as the drawing would.
		for (int i = 0; i < swipe.getChildCount(); i++)
			if (swipe.getChildAt(i) instanceof ImageView)
				ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
		// Draws frames until the reload ends and the spinner stops, for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; swipe.isRefreshing() && System.currentTimeMillis() < end;)
			frames(screen, 5);
		assertFalse(swipe.isRefreshing());
	}

	private static void touch(View root, float x, float y, int dy) {
		// All events share this down time; each move is 20 ms and 20 px after the last, so dy 400
		// gives 20 moves, and the up comes 50 ms after the last move.
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int d = 20; d <= dy; d += 20)
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + d, MotionEvent.ACTION_MOVE, x, y + d, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + dy + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
		// 100 ms of looper time runs what the touch posted, such as the click a tap leads to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Draws n frames of 16 ms: the drawer, the pager and animations move only while drawn. */
	private static void frames(Activity screen, int n) {
		View decor = screen.getWindow().getDecorView();
		// A single canvas is reused for every frame; width and height are at least 1 because a
		// bitmap cannot be empty, even before layout.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			decor.draw(canvas);
			// Each drawn frame advances the looper 16 ms, about 60 frames per second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}
}
