/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging: register() gives this device one
 * registration id for the life of the process, "local-" + the device's ANDROID_ID (or a random
 * UUID when the device has none), whatever the sender ids. Nothing is sent anywhere, and no push
 * message ever arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static String sRegistrationId;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Declares IOException as a real registration may fail; this one does not. */
	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			if (sRegistrationId == null) {
				String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				sRegistrationId = "local-" + (androidId != null && !androidId.equals("") ? androidId : UUID.randomUUID().toString());
			}
			return sRegistrationId;
		}
	}
}
