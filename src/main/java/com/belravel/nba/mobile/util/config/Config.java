package com.belravel.nba.mobile.util.config;

import android.content.Context;

import com.belravel.nba.mobileapp.BuildConfig;
import com.belravel.nba.mobileapp.R;

/**
 * The app's configuration: the static part comes with the build (which app, which league), the
 * context part from the app's resources.
 */
public class Config {

    public static String APP_ID;
    public static String LEAGUE;
    public static boolean CARDS_STYLE;
    public static String CONFIG_BASE_URL;

    public static void loadStaticConfig() {
        APP_ID = BuildConfig.APP_ID;
        LEAGUE = BuildConfig.LEAGUE;
        CARDS_STYLE = BuildConfig.CARDS_STYLE;
    }

    public static void loadContextConfig(Context context) {
        CONFIG_BASE_URL = context.getString(R.string.config_base_url);
    }

    /** The league's own app, not a team's. */
    public static boolean isNBAApp() {
        return "NBA".equals(APP_ID);
    }

    /** Any app of the NBA family: the league's or a team's. */
    public static boolean isNBAFeature() {
        return "NBA".equals(LEAGUE);
    }

    public static boolean isNBADLeagueApp() {
        return "NBADL".equals(LEAGUE);
    }

    public static boolean isWNBAApp() {
        return "WNBA".equals(LEAGUE);
    }

    public static boolean isNHLApp() {
        return "NHL".equals(LEAGUE);
    }

    public static boolean isNBLApp() {
        return "NBL".equals(LEAGUE);
    }

    public static boolean isNCAAApp() {
        return "NCAA".equals(LEAGUE);
    }

    public static boolean isAHLApp() {
        return "AHL".equals(LEAGUE);
    }

    public static boolean isNFLApp() {
        return "NFL".equals(LEAGUE);
    }

    public static boolean isAFLApp() {
        return "AFL".equals(LEAGUE);
    }

    public static boolean isCardsStyleApp() {
        return CARDS_STYLE;
    }
}
