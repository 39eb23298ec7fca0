package com.dalmeria.studio;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dalmeria.studio.data.SharedStorage;

import java.util.Locale;

/**
 * Keeps the application language: a two-letter language code stored in the shared
 * preferences and applied to the resources configuration.
 */
public class Polyglot {

	/* Shared storage key of the chosen language */
	private static final String SHARED_KEY_LOCALE = "polyglot_locale";

	/* Language used while none is stored; the device language until setDefaultLocale */
	private static String mDefaultLocale = Locale.getDefault().getLanguage();

	/**
	 * Sets the language used while none has been chosen.
	 *
	 * @param locale Language code, e.g. "en"
	 */
	public static void setDefaultLocale(String locale) {
		mDefaultLocale = locale;
	}

	/**
	 * Returns the chosen language, or the default one when none is stored.
	 *
	 * @param context The current context
	 * @return String language code
	 */
	public static String getLocale(Context context) {
		return SharedStorage.getString(context, SHARED_KEY_LOCALE, mDefaultLocale);
	}

	/**
	 * Stores the language and applies it to the context's resources.
	 *
	 * @param context The current context
	 * @param locale  Language code
	 */
	public static void setLocale(Context context, String locale) {
		SharedStorage.put(context, SHARED_KEY_LOCALE, locale);
		updateConfiguration(context);
	}

	/**
	 * Applies the stored language to the context's resources; strings read afterwards use it.
	 *
	 * @param context The current context
	 */
	public static void updateConfiguration(Context context) {
		String locale = getLocale(context);
		if (locale != null) {
			Resources resources = context.getResources();
			Configuration configuration = resources.getConfiguration();
			configuration.locale = new Locale(locale.toLowerCase(Locale.US));
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
	}
}
