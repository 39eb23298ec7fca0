/*
 * Stand-in for the Facebook SDK's Profile: the id of the signed-in identity. Setting a new current
 * profile tells every tracking ProfileTracker.
 */
package com.facebook;

public class Profile {

	private static Profile sCurrentProfile;

	private final String mId;

	public Profile(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	/** Null when nobody is signed in. */
	public static Profile getCurrentProfile() {
		return sCurrentProfile;
	}

	/**
	 * A non-null profile is announced to the trackers; null (logout) only clears it.
	 */
	public static void setCurrentProfile(Profile profile) {
		Profile oldProfile = sCurrentProfile;
		sCurrentProfile = profile;
		if (profile != null)
			ProfileTracker.notifyTrackers(oldProfile, profile);
	}
}
