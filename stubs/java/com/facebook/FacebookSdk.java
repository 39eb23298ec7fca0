/*
 * Stand-in for the Facebook SDK's FacebookSdk: the app initialises the SDK before it signs in or
 * shares. The stand-in has no service to reach, so there is nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
		// Nothing to set up: sign-in and sharing stay on this device (see LoginManager).
	}
}
