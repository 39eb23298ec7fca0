/*
 * Stand-in for the Facebook SDK's ShareDialog: it can always show link content; show() opens no
 * screen and sends nothing, it keeps the content as the last one shown (getLastShown, for tests).
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	private static ShareLinkContent sLastShown;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void show(ShareLinkContent content) {
		sLastShown = content;
	}

	/** The content of the last show() in this process, or null. */
	public static ShareLinkContent getLastShown() {
		return sLastShown;
	}
}
