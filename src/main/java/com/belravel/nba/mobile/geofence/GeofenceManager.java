package com.belravel.nba.mobile.geofence;

import android.content.Context;

/** Keeps whether the app watches for the user entering the venue. */
public class GeofenceManager {

    private static boolean monitoring;

    public static void init(Context appContext, boolean monitor) {
        monitoring = monitor;
    }

    public static boolean isMonitoring() {
        return monitoring;
    }
}
