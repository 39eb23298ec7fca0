/*
 * Robolectric tests that drive the development tools screen, SMS sending and the Timer helper
 * through their real code. The log upload goes to the local backend from Screens.server, whose
 * logs list the tests read back. setUp turns the network on before every test, so a test that
 * forces the app offline must switch it back itself. The tools tests start the screen by a
 * class-name intent, click entries by label and check what Screens.text reads. The SMS tests fire
 * the pending intents the shadow SmsManager recorded, and the timer test reads Timer's output back
 * from ShadowLog under the TIMER tag.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dalmeria.studio.data.DBAdmin;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.sellaren.AppModel;
import com.sellaren.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.Backend;

/** The framework parts with no app screen: development tools (J31), SMS (J32), Timer (J33). */
@RunWith(RobolectricTestRunner.class)
public class FrameworkJobsTest {

	/**
	 * Backend from Screens.server; its logs list fills with one JSON object for each log the
	 * send-log tool uploads.
	 */
	private Backend backend;
	private Context app;

	/**
	 * Runs before each test, so a network state forced by an earlier test does not carry over.
	 */
	@Before
	public void setUp() {
		backend = Screens.server();
		app = RuntimeEnvironment.getApplication();
		Screens.network(true);
	}

	/* J31 ------------------------------------------------------------------------------------------------- */

	@Test
	public void developmentToolsBrowseTheDatabaseAndSendTheLog() throws Exception {
		// Writes straight into the database file named "studio", so the DbAdmin browser has
		// exactly one known table with one row to list.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("studio"), null);
		db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, title TEXT)");
		db.execSQL("INSERT INTO notes (title) VALUES ('Derby day')");
		db.close();

		Activity tools = tools();
		// The tools list is the first child of the content view, and the list's own first child is
		// the scrolled content whose height is the scroll target.
		ScrollView list = (ScrollView) ((ViewGroup) tools.findViewById(android.R.id.content)).getChildAt(0);
		String shown = Screens.text(tools);
		// The text is read before and after scrolling to the end and both reads are joined, so a
		// tool counts as shown if either read has its label.
		list.scrollTo(0, list.getChildAt(0).getHeight());
		shown += Screens.text(tools);
		// Each label must be in the joined text; on failure the message prints the whole text.
		for (String tool : new String[] { "Network options", "WiFi", "DbAdmin", "Reset Synchronization timer", "Clear log", "Send log to Acme", "Print key hash" })
			assertTrue(tool + " in\n" + shown, shown.contains(tool));

		Screens.click(tools, "DbAdmin");
		// Screens.next waits up to 5000 ms for the screen the click opens.
		Activity tables = Screens.next(tools, 5000);
		assertTrue(tables instanceof DBAdmin);
		// The tables screen lists each table with its row count in brackets, "notes (1)" for the
		// single row inserted above.
		assertTrue(Screens.text(tables), Screens.text(tables).contains("TABLES\nnotes (1)"));
		Screens.click(tables, "notes (1)");
		Activity rows = Screens.next(tables, 5000);
		assertTrue(Screens.text(rows), Screens.text(rows).contains("Derby day"));

		// A new tools screen is started for the log upload after the DbAdmin screens were opened
		// from the first one.
		tools = tools();
		Screens.click(tools, "Send log to Acme");
		sendLog("Crash after opening a post");
		// Polls in 100 ms steps, at most 300 times, so up to 30 s, until the backend has recorded
		// a log; the extra 200 ms pump gives the toast and finish that follow the upload time to
		// run.
		for (int i = 0; i < 300 && backend.logs.isEmpty(); i++)
			Screens.pump(100);
		Screens.pump(200);
		assertEquals(1, backend.logs.size());
		JSONObject log = backend.logs.get(0);
		assertEquals("Crash after opening a post", log.getString("comment"));
		assertEquals("com.sellaren", log.getString("package"));
		// Only checks that some log text was sent, not what it holds.
		assertTrue(log.getString("log").length() > 0);
		assertEquals("Logs have been successfully sent to Acme", ShadowToast.getTextOfLatestToast());
		assertTrue(tools.isFinishing());
	}

	@Test
	public void forcedOfflineTheLogIsNotSent() throws Exception {
		// "None" is the forced-offline network option; choosing it closes the tools screen.
		Activity tools = tools();
		Screens.click(tools, "None");
		assertTrue(tools.isFinishing());
		// The finally block picks "Auto" on a new tools screen even when an assertion fails, so
		// the forced-offline choice does not outlast this test; the last assert checks that the
		// network check passes again.
		try {
			tools = tools();
			Screens.click(tools, "Send log to Acme");
			sendLog("never sent");
			Screens.pump(500);
			// The toast text is compared letter for letter as the app writes it.
			assertEquals("Error: Sending logs reqires active network connection", ShadowToast.getTextOfLatestToast());
			assertTrue(backend.logs.isEmpty());
		} finally {
			Screens.click(tools(), "Auto");
		}
		assertTrue(Global.hasNetworkConnection(app));
	}

	@Test
	public void theModelSavesEveryRowOfABatchAndGivesAnIgnoredRowNoId() throws Exception {
		// An anonymous AppModel that registers only itself, on a "notes" table with a unique title
		// and a blob column, with debug output off.
		SQLModel notes = new AppModel(app) {
			private static final long serialVersionUID = 1L;
			protected SQLModel[] registeredModels() {return new SQLModel[] { this };}
			protected Table setTable() {return new Table("notes", new String[] { "title TEXT UNIQUE", "photo BLOB" });}
			protected boolean debugEnabled() {return false;}
		};
		// Only the two single saves run between openHandle and closeHandle; the saveAll below runs
		// after the handle is closed.
		SQLModel.openHandle();
		try {
			// save returns the id of the new row, 1 for the first row of the new table.
			assertEquals(1, (int) notes.save(new Record("title", "Derby day")));
			// A second "Derby day" breaks the unique title: it is not saved and takes no other row's id.
			Record again = new Record("title", "Derby day");
			assertEquals(0, (int) notes.save(again));
			assertFalse(again.containsKey("id"));
		} finally {
			SQLModel.closeHandle();
		}
		// New rows, one with a picture's bytes, then a change to the first row.
		notes.saveAll(new RecordSet(new Record("title", "Kick-off"), new Record("title", "Team photo", "photo", new byte[] { 1, 2, 3 }),
				new Record("title", "Half time"), new Record("id", 1, "title", "Derby night")));
		// The batch adds three titles and the record with id 1 renames "Derby day" to "Derby
		// night", so ORDER BY title gives these four.
		assertEquals("[Derby night, Half time, Kick-off, Team photo]", notes.query("SELECT title FROM notes ORDER BY title").getValuesListByKey("title").toString());
		// SQLite's length() of a blob counts its bytes, 3 here; the value comes back from query as
		// the string "3".
		assertEquals("3", notes.query("SELECT length(photo) AS n FROM notes WHERE title = 'Team photo'").get(0).get("n"));
	}

	/** Opens the tools by an intent naming the screen, as another app or adb would. */
	private Activity tools() {
		// setClassName makes the intent name its target by the class name alone.
		Intent intent = new Intent().setClassName(app, "com.dalmeria.studio.DevelopmentActivity");
		return Screens.start(DevelopmentActivity.class, intent);
	}

	/** Types the comment into the "Additional comment" dialog and presses Send. */
	private void sendLog(String comment) {
		// Takes the latest dialog, so it must be called right after the click that opens the
		// comment dialog; the 100 ms pump after Send lets its work start.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Additional comment", shadowOf(dialog).getTitle().toString());
		findEdit(dialog.getWindow().getDecorView()).setText(comment);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.pump(100);
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree has
	 * none.
	 */
	private static EditText findEdit(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/* J32 ------------------------------------------------------------------------------------------------- */

	@Test
	public void smsIsSentAndReportsSentAndDelivered() throws Exception {
		List<String> reports = new ArrayList<>();
		// The setters return the message itself, so sendSMS runs on the object that carries both
		// listeners.
		new SmsMessage(app, "+38591000111", "Meet at the north gate")
				.setSendReceiver(listener("sent", reports))
				.setDeliveryReceiver(listener("delivered", reports))
				.sendSMS();

		// The shadow keeps the parameters of the last text sent; firing its sent and delivery
		// intents with RESULT_OK plays the part of the system reports.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+38591000111", sms.getDestinationAddress());
		assertEquals("Meet at the north gate", sms.getText());
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		sms.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		Screens.pump(50);
		// The reports arrive in the order the two intents were fired.
		assertEquals("[sent ok, delivered ok]", reports.toString());
	}

	@Test
	public void smsFailureIsReportedOnceAndListenersAreOptional() throws Exception {
		List<String> reports = new ArrayList<>();
		// Only a send listener is set, so the message goes out with no delivery intent.
		new SmsMessage(app, "+38591000111", "No signal").setSendReceiver(listener("sent", reports)).sendSMS();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertNull(sms.getDeliveryIntent());
		sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		Screens.pump(50);
		// The same sent intent fired again with RESULT_OK adds nothing: after the error the
		// message reports no more.
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		Screens.pump(50);
		assertEquals("[sent error " + SmsManager.RESULT_ERROR_NO_SERVICE + "]", reports.toString());

		// With no listener at all the message is sent with no sent intent.
		new SmsMessage(app, "+38591000222", "Fire and forget").sendSMS();
		sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+38591000222", sms.getDestinationAddress());
		assertNull(sms.getSentIntent());
	}

	@Test
	public void eachMessageHearsOnlyItsOwnResult() throws Exception {
		List<String> reports = new ArrayList<>();
		SmsMessage first = new SmsMessage(app, "+38591000111", "Gate A").setSendReceiver(listener("first", reports));
		first.sendSMS();
		// Keeps the first message's sent intent before the second send replaces the last-sent
		// parameters.
		PendingIntent firstSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
		SmsMessage second = new SmsMessage(app, "+38591000222", "Gate B").setSendReceiver(listener("second", reports));
		second.sendSMS();
		// The first message's result reaches only the first listener, not the second one
		// registered after it.
		firstSent.send(app, Activity.RESULT_OK, null);
		Screens.pump(50);
		assertEquals("[first ok]", reports.toString());

		// The first one's receiver went with its result; the second one's goes when asked, once.
		first.unregisterReceivers();
		// Calling unregisterReceivers twice on the second message, and once on the first whose
		// receiver is already gone, must not fail.
		second.unregisterReceivers();
		second.unregisterReceivers();
		// The last-sent parameters now belong to the second message; with its receiver gone, its
		// RESULT_OK reaches no listener.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
		Screens.pump(50);
		assertEquals("[first ok]", reports.toString());
	}

	/**
	 * Builds a listener that appends "name ok" or "name error code" to the shared list, for
	 * example "sent error" followed by the code.
	 */
	private static SmsMessage.SmsEventListener listener(final String name, final List<String> reports) {
		return new SmsMessage.SmsEventListener() {
			@Override
			public void onSuccess() {
				reports.add(name + " ok");
			}

			@Override
			public void onError(int errorCode) {
				reports.add(name + " error " + errorCode);
			}
		};
	}

	/* J33 ------------------------------------------------------------------------------------------------- */

	@Test
	public void timerLogsASectionAndTheSumOfALoop() throws Exception {
		// Clears earlier log lines so only this test's TIMER lines are counted.
		ShadowLog.clear();
		Timer.start("load feed");
		Thread.sleep(40);
		Timer.close("load feed");
		// Each pass runs startLoop and endLoop around a 20 ms sleep, adding to the loop's running
		// sum.
		for (int i = 0; i < 3; i++) {
			Timer.startLoop("bind row");
			Thread.sleep(20);
			Timer.endLoop("bind row");
			Thread.sleep(200);
		}
		Timer.printLoops();
		// Closing "load feed" a second time, after the first close, makes Timer warn that it is
		// not found.
		Timer.close("load feed");

		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TIMER"))
			lines.add((item.type == Log.WARN ? "W " : "I ") + item.msg);
		// Exactly three lines: the section time, the loop sum and the warning.
		assertEquals(lines.toString(), 3, lines.size());
		long section = Long.parseLong(lines.get(0).substring("I load feed: ".length()));
		// At least the 40 ms slept; the bound of 1000 leaves room for a slow machine.
		assertTrue(lines.get(0), lines.get(0).startsWith("I load feed: ") && section >= 40 && section < 1000);
		// The loop line is the prefix "I " and the message " - bind row: " then the sum, so a line
		// "I  - bind row: 63" parses to 63.
		long loop = Long.parseLong(lines.get(1).substring("I  - bind row: ".length()));
		// Three passes of 20 ms; the 200 ms pauses between passes are not counted.
		assertTrue(lines.get(1), lines.get(1).startsWith("I  - bind row: ") && loop >= 60 && loop < 400);
		assertEquals("W Timer `load feed` not found", lines.get(2));
	}
}
