/*
 * Each call fetches the default preferences afresh through getPreferences, so nothing is held here
 * between calls. Writes go through an editor committed with apply, which updates memory at once
 * and saves to disk in the background. Getters test contains before reading, so a missing key
 * returns the caller's nullable default rather than a primitive fallback.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed static access to the application's default shared preferences.
 * Getters return the default when the key is not stored; putting null removes the key.
 */
public class SharedStorage {

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Removes the given keys.
	 *
	 * @param context The current context
	 * @param keys    Keys to remove
	 */
	public static void remove(Context context, String... keys) {
		// One editor collects all the removals so that a single apply writes them together; with
		// no keys the preferences stay unchanged.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	public static void put(Context context, String key, Boolean value) {
		if (value == null) {
			remove(context, key);
		} else {
			getPreferences(context).edit().putBoolean(key, value).apply();
		}
	}

	public static void put(Context context, String key, Integer value) {
		if (value == null) {
			remove(context, key);
		} else {
			getPreferences(context).edit().putInt(key, value).apply();
		}
	}

	public static void put(Context context, String key, Float value) {
		if (value == null) {
			remove(context, key);
		} else {
			getPreferences(context).edit().putFloat(key, value).apply();
		}
	}

	public static void put(Context context, String key, String value) {
		if (value == null) {
			remove(context, key);
		} else {
			getPreferences(context).edit().putString(key, value).apply();
		}
	}

	public static Boolean getBoolean(Context context, String key, Boolean defValue) {
		SharedPreferences preferences = getPreferences(context);
		// The false fallback is never returned, since contains has already proved the key exists;
		// a key stored with another type makes getBoolean throw ClassCastException.
		return preferences.contains(key) ? Boolean.valueOf(preferences.getBoolean(key, false)) : defValue;
	}

	public static Integer getInt(Context context, String key, Integer defValue) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.contains(key) ? Integer.valueOf(preferences.getInt(key, 0)) : defValue;
	}

	public static Float getFloat(Context context, String key, Float defValue) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.contains(key) ? Float.valueOf(preferences.getFloat(key, 0f)) : defValue;
	}

	public static String getString(Context context, String key, String defValue) {
		SharedPreferences preferences = getPreferences(context);
		// A present key always yields its stored string, so defValue comes back only when the key
		// is absent.
		return preferences.contains(key) ? preferences.getString(key, null) : defValue;
	}
}
