/*
 * Keeps the latitude, longitude and time of the last venue-check fix in private shared
 * preferences, so its age can be judged across screens and app restarts.
 */
package com.belravel.common.android.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/** The user's last known location and when it was taken. */
public class LocationCache {

    private static final String PREFS = "location cache";

    public static void store(Context context, Location location) {
        prefs(context).edit()
                .putString("latitude", Double.toString(location.getLatitude()))
                .putString("longitude", Double.toString(location.getLongitude()))
                .putLong("time", System.currentTimeMillis())
                .apply();
    }

    public static boolean isExpired(Context context, long maxAgeMillis) {
        long time = prefs(context).getLong("time", 0);
        // A time of 0 means nothing was stored. With maxAgeMillis 300000, a fix stored at T is
        // still fresh at T+300000 and expired at T+300001.
        return time == 0 || System.currentTimeMillis() - time > maxAgeMillis;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
