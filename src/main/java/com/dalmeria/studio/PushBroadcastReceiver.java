package com.dalmeria.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmeria.studio.data.Record;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Base receiver for GCM push messages.<br>
 * Subclasses handle incoming messages and registration id changes.
 */
public abstract class PushBroadcastReceiver extends BroadcastReceiver
{
	public static final String		GOOGLE_PLAY_SERVICES_DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.google.android.gms";

	private static final String		SHARED_KEY_REGISTRATION_ID			= "gcm_registration_key";

	/**
	 * Static, so it is shared by every receiver instance; acquireLock replaces any held lock, so
	 * at most one is held.
	 */
	private static PowerManager.WakeLock	wakeLock;

	@Override
	/** Handles incoming push intents.<br>
	 * The "message" extra is expected to be a JSON object. */
	public final void onReceive(Context context, Intent intent)
	{
		LogCat.init(context);
		Global.init(context);
		LogCat.verbose("Received action into broadcast receiver: " + intent.getAction());
		String message = intent.getExtras().getString("message");

		// Update configuration
		Polyglot.updateConfiguration(context);

		// Store registration id
		String newRegistrationId = intent.getExtras().getString("registration_id");
		// An absent or empty id leaves the stored one untouched.
		if (newRegistrationId != null && !newRegistrationId.equals(""))
		{
			// Read before setRegistrationId overwrites it; an empty stored value means no previous
			// id and is passed on as null.
			String oldRegistrationId = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, "");
			setRegistrationId(context, newRegistrationId);
			// Subclasses are told only of a real change; receiving the same id again just rewrites
			// the preference.
			if (!oldRegistrationId.equals(newRegistrationId))
			{
				LogCat.info("GCM registration id has changed");
				handleNewRegistrationId(context, oldRegistrationId.equals("") ? null : oldRegistrationId, newRegistrationId);
			}
		}

		// Without a message extra nothing more is done; any registration id above has already been
		// stored.
		if (message == null)
		{
			LogCat.warning("Empty push received!");
			return;
		}

		LogCat.info("PUSH: " + message);
		// Handle message
		try
		{
			// Invalid JSON or an exception from the subclass is printed and swallowed, so
			// onReceive does not rethrow it.
			handleMessage(context, new Record(new JSONObject(message)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Releases a lock a subclass may have taken with acquireLock while handling the message.
		releaseLock();
	}

	/** Called when a push message is received. */
	protected abstract void handleMessage(Context context, Record message);

	/** Called when GCM registration id changes.
	 * @param oldRegistrationId - Previous registration id, or null if there was none.
	 * @param newRegistrationId */
	protected abstract void handleNewRegistrationId(Context context, String oldRegistrationId, String newRegistrationId);

	/** Called when Google Play services are not available on this device.
	 * @param errorCode - Status code returned by {@link GooglePlayServicesUtil#isGooglePlayServicesAvailable(Context)}. */
	protected abstract void onGooglePlayServicesError(Context context, int errorCode);

	protected void acquireLock(Context context)
	{
		// Released first so a held lock is not lost when the static field is replaced.
		if (wakeLock != null)
			releaseLock();
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire;
		// ON_AFTER_RELEASE keeps it lit briefly after release.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "WakeLock");
		wakeLock.acquire();
	}

	protected void releaseLock()
	{
		if (wakeLock != null)
			wakeLock.release();
		// Cleared in every case, so a second call does nothing.
		wakeLock = null;
	}

	protected void notify(Context context, final int id, Notification n)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	protected void setRegistrationId(Context context, String newRegId)
	{
		// commit() writes synchronously, so the id is on disk before onReceive goes on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, newRegId).commit();
		LogCat.verbose("New GCM registration id set: " + newRegId);
	}

	public static String getRegistrationId(Context context)
	{
		// Null when no id has been stored yet, whereas onReceive reads the stored value with "" as
		// its default.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, null);
	}

	public void register(final Context context, final TaskListener<String> taskListener)
	{
		LogCat.verbose("Requesting registration id from the GCM");
		// Only the four listed statuses stop registration; any other result, including SUCCESS,
		// goes on to GCM.
		final int errors = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		switch(errors)
		{
			case ConnectionResult.SERVICE_MISSING: // Google Play services is missing on this device.
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: // The installed version of Google Play services is out of date.
			case ConnectionResult.SERVICE_DISABLED: // The installed version of Google Play services has been disabled on this device.
			case ConnectionResult.SERVICE_INVALID: // The version of the Google Play services installed on this device is not authentic.
				onGooglePlayServicesError(context, errors);
				return;
		}

		new AsyncTask<Void, Integer, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// gcm.register blocks on the network, which is why it runs in doInBackground.
					String regId = gcm.register(defineSenderId(context));
					// The inner setRegistrationId stores the id and notifies the subclass, with a
					// null old id.
					return setRegistrationId(regId);
				}
				catch (IOException e)
				{
					// Fall back to an id stored by the receiver in the meantime
					for (int i = REGID_FAIL_TRIES; i > 0; --i)
					{
						String regId = getRegistrationId(context);
						if (regId == null || regId.equals(""))
						{
							try
							{
								Thread.sleep(REGID_FAIL_PAUSE);
							}
							catch (InterruptedException ie)
							{}
							continue;
						}
						return setRegistrationId(regId);
					}
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result)
			{
				// A null result means both registration and the fallback failed; listeners then
				// get -1 as the error code.
				if (result != null)
				{
					if (taskListener != null)
						taskListener.onSuccess(result);
				}
				else
					if (taskListener != null)
						taskListener.onError(-1);
			};

			private String setRegistrationId(String regId)
			{
				PushBroadcastReceiver.this.setRegistrationId(context, regId);
				PushBroadcastReceiver.this.handleNewRegistrationId(context, null, regId);
				return regId;
			}
		}.execute();
	}

	/** @return Sender id used to register your message receiving service. */
	protected abstract String defineSenderId(Context context);

	// ///////////////////////////////////////////////////////////////////
	// Constants.
	protected static final int	REGID_FAIL_TRIES	= 5;
	/**
	 * Milliseconds between fallback reads of the stored id.
	 */
	protected static final int	REGID_FAIL_PAUSE	= 1000;
}
