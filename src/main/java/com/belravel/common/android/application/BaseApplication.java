/*
 * Holds the running application in a static field and calls the subclass's loadConfig as it
 * starts. Screens read per-app choices from the boolean and text hooks, which a subclass overrides
 * to change the defaults given here.
 */
package com.belravel.common.android.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;

/**
 * Base of the team apps: loads the config when the app starts and holds the per-app feature hooks
 * that the screens ask.
 */
public abstract class BaseApplication extends Application {

    private static BaseApplication instance;

    protected YCUrlResolver urlResolver;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before loadConfig, so config code that reaches for getInstance finds this
        // application rather than null.
        instance = this;
        loadConfig();
    }

    public abstract void loadConfig();

    /**
     * Stays null until a subclass assigns urlResolver.
     */
    public YCUrlResolver getUrlResolver() {
        return urlResolver;
    }

    public boolean includeScheduleDownloadOnCalendarActivity() { return true; }

    public boolean includeScheduelDownloadOnScheduleActivity() { return true; }

    public boolean noTabsOnPlayerStatsPage() { return false; }

    public boolean useStandingsDivider() { return true; }

    public abstract Intent getOnboardingIntent(Context context);

    public boolean hideTurnerVideos() { return false; }

    public boolean onboardingNeedsShown() { return false; }

    public String getSSOPasswordNextButtonText() { return "NEXT"; }

    public boolean showAllGamesInHomeFragment() { return false; }

    /**
     * The default ignores area and hides none.
     */
    public boolean hideHeadlineArea(int area) { return false; }

    public void overrideTextColor(TextView textView) { }
}
