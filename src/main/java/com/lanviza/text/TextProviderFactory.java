package com.lanviza.text;

import android.content.Context;

/**
 * Builds a TextProvider over the app's translation table, kept in the "lanviza.prefs.texts"
 * settings (English text to shown text). With no table set every text stays English.
 */
public class TextProviderFactory {

    public static final String PREFS_NAME = "lanviza.prefs.texts";

    public static TextProvider create(Context context) {
        // Settings of every type are loaded; TextProvider ignores the values that are not strings.
        return new TextProvider(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll());
    }
}
