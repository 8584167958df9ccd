/*
 * Base application that loads config, starts third-party SDKs and builds URL routing at startup,
 * and answers per-league UI questions. Static config loads when the class loads; onCreate then
 * resets the inline-video map, runs the parent setup, starts Twitter, Firebase and Crashlytics,
 * builds the shared URL resolver, and runs the test-gated hook plus optional Rover and geofence
 * setup. Most boolean overrides read league flags from Config, so their answers depend on which
 * app the config identifies.
 */
package com.belravel.nba.mobile.application;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.belravel.android.integrations.rover.RoverIntegration;
import com.belravel.common.android.activity.YinzActivity;
import com.belravel.common.android.analytics.ThirdPartyAnalyticsInterface;
import com.belravel.common.android.application.BaseApplication;
import com.belravel.common.android.onboarding.interfaces.ProvideOnboardingConfig;
import com.belravel.common.android.util.DLog;
import com.belravel.nba.mobile.c2dm.BetterC2DMManager;
import com.belravel.nba.mobile.gamestats.GameStatsTabActivity;
import com.belravel.nba.mobile.gamestats.boxscore.BoxScoreActivity;
import com.belravel.nba.mobile.geofence.GeofenceManager;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.home.NBAHomeActivity;
import com.belravel.nba.mobile.onboarding.OnboardingActivity;
import com.belravel.nba.mobile.util.config.Config;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.BuildConfig;
import com.belravel.nba.mobileapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NBAMobileApplication extends BaseApplication implements ThirdPartyAnalyticsInterface {

    static {
        //This is needed tobe executed at static time
        Config.loadStaticConfig();
        DLog.v("Calling laodStaticConfig() staticaly in NBAApplication");
    }
    /**
     * Static and shared across the process; onCreate replaces it with an empty map before the
     * parent setup runs.
     */
    public static HashMap<String, String> inlineVideosViewed;

    @Override
    public void onCreate() {


        inlineVideosViewed = new HashMap<String, String>();

        super.onCreate();

        // Stores the color resource id, not a resolved color, in a static field read through
        // YinzActivity.
        YinzActivity.STATUS_BAR_COLOR = R.color.team_primary;

        TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));

        Twitter.initialize(new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG)) // Using DefaultLogger for DEBUG priority logs
                .twitterAuthConfig(authConfig)
                .debug(true)
                .build());

        // Firebase Crashlytics initialization
        try {
            // Any exception from Firebase setup or the Crashlytics switch is caught and logged, so
            // startup continues without them.
            FirebaseApp.initializeApp(this);

            // Collection is set explicitly either way: on for the NBA, D-League and WNBA apps, off
            // for all others.
            if (shouldEnableCrashlyitcs()) {
                Log.d(TAG, "onCreate() called crashlytics logging enabled");
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            } else {
                Log.d(TAG, "onCreate() called crashlytics logging disabled");
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            }
        } catch (Exception exception){
            DLog.v("Caught Firebase exception "+  exception );
        }

        // Initialize the YCUrlResolver
        YCUrlResolver.init(getHomeActivityClass(), getBoxScoreActivityClass());
        // Must follow init so get returns the instance built from the chosen home and box score
        // classes; the inherited urlResolver field keeps it.
        urlResolver = YCUrlResolver.get();

        // Under Robolectric the subclass hook is skipped, which keeps subclass setup out of unit
        // tests.
        if (!isUnitTesting()) {
            unitTestGatedInit();
        }

        // Rover receives the SDK token, URL scheme, associated domain, push icon, message center
        // intent and a token supplier; the intent is null unless a subclass overrides
        // getMessageCenterIntent.
        if (BuildConfig.ROVER_ENABLED) {
            RoverIntegration.INSTANCE.initRoverIntegration(
                    getString(R.string.ROVER_SDK_TOKEN),
                    this,
                    Arrays.asList(getString(R.string.ROVER_URL_SCHEME)),
                    Arrays.asList(getString(R.string.ROVER_ASSOCIATED_DOMAIN)),
                    R.drawable.app_push,
                    getMessageCenterIntent(),
                    unitFunction1 -> {
                        // Hands the Firebase instance token to Rover once it is available
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        // The token arrives later, after the Firebase task
                                        // succeeds, not before the supplier returns.
                                        unitFunction1.invoke(instanceIdResult.getToken());
                                    }
                                });
                        return null;
                    }
            );

            // Existing opt-in tags, granted fine location permission and a stored registration key
            // are forwarded only when present, so Rover starts with the state the app already
            // holds.
            if (BetterC2DMManager.HAS_OPTED_IN) RoverIntegration.INSTANCE.setPushTags(BetterC2DMManager.getAllTags());
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                RoverIntegration.INSTANCE.setLocationPermissionGranted();
            }
            if (!TextUtils.isEmpty(BetterC2DMManager.REGISTRATION_KEY)) RoverIntegration.INSTANCE.setPushToken(BetterC2DMManager.REGISTRATION_KEY);
        }

        GeofenceManager.init(this, true);
    }

    /**
     * Static final, so it is set at class initialization, before onCreate logs with it.
     */
    private static final String TAG = NBAMobileApplication.class.getSimpleName();

    protected boolean shouldEnableCrashlyitcs(){
        return Config.isNBAApp() || Config.isNBADLeagueApp() || Config.isWNBAApp() ;
    }

    @Override
    public void loadConfig(){
        DLog.v("Calling laodConfig()in NBAApplication");
        Config.loadStaticConfig();
        Config.loadContextConfig(this);
    }

    public boolean isUnitTesting() {

        // Robolectric reports this fixed value as the build fingerprint, so a match means the code
        // runs inside unit tests.
        return("robolectric".equals(Build.FINGERPRINT));
    }

    protected Class getHomeActivityClass() {

        // In tests the package manager lookup is skipped and the app style picks the class: cards
        // style gives NBAHomeActivity, otherwise HomeActivity.
        if(isUnitTesting()){
            return Config.isCardsStyleApp() ? NBAHomeActivity.class : HomeActivity.class;
        }

        // Resolving the launch activity can fail in some apps, so fall back to the default home activity
        Intent homeIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        try {
            // A missing launch intent or component throws NullPointerException, caught below; each
            // failure path returns the same style-based fallback as the test branch.
            return Class.forName(homeIntent.getComponent().getClassName());
        } catch(ClassNotFoundException ex) {
            Log.d("HomeClass" , "getHomeActivityClass: Not found  ClassCastException");
            return Config.isCardsStyleApp() ? NBAHomeActivity.class : HomeActivity.class;
        } catch(NullPointerException ex) {
            Log.d("HomeClass" , "getHomeActivityClass: Not found NPE");
            return Config.isCardsStyleApp() ? NBAHomeActivity.class : HomeActivity.class;
        } catch (Exception ex) {
            Log.e("HomeClass" , "getHomeActivityClass: Not found OTHER EXCEPTION", ex);
            return Config.isCardsStyleApp() ? NBAHomeActivity.class : HomeActivity.class;
        }
    }

    protected Class getBoxScoreActivityClass() {
        // Example: a WNBA config gives GameStatsTabActivity; a config matching none of the three
        // flags gives BoxScoreActivity.
        return (Config.isNBAFeature() || Config.isWNBAApp() || Config.isNHLApp()) ? GameStatsTabActivity.class : BoxScoreActivity.class;
    }

    @Override
    public boolean includeScheduleDownloadOnCalendarActivity() {
        // Schedule download on the calendar screen is off for D-League, WNBA and NBL apps and on
        // for the rest.
        return !Config.isNBADLeagueApp() && !Config.isWNBAApp() && !Config.isNBLApp();
    }

    @Override
    public boolean includeScheduelDownloadOnScheduleActivity() {
        return !Config.isWNBAApp() && !Config.isNCAAApp();
    }

    @Override
    public boolean noTabsOnPlayerStatsPage() {
        return Config.isNHLApp() || Config.isAHLApp();
    }

    @Override
    public boolean useStandingsDivider() {
        return !Config.isNFLApp() && !Config.isWNBAApp();
    }

    @Override
    public Intent getOnboardingIntent(Context context) {
        return OnboardingActivity.createIntent(context);
    }

    @Override
    public boolean hideTurnerVideos()
    {
        //TODO we should set this in the Config
        return false;
    }

    @Override
    public boolean onboardingNeedsShown() {
        // False unless a subclass also implements ProvideOnboardingConfig; the cast is reached
        // only after the instanceof check passes.
        return this instanceof ProvideOnboardingConfig && ((ProvideOnboardingConfig) this).provideInstance().hasOnBoardingPagesToShow();
    }

    /**
     * The analytics hooks below have empty bodies, so events and locations are dropped unless a
     * subclass overrides them.
     */
    @Override
    public void trackEvent(String event) {
    }

    @Override
    public void trackEventWithExtras(String event, ArrayList<String> extras) {
    }

    @Override
    public void trackMediaEvent(String eventName, String scte, double duration) {
    }

    @Override
    public void startTrackingMediaItem(String tag, double duration, String mediaType, String mediaTitle) {
    }

    @Override
    public void setLocation(Location location) {
    }

    protected Intent getMessageCenterIntent() {
        // Null by default and passed straight to Rover in onCreate; a subclass overrides this to
        // supply a message center screen.
        return null;
    }

    @Override
    public String getSSOPasswordNextButtonText() { return "NEXT"; }

    @Override
    public boolean showAllGamesInHomeFragment() { return false; }

    /**
     * Only headline area 0 is hidden; every other area index returns false.
     */
    @Override
    public boolean hideHeadlineArea(int area) { return area == 0; }

    @Override
    public void overrideTextColor(TextView textView) { }

    /**
     * Empty hook, called from onCreate only outside Robolectric, after the URL resolver is set up
     * and before Rover.
     */
    protected void unitTestGatedInit() { }
}
