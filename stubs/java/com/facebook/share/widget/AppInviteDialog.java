/*
 * Stand-in for the Facebook SDK's AppInviteDialog: it can always show; show() opens no screen and
 * invites nobody, it keeps the content as the last one shown (getLastShown, for tests).
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	private static AppInviteContent sLastShown;

	private AppInviteDialog() {
	}

	public static boolean canShow() {
		return true;
	}

	public static void show(Activity activity, AppInviteContent content) {
		sLastShown = content;
	}

	/** The content of the last show() in this process, or null. */
	public static AppInviteContent getLastShown() {
		return sLastShown;
	}
}
