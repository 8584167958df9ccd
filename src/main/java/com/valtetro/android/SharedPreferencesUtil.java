/*
 * Reads and writes single typed values in the app's default preferences file, with each call
 * fetching that file through one helper. Writes go through an editor and apply(). apply() updates
 * the in-memory values at once and saves to disk in the background, so a read straight after a put
 * already sees the new value, but the caller gets no success result.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed reads and writes of the app's default shared preferences.
 */
public class SharedPreferencesUtil {

    /**
     * Every getter and setter goes through here, so all keys share one namespace. A key stored as
     * one type and read as another makes the platform throw ClassCastException.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getSharedPreferencesString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putSharedPreferencesString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getSharedPreferencesInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putSharedPreferencesInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getSharedPreferencesLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putSharedPreferencesLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
