package com.dalmeria.studio;

import java.util.HashMap;

/**
 * Process-wide memory cache of objects by key, each kept for a lifetime or for good.
 */
public class Cache {

	private static final HashMap<String, Object> mValues = new HashMap<String, Object>();

	/* Expiry time in milliseconds of each key that has one */
	private static final HashMap<String, Long> mExpires = new HashMap<String, Long>();

	/**
	 * Returns the cached object, or null when there is none or it has expired.
	 *
	 * @param key The key
	 * @return Object
	 */
	public static synchronized Object get(String key) {
		Long expires = mExpires.get(key);
		if (expires != null && expires < System.currentTimeMillis()) {
			mValues.remove(key);
			mExpires.remove(key);
		}
		return mValues.get(key);
	}

	/**
	 * Caches an object.
	 *
	 * @param key      The key
	 * @param value    The object
	 * @param lifetime Seconds to keep it; null keeps it for the life of the process
	 */
	public static synchronized void put(String key, Object value, Integer lifetime) {
		mValues.put(key, value);
		if (lifetime == null) {
			mExpires.remove(key);
		} else {
			mExpires.put(key, System.currentTimeMillis() + lifetime * 1000L);
		}
	}
}
