/*
 * Robolectric tests of the framework layers the app's jobs rest on: RemoteContent requests and
 * parsing, Record and RecordSet conversion and value rules, XML paths, ImageRecord loading,
 * RemoteAsyncTask callbacks, Synchronization, Global helpers and some DalmeriaActivity bindings.
 * Most request tests start a JDK HttpServer on a free loopback port through serve, which stores
 * each request body in the body field; the After method stops it. A raw socket server from
 * dropping sends a response cut short, to test how reads fail. Tests that need the app's full
 * backend or screens use Screens.server and Screens.start.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;
import com.dalmeria.studio.view.DalmeriaPicker;
import com.sellaren.LoginActivity;
import com.sellaren.R;
import com.sellaren.Screens;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.Backend;

/** The framework rules the jobs rest on, each through the framework's own code. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	/**
	 * Set by serve or by the sync test; stop shuts it after each test, and a test may call stop
	 * itself to start a new one.
	 */
	private HttpServer server;
	/**
	 * Body of the latest request, written on the server's thread and read by the test once the
	 * request has returned.
	 */
	private String body;

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/** A server on a free port that records the request body and answers the given text. */
	private String serve(String answer) throws IOException {
		// Port 0 lets the system choose a free port; the URL built below reads the port back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count, which differs from the string length when
			// the answer has non-ASCII characters such as the byte-order mark.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Posts the params to the URL and returns the JSON answer as a Record.
	 */
	private static Record post(String url, Record params) throws Exception {
		return RemoteContent.readJSON(RemoteContent.HTTP_METHOD.POST, url, params, RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void requestSendsJsonAndFileAsBase64JpegAndReadsTheEnvelope() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes a real 8 by 6 JPEG file, so the upload carries bytes that can be decoded
			// again.
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The answer starts with a byte-order mark before the JSON.
		String url = serve("\uFEFF{\"meta\":{\"code\":200},\"response\":{\"success\":true,\"data\":{\"user\":{\"id\":7,\"nick\":\"Ana\"},"
				+ "\"posts\":[{\"id\":1},{\"id\":2}],\"tags\":[\"a\",\"b\"],\"seen\":null}}}");

		// A File value in the params is sent as Base64 text of the image in the JSON body.
		Record answer = post(url, new Record("email", "a@b.c", "age", 30, "photo", photo));

		JSONObject sent = new JSONObject(body);
		assertEquals("a@b.c", sent.getString("email"));
		assertEquals(30, sent.getInt("age"));
		// The MIME decoder also accepts line breaks in the Base64 text; FF D8 opens every JPEG,
		// and a decoded width of 8 shows the image came through whole.
		byte[] jpeg = Base64.getMimeDecoder().decode(sent.getString("photo"));
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(8, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// The BOM is dropped; nested objects become Records, object arrays RecordSets, other arrays String[].
		assertEquals(200, (int) answer.getRecord("meta").getInt("code"));
		Record response = answer.getRecord("response");
		assertTrue(response.getBool("success"));
		Record data = response.getRecord("data");
		assertEquals(7, (int) data.getRecord("user").getInt("id"));
		assertEquals("Ana", data.getRecord("user").get("nick"));
		RecordSet posts = data.getRecordSet("posts");
		assertEquals(2, posts.size());
		assertEquals(2, (int) posts.get(1).getInt("id"));
		assertEquals("b", ((String[]) data.getObject("tags"))[1]);
		// A key whose JSON value is null stays in the record with a null value.
		assertTrue(data.containsKey("seen"));
		assertNull(data.getObject("seen"));
	}

	@Test
	public void answerArrayIsWrappedAndNonJsonRaises() throws Exception {
		// A top-level array is wrapped under the key "array" as a RecordSet; with null params the
		// request body is empty.
		Record answer = post(serve("[{\"id\":3},{\"id\":4}]"), null);
		assertEquals(4, (int) answer.getRecordSet("array").get(1).getInt("id"));
		assertEquals("", body);
		// Stops the first server so the next serve can start a new one on a new port.
		stop();
		try {
			// An HTML answer cannot be parsed as JSON, so the call must throw JSONException.
			post(serve("<html>502 Bad Gateway</html>"), new Record("a", 1));
			fail("a non-JSON answer must raise");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void recordJsonRoundTripAndValueRules() throws Exception {
		// A JSONArray of objects becomes a RecordSet of Records.
		RecordSet help = new RecordSet(new JSONArray("[{\"title\":\"Walls\",\"n\":1},{\"title\":\"Posts\",\"n\":2}]"));
		Record record = new Record("s", "x", "i", 5, "b", false, "help", help);
		JSONObject json = record.toJSON();
		assertEquals("x", json.getString("s"));
		assertEquals(5, json.getInt("i"));
		assertFalse(json.getBoolean("b"));
		// A RecordSet goes out as a JSON array of objects, as Services stores the help pages.
		Record back = new Record(new JSONObject(new JSONObject().put("help", help.toJSON()).toString()));
		assertEquals("Posts", back.getRecordSet("help").get(1).get("title"));
		assertEquals(2, (int) back.getRecordSet("help").get(1).getInt("n"));
		// Inside a record too, nested records and sets go out as JSON objects and arrays.
		assertEquals("Posts", json.getJSONArray("help").getJSONObject(1).getString("title"));
		JSONObject nested = new Record(new JSONObject("{\"user\":{\"team\":{\"id\":3}},\"tags\":[\"a\",\"b\"]}")).toJSON();
		assertEquals(3, nested.getJSONObject("user").getJSONObject("team").getInt("id"));
		assertEquals("b", nested.getJSONArray("tags").getString(1));

		Record values = new Record(new JSONObject("{\"one\":\"1\",\"yes\":\"Yes\",\"on\":\"on\",\"zero\":0,\"seven\":7,"
				+ "\"no\":\"no\",\"word\":\"abc\",\"null\":null,\"text\":\"null\"}"));
		// getBool is true for "1", "Yes", "on" and 7, false for 0 and "no", and null for a missing
		// key.
		for (String key : new String[] { "one", "yes", "on", "seven" })
			assertTrue(key, values.getBool(key));
		assertFalse(values.getBool("zero"));
		assertFalse(values.getBool("no"));
		assertNull(values.getBool("missing"));
		assertEquals(7, (int) values.getInt("seven"));
		assertEquals(1, (int) values.getInt("one"));
		// getInt gives 0 for a missing key, a JSON null, the text "null" and non-numeric text,
		// while "1" and 7 parse as numbers.
		for (String key : new String[] { "missing", "null", "text", "word" })
			assertEquals(key, 0, (int) values.getInt(key));
		// get returns an empty string, not null, for a missing key.
		assertEquals("", values.get("missing"));

		// Each #n# takes the n-th name, also after a longer name has moved the text.
		String[] months = new DateFormatSymbols(Locale.US).getMonths();
		// For 2015-06-01 the pattern gives "#6# 1 to #7#"; #6# becomes months[5], "June", and #7#
		// becomes months[6], "July".
		assertEquals("June 1 to July", new Record("d", "2015-06-01").formatDate("d", "'#'M'#' d 'to #7#'", months));
		// A malformed escape drops its own pair only.
		Record query = Record.parseQuery("q=50%+off&page=2");
		assertEquals("2", query.get("page"));
		assertFalse(query.containsKey("q"));
	}

	@Test
	public void xmlPathToALeafOrToRepeatedTagsBecomesARecord() throws Exception {
		XMLNode root = RemoteContent.parseXML(new ByteArrayInputStream(
				"<club><name>Redhawks</name><fans><fan>Ana</fan><fan>Marko</fan></fans></club>".getBytes(StandardCharsets.UTF_8)));
		// A path ending at a leaf puts its text under "data"; a path to a parent of repeated fan
		// tags gives a RecordSet under "fan", one Record for each tag.
		assertEquals("Redhawks", root.toRecord("club/name").get("data"));
		assertEquals("Marko", root.toRecord("club/fans").getRecordSet("fan").get(1).get("data"));
	}

	@Test
	public void imageLoadsAreTrackedFoundOnDiskAndReportOffline() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File photo = new File(app.getCacheDir(), "stand.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Screens.network(true);
		// A running load is known by its URL: cancelled by it, it delivers nothing.
		assertNull(load(new ImageRecord(photo.getPath(), 40, 30, false, ImageRecord.MODE_MATCH), true));
		// Without a size the file comes at its own size.
		assertEquals(80, load(new ImageRecord(photo.getPath(), null, null, false, ImageRecord.MODE_NONE), false).getBitmap().getWidth());
		// Wrap mode keeps the jpg as a PNG, where the next load looks for it.
		ImageRecord wrap = new ImageRecord(photo.getPath(), 40, 30, false, ImageRecord.MODE_WRAP);
		load(wrap, false);
		// The cache file is checked on disk after the wrap-mode load has delivered.
		assertTrue(wrap.getCacheStorage(app).isFile());

		// With the network off, loading the image reports error -1 to the completion listener set
		// on the record.
		Screens.network(false);
		final int[] error = { 0 };
		ImageRecord offline = new ImageRecord(photo.getPath(), 40, 30, false, ImageRecord.MODE_MATCH);
		offline.setOnLoadingCompleteListener(new TaskListener<Drawable>() {
			@Override
			public void onSuccess(Drawable result) {
			}

			@Override
			public void onError(int errorResId) {
				error[0] = errorResId;
			}
		});
		// No drawable listener is passed; only the completion listener set above hears the error.
		offline.getDrawable(app, (TaskListener<BitmapDrawable>) null);
		assertEquals(-1, error[0]);
	}

	/** Loads the image, cancelled by its URL at once when asked; what it delivered. */
	private static BitmapDrawable load(ImageRecord image, boolean cancel) {
		// One-element array so the anonymous listener can store the result.
		final BitmapDrawable[] loaded = { null };
		image.getDrawable(RuntimeEnvironment.getApplication(), new TaskListener<BitmapDrawable>() {
			@Override
			public void onSuccess(BitmapDrawable result) {
				loaded[0] = result;
			}

			@Override
			public void onError(int errorResId) {
			}
		});
		// Cancelling by URL right after the start, so the load is still running.
		if (cancel)
			ImageRecord.cancelLoading(image.getURL());
		// Pumps in 50 ms steps, up to 1 s after a cancel or 10 s otherwise, and stops as soon as
		// something arrives.
		for (int i = 0; i < (cancel ? 20 : 200) && loaded[0] == null; i++)
			Screens.pump(50);
		return loaded[0];
	}

	/** Records which callback ran; doInBackground runs the given job. */
	private static class Task extends RemoteAsyncTask<String> {
		final java.util.concurrent.Callable<String> job;
		/**
		 * Null until one of the five callbacks runs; run polls this field.
		 */
		String ended;

		Task(java.util.concurrent.Callable<String> job) {
			this.job = job;
		}

		@Override
		protected String doInBackground() throws Exception {
			return job.call();
		}

		@Override
		protected void onSuccess(String result) {
			ended = "success:" + result;
		}

		@Override
		protected void onCancelled() {
			ended = "cancelled";
		}

		@Override
		protected void onError_NoNetwork() {
			ended = "no network";
		}

		@Override
		protected void onError_NetworkTimeout() {
			ended = "timeout";
		}

		@Override
		protected void onError_Other(Exception e) {
			ended = "error:" + e.getMessage();
		}
	}

	/**
	 * Starts the task with the app context and timeout, then pumps for up to 20 s of wall-clock
	 * time; it returns null if no callback ran by then.
	 */
	private static String run(Integer timeout, java.util.concurrent.Callable<String> job) {
		Task task = new Task(job);
		task.execute(RuntimeEnvironment.getApplication(), timeout);
		for (long end = System.currentTimeMillis() + 20000; task.ended == null && System.currentTimeMillis() < end;)
			Screens.pump(50);
		return task.ended;
	}

	@Test
	public void asyncTaskEndsInTheRightCallback() {
		Screens.network(false);
		// With the network off the task ends in onError_NoNetwork.
		assertEquals("no network", run(null, () -> "never"));
		Screens.network(true);
		assertEquals("success:ok", run(30, () -> "ok"));
		// An exception thrown by the job reaches onError_Other with its own message.
		assertEquals("error:boom", run(30, () -> {
			throw new IllegalStateException("boom");
		}));
		// A SocketTimeoutException from the job counts as a timeout even with no timeout given.
		assertEquals("timeout", run(null, () -> {
			throw new SocketTimeoutException("read timed out");
		}));
		// A job that sleeps past the given timeout of 1 ends in the timeout callback well within
		// run's 20 s wait.
		assertEquals("timeout", run(1, () -> {
			Thread.sleep(15000);
			return "late";
		}));
	}

	@Test
	public void readJsonWithParamsSendsThem() throws Exception {
		// The three-argument readJSON also sends the params as a JSON body.
		RemoteContent.readJSON(serve("{\"sync\":{}}"), new Record("device", "tablet"), RuntimeEnvironment.getApplication());
		assertEquals("tablet", new JSONObject(body).getString("device"));
	}

	/** A server on a free port that answers each request with the start of a text and drops the connection. */
	private static ServerSocket dropping() throws IOException {
		// Loopback only, with a backlog of 5 waiting connections.
		ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!socket.isClosed())
				try (Socket client = socket.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads and drops the request headers up to the blank line, then answers.
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
						;
					// The chunk header announces 0x400, that is 1024 bytes, but only "First
					// line\n" follows before the socket closes, so the body ends early.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nFirst line\n".getBytes(StandardCharsets.UTF_8));
				} catch (IOException closed) {
				}
		}).start();
		return socket;
	}

	@Test
	public void aTextOrCopyCutShortRaises() throws Exception {
		try (ServerSocket socket = dropping()) {
			String url = "127.0.0.1:" + socket.getLocalPort() + "/terms.txt";
			try {
				RemoteContent.readText(url);
				fail("a text cut short must raise");
			} catch (IOException expected) {
			}
			try {
				// copyStream must pass on the IOException from the cut-short stream rather than
				// return what it had copied.
				Global.copyStream(new URL("http://" + url).openStream(), new ByteArrayOutputStream());
				fail("a copy cut short must raise");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void anImageAddressWithoutSchemeIsShown() throws Exception {
		Backend backend = Screens.server();
		Context app = RuntimeEnvironment.getApplication();
		ImageView view = new ImageView(app);
		// The address has no scheme; the test waits up to 3 s until the drawable is no longer the
		// one set right after the call.
		RemoteContent.readImage(app, view, "localhost:8090/images/red.jpg");
		Drawable placeholder = view.getDrawable();
		for (int i = 0; i < 60 && view.getDrawable() == placeholder; i++)
			Screens.pump(50);
		byte[] red = backend.images.get("red.jpg");
		// The shown drawable must have the width of red.jpg as the backend serves it.
		assertEquals(BitmapFactory.decodeByteArray(red, 0, red.length).getWidth(), view.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aSecondSyncWhileOneRunsIsRefused() throws Exception {
		// asked opens once the server has the first request; answer holds that request open until
		// the second execute has been tried.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] out = "{\"meta\":{},\"sync\":{\"time\":\"20240501120000\",\"changes\":0,\"data\":{}}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
		Context app = RuntimeEnvironment.getApplication();
		Synchronization sync = new Synchronization(app) {
			@Override
			protected String defineURL(Context context) {
				return url;
			}

			@Override
			protected SQLModel[] defineUsedModels(Context context) {
				return new SQLModel[0];
			}
		};
		// The first sync runs on its own thread and stays blocked in the server handler until
		// answer is counted down.
		Thread first = new Thread(() -> {
			try {
				sync.execute(null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		first.start();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		try {
			// A second execute on the same instance while the first waits must throw.
			sync.execute(null, null);
			fail("a second sync on the same instance must be refused while the first runs");
		} catch (Exception expected) {
		} finally {
			// Releases the server in every case, so the first sync can finish and join returns.
			answer.countDown();
		}
		first.join(10000);
		// The time from the answer is stored as the last sync time once the first sync completes.
		assertEquals("20240501120000", Synchronization.getLastSyncTime(app));
	}

	@Test
	public void wifiTabletWithNoFixHeldInLandscape() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A fixed ANDROID_ID value, so getUUID cannot depend on the device settings.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// No telephony: no device id and no SIM.
		assertEquals(36, Global.getUUID(app).length());
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		// No location known yet, and a place given without a comma.
		assertNull(Global.getDistance(screen, "45.81, 15.98"));
		// A place given as a single number, with no comma, gives null as well.
		assertNull(Global.getDistance(screen, "45.81"));
		// A tablet whose natural orientation is landscape, held that way: rotation 0.
		RuntimeEnvironment.setQualifiers("+land");
		// Rotation 0 on a display whose natural orientation is landscape must still count as
		// landscape.
		shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		assertTrue(Global.isLandscape(app));
	}

	@Test
	public void emptyFieldAndBadEmailShowTheirMessages() throws Exception {
		Backend backend = Screens.server();
		Screens.network(true);
		Activity screen = Screens.start(Dispatcher.class, null);
		// Follows each screen the dispatcher opens, waiting up to 30 s for each, until the login
		// screen appears; a null next screen ends the loop.
		while (screen != null && !(screen instanceof LoginActivity))
			screen = Screens.next(screen, 30000);
		// With both fields empty, the email check comes first.
		Screens.click(screen, "Sign in");
		assertEquals("Enter your email address", ShadowToast.getTextOfLatestToast());
		Screens.type(screen, R.id.edit_email, "marko@example.com");
		Screens.click(screen, "Sign in");
		assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());
		// The e-mail rule as the registration and invite screens add it.
		((DalmeriaActivity) screen).prepareField(R.id.edit_email, false, new Rule(Rule.EMAIL, screen.getString(R.string.Email_address__bad_format)));
		// "marko@example" has no dot after the @, so the email rule added above rejects it before
		// the request.
		Screens.type(screen, R.id.edit_email, "marko@example");
		Screens.type(screen, R.id.edit_password, "marko123");
		Screens.click(screen, "Sign in");
		assertEquals("The email address is not valid", ShadowToast.getTextOfLatestToast());
		Screens.pump(500);
		// The backend keeps request headers by path; no entry for "me/login" shows the form never
		// sent a request.
		assertNull("no request may leave", backend.headers.get("me/login"));
	}

	@Test
	public void aDateBindsToADatePickerInItsOwnMonth() throws Exception {
		DalmeriaActivity screen = Screens.start(LoginActivity.class, null);
		DatePicker picker = new DatePicker(screen);
		// The tag "+birth_date" binds the picker to that key of the record.
		picker.setTag("+birth_date");
		screen.applyRecordOnLayout(new Record("birth_date", "1995-12-14"), picker);
		assertEquals(1995, picker.getYear());
		// DatePicker months count from 0, so December is 11.
		assertEquals(11, picker.getMonth());
		assertEquals(14, picker.getDayOfMonth());
	}

	@Test
	public void anAfternoonTimeSetInTheDateTimeDialogStaysAfternoon() throws Exception {
		Activity screen = Screens.start(LoginActivity.class, null);
		TextView field = new TextView(screen);
		DalmeriaPicker picker = new DalmeriaPicker(screen, field);
		picker.showDateTimePicker();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The time picker is the second child of the dialog's view.
		TimePicker time = (TimePicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		time.setCurrentHour(15);
		time.setCurrentMinute(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.pump(100);
		// 15 stays 15 in the 24-hour text, not 03.
		assertTrue(field.getText().toString(), field.getText().toString().endsWith(" 15:00:00"));
		picker.showDateTimePicker();
		time = (TimePicker) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
		// Opening the dialog again reads the hour back from the field, still 15.
		assertEquals(15, (int) time.getCurrentHour());
	}

	@Test
	public void aNullKeyboardListenerStopsTheOneSetBefore() throws Exception {
		DalmeriaActivity screen = Screens.start(LoginActivity.class, null);
		final int[] told = { 0 };
		screen.setSoftKeyboardStateListener(new SoftKeyboardStateListener() {
			public void onShow() {
				told[0]++;
			}

			public void onHide() {
				told[0]++;
			}
		});
		// One global layout pass makes the listener hear one change, onShow or onHide.
		screen.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, told[0]);
		// Setting null removes the earlier listener, so the next layout pass leaves the count at
		// 1.
		screen.setSoftKeyboardStateListener(null);
		screen.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, told[0]);
	}
}
