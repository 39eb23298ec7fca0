/*
 * Stand-in for the Facebook SDK's ProfileTracker: a tracker created by the app starts tracking at
 * once and is told of each profile that Profile.setCurrentProfile sets, until stopTracking.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {

	private static final List<ProfileTracker> sTracking = new ArrayList<ProfileTracker>();

	public ProfileTracker() {
		synchronized (sTracking) {
			sTracking.add(this);
		}
	}

	public void stopTracking() {
		synchronized (sTracking) {
			sTracking.remove(this);
		}
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	/** Called on the thread that set the profile; a tracker may stop tracking from its callback. */
	static void notifyTrackers(Profile oldProfile, Profile currentProfile) {
		List<ProfileTracker> trackers;
		synchronized (sTracking) {
			trackers = new ArrayList<ProfileTracker>(sTracking);
		}
		for (ProfileTracker tracker : trackers)
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
	}
}
