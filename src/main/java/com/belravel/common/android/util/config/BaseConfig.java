package com.belravel.common.android.util.config;

/** Settings every team app shares. */
public class BaseConfig {

    /** The version of the app's icon set: the title bar uses an icon's {@code _v<version>} variant when the app has one. */
    public static int RESOURCE_VERSION = 1;

    /** Whether the venue's mobile network is good enough that a cached location need not be checked again. */
    public static boolean VENUE_HAS_4G = false;
}
