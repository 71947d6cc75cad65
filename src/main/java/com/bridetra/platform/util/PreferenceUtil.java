package com.bridetra.platform.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The platform's flags in the app's shared preferences (file dk_preferences).
 */
public class PreferenceUtil {
    private final SharedPreferences preferences;

    private PreferenceUtil(Context context) {
        this.preferences = context.getSharedPreferences("dk_preferences", Context.MODE_PRIVATE);
    }

    /** Android keeps one SharedPreferences per file, so each instance sees the same values. */
    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context);
    }

    public boolean getBoolean(String key) {
        return this.preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }
}
