/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not
 * start. The stand-in's initialization always succeeds, so none is ever made; the type exists for
 * the app's failure callback.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class YouTubeInitializationResult {

	private YouTubeInitializationResult() {
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("The video player is not available.").create();
	}
}
