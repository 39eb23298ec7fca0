/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the signed-in identity. LoginManager
 * sets it on login and clears it on logout; GraphRequest answers only for the current token.
 */
package com.facebook;

public class AccessToken {

	private static AccessToken sCurrentAccessToken;

	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	/** Null when nobody is signed in. */
	public static AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}
}
