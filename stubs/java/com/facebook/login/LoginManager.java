/*
 * Stand-in for the Facebook SDK's LoginManager: logging in signs in the one local identity named by
 * the static identity fields below (tests may change them before a login). Shortly after
 * logInWithReadPermissions returns (posted to the main thread, as a real sign-in finishes later),
 * the identity's access token and profile become current and every tracking ProfileTracker is
 * told. logOut clears the token and the profile without telling the trackers. Nothing is sent
 * anywhere; the asked permissions are not checked.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

	/** The local identity: Graph "me" answers with these (birthday as dd/MM/yyyy; empty = none). */
	public static String identityId = "100000000000001";
	public static String identityFirstName = "Alex";
	public static String identityLastName = "Fanning";
	public static String identityEmail = "alex.fanning@example.com";
	public static String identityBirthday = "21/06/1990";

	private static LoginManager sInstance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null)
			sInstance = new LoginManager();
		return sInstance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken.setCurrentAccessToken(new AccessToken("local-token-" + identityId));
				Profile.setCurrentProfile(new Profile(identityId));
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
