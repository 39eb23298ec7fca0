/*
 * Stand-in for the Facebook SDK's CallbackManager: the app forwards its activity results to it.
 * The stand-in's sign-in opens no screen, so no result is ever its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/** Returns whether the result belonged to the sign-in; always false here. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {

		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
