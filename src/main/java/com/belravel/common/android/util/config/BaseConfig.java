package com.belravel.common.android.util.config;

/** Settings shared by every team app. */
public class BaseConfig {

    /** Whether the venue's cellular network is good enough to trust a recent location. */
    public static boolean VENUE_HAS_4G = false;
}
