package com.lanviza.view.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's settings: texts the app stores to replace the form's wording, and the
 * form fields saved between two openings of the form.
 */
public class LocalizedStrings {

	private static final String PREFS_NAME = "lanviza.prefs.strings";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The saved string, or defaultValue when none is saved.
	 */
	public static String getString(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static void save(Context context, String key, String value) {
		// apply writes to disk in the background; the new value can be read at once.
		prefs(context).edit().putString(key, value).apply();
	}

	/**
	 * The saved string, or "" when none is saved; never null.
	 */
	public static String load(Context context, String key) {
		// A missing key gives "", so an empty saved value looks the same as none.
		return getString(context, key, "");
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}
}
