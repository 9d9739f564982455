/*
 * Reads and writes ints, longs and strings in one private shared-preferences file, opened from the
 * given context on each call. Writes use apply, which updates the in-memory values at once and
 * writes to storage in the background. A read right after a write therefore sees the new value.
 */
package com.bradalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept on the device, in its own shared preferences.
 */
public class PreferencesUtils {
    /**
     * Every method uses this one file, so keys from all callers share a single namespace.
     */
    private static final String NAME = "galbetia_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // Reading a key stored with another type throws ClassCastException, so each key must keep
        // one type.
        return preferences(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        // A missing key gives null; unlike the number getters, there is no default parameter.
        return preferences(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
