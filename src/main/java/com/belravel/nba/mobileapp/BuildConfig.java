package com.belravel.nba.mobileapp;

/** What the build sets for this app (Maven makes no BuildConfig, so it is kept here). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.belravel.nba.mobileapp";
    public static final String APP_ID = "THUNDER";
    public static final String LEAGUE = "NBA";
    public static final boolean CARDS_STYLE = false;
    public static final boolean ROVER_ENABLED = false;
}
