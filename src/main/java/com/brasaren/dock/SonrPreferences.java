/*
 * Reads and writes single values in the default SharedPreferences of the given context, looking
 * the store up again on every call. Saves use apply, which updates the in-memory values at once
 * and writes to disk in the background, so a read right after a save already sees the new value.
 */
package com.brasaren.dock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences store, one overload per value type.
 */
public class SonrPreferences {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getPreference(Context context, String key, boolean defValue) {
        // Reading a key stored with another type throws ClassCastException, so each key must keep
        // one type across all these overloads.
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getPreference(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long getPreference(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    /**
     * defValue may be null, which is returned when the key is missing.
     */
    public static String getPreference(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void savePreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void savePreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void savePreference(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * A null value removes the key, so a later get returns its default.
     */
    public static void savePreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
