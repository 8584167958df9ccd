/*
 * Writes to the Android log under the tag Yinz unless a tag is given; String.valueOf makes a null
 * message print as null.
 */
package com.belravel.common.android.util;

import android.util.Log;

/** The team app's log. */
public class DLog {

    private static final String TAG = "Yinz";

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(TAG, String.valueOf(msg), throwable);
    }
}
