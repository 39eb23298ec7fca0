/*
 * Drives the app's post screens end to end under Robolectric, against an in-process backend taken
 * from Screens.server(), and checks both what the screens show and what the backend's collections
 * hold afterwards. Each test signs in through home(), reaches a post with open() or the new-post
 * screen with newPost(), and acts either through real touch events (tap, drag, touch) or by
 * clicking views found by their label text (press, clickInDialog), which all rely on the recursive
 * find(). Robolectric moves no time on its own, so every action is followed by idling the main
 * looper or by Screens.pump, and frames() draws the window so that animations advance. The backend
 * and the set of screens whose coach marks were dismissed are the state shared within a test.
 */
package com.sellaren.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.sellaren.LoginActivity;
import com.sellaren.R;
import com.sellaren.Gallery;
import com.sellaren.Screens;
import com.sellaren.view.DalmeriaSwitch;
import com.sellaren.web.Services;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Set;

import server.Backend;

/** J11-J17: posts on the walls, their details, comments, votes, shares, media, new posts and shares into the app. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
	/**
	 * Created fresh in setUp for every test; tests seed it (comments, votes, user fields) before
	 * acting and afterwards read its posts, comments, votes, shares and recorded headers.
	 */
	private Backend backend;
	/**
	 * Screen classes whose "Got it" coach marks gotIt has already dismissed; JUnit makes a new
	 * instance per test method, so each test starts with it empty.
	 */
	private final Set<Class<?>> mCoached = new HashSet<>();

	@Before
	public void setUp() throws Exception {
		// The date is written as today's ISO yyyy-MM-dd string in UTC, the form LocalDate.toString
		// produces.
		backend = Screens.server();
		// Marko has logged in today already: no loyalty dialog in the way.
		backend.user("marko@example.com").put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
	}

	@Test
	public void j11_aTappedPostShowsItsDetailsPagedCommentsAndOneMoreView() throws Exception {
		// Adds eleven comments to post 3, with ids 500 to 510 and minutes 10 to 20; the expected
		// count of 12 means one comment existed before, and "Chant number 10" lies past the first
		// page.
		for (int i = 0; i < 11; i++)
			backend.comments.put(500 + i, new JSONObject().put("id", 500 + i).put("post_id", 3).put("user_id", 6).put("text", "Chant number " + i).put("created", "2015-06-03T10:" + (10 + i) + ":00+0000"));
		Activity details = open(home(), "Our new banner is ready.");

		assertTrue(details instanceof PostDetailsActivityAnim);
		String screen = Screens.text(details);
		assertTrue(screen, screen.contains("Our new banner is ready.") && screen.contains("Posted by AnaNorth") && screen.contains("on 02 jun at 10:15"));
		// Screen and backend must both read 52 views after this one opening.
		assertEquals("52", shown(details, "views_"));
		assertEquals("12", shown(details, "comment_count_"));
		assertEquals("Public", shown(details, "is_public_txt"));
		assertEquals("+2", shown(details, "likes_"));
		assertEquals(52, backend.posts.get(3).optInt("views"));
		// Scrolls at most 12 times and keeps appending each screen's text, because rows scrolled
		// away leave the screen; it stops once the last comment has shown.
		for (int i = 0; i < 12 && !screen.contains("Chant number 10"); i++) {
			drag(details, details.findViewById(R.id.list));
			screen += Screens.text(details);
		}
		assertTrue(screen, screen.contains("Looks great!") && screen.contains("Chant number 10"));
		// The backend keys recorded headers by request path, so this proves a request for
		// post/3/comments/10 was made while scrolling.
		assertTrue(backend.headers.containsKey("post/3/comments/10"));
	}

	@Test
	public void j12_aCommentIsAddedAtTheEndAndCountedButAnEmptyOneIsNotSent() throws Exception {
		Activity details = open(home(), "Derby day!");
		// Brings the existing last comment into view, so its position can later be compared with
		// the new one.
		for (int i = 0; i < 5 && !Screens.text(details).contains("Wish I could come!"); i++)
			drag(details, details.findViewById(R.id.list));
		press(details, "Comment");
		// With the field empty, only a toast appears and post 2 keeps its 2 comments on the
		// backend.
		press(details, "Send");
		assertEquals(details.getString(R.string.comment_field_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(2, comments(2));

		Screens.type(details, R.id.edit_comment, "Count me in, I bring the flags");
		press(details, "Send");
		// Gives the send request and its reply time to reach the screen before the toast and count
		// are checked.
		Screens.pump(3000);
		assertEquals("Your comment is added", ShadowToast.getTextOfLatestToast());
		assertEquals("3", shown(details, "comment_count_"));
		assertEquals(3, comments(2));
		for (int i = 0; i < 5 && !Screens.text(details).contains("Count me in"); i++)
			drag(details, details.findViewById(R.id.list));
		String screen = Screens.text(details);
		// The new comment must come after the older one, so it was appended at the end.
		assertTrue(screen, screen.contains("Wish I could come!") && screen.indexOf("Wish I could come!") < screen.indexOf("Count me in, I bring the flags"));
	}

	@Test
	public void j13_aLikeAndADislikeChangeTheCountsOnceOnScreenAndOnTheServer() throws Exception {
		Activity home = home();
		Activity details = open(home, "Group only: tickets");
		// tap sends a down and an up to the button's centre, so the button's own touch handling
		// runs, not just performClick.
		tap(details, details.findViewById(R.id.btn_circle_likes));
		Screens.pump(3000);
		assertEquals("You like this post", ShadowToast.getTextOfLatestToast());
		assertEquals("+1", shown(details, "likes_"));
		// The backend must hold a like (value 1) by user 1 on post 4.
		assertTrue(vote(4, 1));
		int votes = backend.votes.size();
		tap(details, details.findViewById(R.id.btn_circle_dislikes));
		assertEquals(details.getString(R.string.post_disliked), ShadowToast.getTextOfLatestToast());
		// A dislike after a like only shows the post_disliked toast; the backend's vote count
		// stays the same.
		assertEquals(votes, backend.votes.size());
		details.finish();

		// The second post is on the Club wall, so the tab is switched first.
		wall(home, "Club");
		details = open(home, "Watching the match from Vienna");
		tap(details, details.findViewById(R.id.btn_circle_dislikes));
		Screens.pump(3000);
		assertEquals("You don't like this post", ShadowToast.getTextOfLatestToast());
		// The dislike shows -1 while likes stay at 0.
		assertEquals("-1", shown(details, "dislikes_"));
		assertEquals("0", shown(details, "likes_"));
		assertTrue(vote(6, -1));
	}

	@Test
	public void aReplyToACommentKeepsItsParent() throws Exception {
		// Calls Services.comment directly, with no screen involved; the stored comment is then
		// found by its text and must carry parent_id 1.
		Services.comment(home(), 2, 1, "Bring the big drum");
		JSONObject reply = backend.comments.values().stream().filter(c -> c.optString("text").equals("Bring the big drum")).findFirst().get();
		assertEquals(1, reply.optInt("parent_id"));
	}

	@Test
	public void votesOnOnesOwnPostOrTwiceFromAnotherDeviceAreRefused() throws Exception {
		Activity home = home();
		Activity details = open(home, "Who is coming to the training");
		int votes = backend.votes.size();
		tap(details, details.findViewById(R.id.btn_circle_likes));
		// A like on the user's own post only shows a toast.
		assertEquals(details.getString(R.string.you_cant_like_yout_post), ShadowToast.getTextOfLatestToast());
		details.finish();

		details = open(home, "Group only: tickets");
		// Marko voted for it on another device after his wall was loaded.
		backend.votes.add(new JSONObject().put("post_id", 4).put("user_id", 1).put("value", -1));
		tap(details, details.findViewById(R.id.btn_circle_likes));
		Screens.pump(3000);
		assertEquals("You have already voted for this post", ShadowToast.getTextOfLatestToast());
		assertEquals("0", shown(details, "likes_"));
		// Exactly one vote was added, the injected one; the refused like stored nothing and likes
		// still read 0.
		assertEquals(votes + 1, backend.votes.size());
	}

	@Test
	public void j14_aShareGoesToFacebookMailOrAnotherAppAndIsRecorded() throws Exception {
		Activity details = open(home(), "Our new banner is ready.");
		tap(details, details.findViewById(R.id.btn_circle_share));
		// peek leaves the intent queued so Screens.next can still take the share screen; the
		// intent is kept to route the share screen's result back later.
		Intent request = shadowOf(details).peekNextStartedActivityForResult().intent;
		Activity share = Screens.next(details, 5000);
		Screens.click(share, "Share on Facebook");
		// The Facebook content title joins the sharer's name, " shared: " and the post text.
		assertEquals("MarkoRed shared: Our new banner is ready.", ShareDialog.getLastShown().getContentTitle());
		// The Facebook screen covers the share screen, then the user comes back.
		backFromShare(details, request, share);
		// The reward dialog must name the seed's share points followed by " points".
		assertTrue(dialogText().contains(backend.seed.getJSONObject("points").getInt("share") + " points"));

		tap(details, details.findViewById(R.id.btn_circle_share));
		share = Screens.next(details, 5000);
		Screens.click(share, "Share by email");
		// The mail option starts ACTION_SEND aimed at a fixed mail package, with the subject built
		// like the Facebook title.
		Intent mail = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.google.android.gm", mail.getPackage());
		assertEquals("MarkoRed shared: Our new banner is ready.", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Another app on the phone takes shared text.
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.SendActivity");
		// Registers an activity that accepts ACTION_SEND of text/plain in the shadow package
		// manager, so a query for share targets finds one.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(share.getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(share.getPackageManager()).addIntentFilterForActivity(chat, filter);
		Screens.click(share, "Share with another app");
		Intent chooser = shadowOf(share).getNextStartedActivity();
		// With a target present, the send is wrapped in a chooser whose inner intent is addressed
		// to that package.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("com.example.chat", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
	}

	@Test
	public void aShareWhenNoOtherAppTakesTextStartsThePlainSendAndIsRecorded() throws Exception {
		Activity details = open(home(), "Our new banner is ready.");
		tap(details, details.findViewById(R.id.btn_circle_share));
		Intent request = shadowOf(details).peekNextStartedActivityForResult().intent;
		Activity share = Screens.next(details, 5000);
		// No app was registered for shared text here, so the option starts a plain ACTION_SEND
		// instead of a chooser.
		Screens.click(share, "Share with another app");
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("MarkoRed shared: Our new banner is ready.", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share must still be recorded on the backend, as after the Facebook share.
		backFromShare(details, request, share);
	}

	@Test
	public void j15_aPostsFullImageVideoAndSourceOpen() throws Exception {
		Activity home = home();
		wall(home, "World");
		Activity details = open(home, "The harbour is blue and gold tonight.");
		View header = details.findViewById(R.id.image);
		tap(details, header);
		Activity full = Screens.next(details, 5000);
		Screens.pump(3000);
		ImageView image = full.findViewById(R.id.image);
		assertTrue(full instanceof PostDetailsImageFullActivity);
		// Checks the width is positive first, so the size comparison below can't pass as 0 equals
		// 0.
		assertTrue(header.getWidth() > 0);
		// The full-screen image has the same intrinsic size as the header view it was opened from.
		assertEquals(header.getWidth(), image.getDrawable().getIntrinsicWidth());
		assertEquals(header.getHeight(), image.getDrawable().getIntrinsicHeight());
		details.finish();

		details = open(home, "Training highlights");
		tap(details, details.findViewById(R.id.post_details_btn_play));
		Activity player = Screens.next(details, 5000);
		Screens.pump(500);
		// The player screen hosts the fragment; after 500 ms it must hold the post's video id and
		// be playing.
		YouTubeFragment video = (YouTubeFragment) ((FragmentActivity) player).getSupportFragmentManager().findFragmentById(R.id.z__fragment_player);
		assertEquals("Hb3nTz9PqLs", video.getPlayer().getVideoId());
		assertTrue(video.isPlayingVideo());
		details.finish();

		details = open(home, "Read the match report.");
		Screens.click(details, "Visit the post source");
		Intent source = shadowOf(details).getNextStartedActivity();
		// The source link opens ACTION_VIEW with the post's URL as data.
		assertEquals(Intent.ACTION_VIEW, source.getAction());
		assertEquals("http://news.example/match-report", source.getDataString());
	}

	@Test
	public void j16_aPrivatePostWithAPictureFromTheGalleryTopsTheGroupWall() throws Exception {
		Activity home = home();
		// Prepares the gallery with the backend's red.jpg before the pick result below arrives.
		Gallery.picture(home, backend.images.get("red.jpg"));
		Activity post = newPost(home);
		int posts = backend.posts.size();
		press(post, "Post");
		// An empty text is refused with a toast, and no post is created.
		assertEquals(post.getString(R.string.comment_field_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(posts, backend.posts.size());

		Screens.type(post, R.id.edit_comment, "New scarves are here");
		press(post, "Add image");
		clickInDialog("From gallery");
		// Unlike peek, getNext removes the started intent from the queue.
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers a pick result with a content URI, as a gallery app would; comeBack then pauses
		// and resumes the screen as when the user returns.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
		comeBack(post);
		Screens.pump(2000);
		assertNotNull(((ImageView) post.findViewById(R.id.image)).getDrawable());
		Screens.click(post, "This post is public");
		// The switch's text changes only after its animation runs, so frames are drawn before
		// reading it.
		frames(post);
		assertEquals("This post is private", ((DalmeriaSwitch) post.findViewById(R.id.switch_post_publication)).getViewText().getText().toString());
		publish(home, post);

		// On the backend the post has type image, is_public 0, and an image key that exists in the
		// backend's images.
		JSONObject made = post("New scarves are here");
		assertEquals("image", made.optString("type"));
		assertEquals(0, made.optInt("is_public"));
		assertTrue(backend.images.containsKey(made.optString("image")));
		String wall = Screens.text(home);
		// The new post must come before "Group only: tickets", so it tops the wall.
		assertTrue(wall, wall.contains("New scarves are here") && wall.indexOf("New scarves are here") < wall.indexOf("Group only: tickets"));
	}

	@Test
	public void j16_aVideoLinkIsCrawledShownAndPostedPublicly() throws Exception {
		Activity home = home();
		Activity post = newPost(home);
		Screens.type(post, R.id.edit_comment, "Best goals of the derby");
		press(post, "Add video");
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_video_url)).setText("https://www.youtube.com/watch?v=Zt5DerbyGo1");
		// The dialog's URL field was filled directly, then confirmed with OK.
		clickInDialog("OK");
		Screens.pump(3000);
		// After the link is crawled, the screen shows the video's title and a thumbnail image.
		assertTrue(Screens.text(post).contains("YouTube video Zt5DerbyGo1"));
		assertNotNull(((ImageView) post.findViewById(R.id.image)).getDrawable());
		publish(home, post);

		JSONObject made = post("Best goals of the derby");
		assertEquals("video", made.optString("type"));
		// The video id sits under additional_data, while the full link is stored as url.
		assertEquals("Zt5DerbyGo1", made.getJSONObject("additional_data").optString("video_id"));
		assertEquals("https://www.youtube.com/watch?v=Zt5DerbyGo1", made.optString("url"));
		assertEquals(1, made.optInt("is_public"));
		assertTrue(Screens.text(home).contains("Best goals of the derby"));
	}

	@Test
	public void j16_theFirstPostOfAGroupShowsOnItsEmptyWall() throws Exception {
		// Bear Cave has no posts yet; Luis has logged in today already.
		backend.user("luis@example.com").put("fan_group_id", 6).put("last_login", LocalDate.now(ZoneOffset.UTC).toString());
		Activity home = Screens.signIn("luis@example.com", "luis1234");
		gotIt(home);
		Activity post = newPost(home);
		Screens.type(post, R.id.edit_comment, "First roar from the cave");
		publish(home, post);
		assertTrue(Screens.text(home), Screens.text(home).contains("First roar from the cave"));
	}

	@Test
	public void j17_aTextSharedWhileLoggedOutIsKeptThroughLoginAndPosted() throws Exception {
		Screens.network(true);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "What a night at the stadium");
		// Starting the new-post screen with shared text while logged out must open login and
		// finish the new-post screen.
		Activity shared = Screens.start(NewPostActivity.class, send);
		Activity login = Screens.next(shared, 5000);
		assertTrue(login instanceof LoginActivity && shared.isFinishing());
		Screens.type(login, R.id.edit_email, "marko@example.com");
		Screens.type(login, R.id.edit_password, "marko123");
		Screens.click(login, "Sign in");
		// After sign-in, home opens and then a new-post screen with the shared text restored in
		// the comment field.
		Activity home = Screens.next(login, 30000);
		Activity post = Screens.next(home, 30000);
		assertTrue(post instanceof NewPostActivity);
		Screens.pump(3000);
		assertEquals("What a night at the stadium", ((TextView) post.findViewById(R.id.edit_comment)).getText().toString());
		press(post, "Post");
		Screens.pump(3000);
		assertEquals("Your post is published", ShadowToast.getTextOfLatestToast());
		assertNotNull(post("What a night at the stadium"));
	}

	@Test
	public void j17_anImageSharedWhileLoggedInOpensNewPostWithIt() throws Exception {
		Activity home = home();
		Gallery.picture(home, backend.images.get("navy.jpg"));
		// An image share carries its content URI as EXTRA_STREAM.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
		Activity post = Screens.start(NewPostActivity.class, send);
		Screens.pump(2000);
		assertNotNull(((ImageView) post.findViewById(R.id.image)).getDrawable());
		Screens.type(post, R.id.edit_comment, "The harbour from my seat");
		press(post, "Post");
		Screens.pump(3000);
		assertEquals("image", post("The harbour from my seat").optString("type"));
	}

	/* HELPERS --------------------------------------------------------------------------------------------------- */

	private Activity home() throws Exception {
		// Signs in and dismisses the home screen's coach marks the first time in a test.
		Activity home = Screens.signIn("marko@example.com", "marko123");
		gotIt(home);
		return home;
	}

	// Scrolls the wall until the post's text shows, taps it and gives the details screen.
	private Activity open(Activity home, String text) throws Exception {
		// Scrolls the first ListView up to five times until a view containing the text lies inside
		// the window, because tap needs real on-screen coordinates.
		for (int i = 0; i < 5 && find(home.getWindow().getDecorView(), text, false, true) == null; i++)
			drag(home, find(home.getWindow().getDecorView(), ListView.class));
		View post = find(home.getWindow().getDecorView(), text, false, true);
		assertNotNull("No " + text + " on\n" + Screens.text(home), post);
		tap(home, post);
		Activity details = Screens.next(home, 10000);
		gotIt(details);
		return details;
	}

	// Taps a wall's tab.
	private static void wall(Activity home, String tab) {
		// Clicks the tab label, then draws frames so the pager animation runs, then lets the wall
		// load.
		Screens.click(home, tab);
		frames(home);
		Screens.pump(3000);
	}

	// A second of frames: the pager and view animations move only while drawn.
	private static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Draws into a bitmap the size of the window; 60 draws with 16 ms idles advance about 960
		// ms.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			decor.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private Activity newPost(Activity home) throws Exception {
		press(home, "New post");
		Activity post = Screens.next(home, 10000);
		gotIt(post);
		return post;
	}

	// Posts, confirms the points dialog and hands the result back to Home as Android would.
	private void publish(Activity home, Activity post) throws Exception {
		// The home screen's for-result intent is taken before posting, so the new-post screen's
		// result can be routed back to it.
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		press(post, "Post");
		Screens.pump(3000);
		assertEquals("Your post is published", ShadowToast.getTextOfLatestToast());
		// Confirms the points dialog, after which the new-post screen must be finishing.
		clickInDialog("OK");
		Screens.pump(3000);
		assertTrue(post.isFinishing());
		// Robolectric doesn't pass results between screens by itself, so the post screen's result
		// code and intent are handed to home here.
		shadowOf(home).receiveResult(request, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		comeBack(home);
		Screens.pump(1000);
		// Scrolls the wall once after returning, before tests read its text.
		drag(home, find(home.getWindow().getDecorView(), ListView.class));
	}

	private JSONObject post(String text) {
		// Returns the first post whose text equals the argument exactly, or null when none does.
		return backend.posts.values().stream().filter(p -> p.optString("text").equals(text)).findFirst().orElse(null);
	}

	private int comments(int postId) {
		// Counts the backend's comments whose post_id matches.
		return (int) backend.comments.values().stream().filter(c -> c.optInt("post_id") == postId).count();
	}

	private boolean vote(int postId, int value) {
		// Checks for a vote by user 1, the user id the tests use for the signed-in user's votes.
		return backend.votes.stream().anyMatch(v -> v.optInt("post_id") == postId && v.optInt("user_id") == 1 && v.optInt("value") == value);
	}

	// The user comes back from the share target: the share screen closes with its result, and the details screen records the share of post 3.
	private void backFromShare(Activity details, Intent request, Activity share) {
		// Returning from the share target runs pause and resume, after which the share screen must
		// have finished.
		comeBack(share);
		Screens.pump(2000);
		assertTrue(share.isFinishing());
		// Hands the share screen's result to the details screen, whose handling must leave a share
		// of post 3 by user 1 on the backend.
		shadowOf(details).receiveResult(request, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		Screens.pump(3000);
		assertTrue(backend.shares.stream().anyMatch(s -> s.optInt("post_id") == 3 && s.optInt("user_id") == 1));
	}

	// The screen went behind another program's and comes to the front again.
	private static void comeBack(Activity activity) {
		// Calls onPause then onResume on the screen through Instrumentation, as when another
		// program's screen leaves.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
		Screens.pump(300);
	}

	// The first-run coach marks of a screen, once per screen.
	private void gotIt(Activity activity) {
		// add returns false for a class already seen, so marks are dismissed at most once per
		// screen class in a test.
		if (!mCoached.add(activity.getClass()))
			return;
		// Waits up to 30 times 100 ms for the label, then clicks it.
		for (int i = 0; i < 30 && !Screens.text(activity).contains("Got it"); i++)
			Screens.pump(100);
		Screens.click(activity, "Got it");
	}

	private static String shown(Activity activity, String key) {
		// Without the icon font's sign.
		return ((TextView) activity.getWindow().getDecorView().findViewWithTag("+" + key)).getText().toString().replaceAll("[\ue000-\uf8ff]", "").trim();
	}

	private static String dialogText() {
		StringBuilder text = new StringBuilder();
		// Joins the text of every TextView in the latest dialog, one per line, in depth-first
		// order.
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	private static void clickInDialog(String label) {
		// Needs an exact label match but doesn't check the view's window rectangle.
		press(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label, true, false));
	}

	private static void press(Activity activity, String label) {
		press(find(activity.getWindow().getDecorView(), label, true, false));
	}

	// Clicks the view that takes a tap on this text.
	private static void press(View view) {
		// Walks up to the first ancestor with click listeners, so a label inside a clickable row
		// clicks the row.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		// Runs the tasks the click posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A shown view (on screen, for onScreen) whose text equals label (or contains it, for exact false), or of the given class.
	private static View find(View view, Object what, boolean exact, boolean onScreen) {
		// Hidden subtrees are skipped, and with onScreen also views outside the window's visible
		// area; the search is depth-first and returns the first match in child order.
		if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect()))
			return null;
		// A Class matches by isInstance; a string matches a TextView's text, buttons included, by
		// equality or containment.
		if (what instanceof Class ? ((Class<?>) what).isInstance(view)
				: view instanceof TextView && (exact ? ((TextView) view).getText().toString().equals(what) : ((TextView) view).getText().toString().contains((String) what)))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), what, exact, onScreen);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View find(View view, Class<?> cls) {
		// exact is ignored when a class is searched for.
		return find(view, cls, true, true);
	}

	// A finger touching the middle of the view and lifting.
	private static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// fromY equals toY and moves is 1, so no move events are sent: a down and an up at the
		// same point.
		touch(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, at[1] + view.getHeight() / 2f, 1);
		Screens.pump(500);
	}

	// A finger dragging the list upwards over 60 % of its height.
	private static void drag(Activity activity, View list) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// The finger goes from 80 % to 20 % of the list's height, so the list scrolls toward later
		// rows.
		touch(activity, at[0] + list.getWidth() / 2f, at[1] + list.getHeight() * 0.8f, at[1] + list.getHeight() * 0.2f, 10);
		Screens.pump(1500);
	}

	private static void touch(Activity activity, float x, float fromY, float toY, int moves) {
		View decor = activity.getWindow().getDecorView();
		// All events share one down time; for moves 10, fromY 800 and toY 200, moves go to 740,
		// 680 and so on down to 260 at 20 ms steps, and the up comes at 200 after 200 ms.
		long start = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i < moves; i++) {
			decor.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / moves, 0));
			// Advances the main looper 20 ms between moves, keeping it in step with the event
			// times.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(start, start + moves * 20, MotionEvent.ACTION_UP, x, toY, 0));
	}
}
