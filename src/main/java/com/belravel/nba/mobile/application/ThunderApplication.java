package com.belravel.nba.mobile.application;

import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.belravel.common.android.onboarding.interfaces.OnboardingConfig;
import com.belravel.common.android.onboarding.interfaces.ProvideOnboardingConfig;
import com.belravel.common.android.onboarding.modern.ModernOnboardingManager;
import com.belravel.nba.mobile.onboarding.modern.ModernOnboardingActivity;
import com.belravel.nba.mobile.tickets.hub.TicketHubUrlResolver;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobile.util.urlresolver.resolvers.DocViewerUrlResolver;
import com.belravel.nba.mobile.venuenext.VenueNextUrlResolver;
import com.belravel.nba.mobileapp.R;

/**
 * Thunder app that adds modern onboarding, Facebook SDK setup and a second, named Firebase app.
 */
public class ThunderApplication extends NBAMobileApplication implements ProvideOnboardingConfig {


    @Override
    public void onCreate() {

        super.onCreate();
        // super.onCreate() already set up the default FirebaseApp. This adds a separate app named
        // "BelraVel", and a second initializeApp with that name in the same process throws
        // IllegalStateException.
        initFirebaseAppForPush(this);
        // Init onboarding
        ModernOnboardingManager.init(this, getString(R.string.config_base_url));
        // The ticket hub's links: login, exclusive image, barcode card
        YCUrlResolver.get().addFeatureResolver(new TicketHubUrlResolver());
        // The web ordering screen's links
        YCUrlResolver.get().addIntegrationResolver(new VenueNextUrlResolver());
        // Documents of the game pages (recap PDFs), shown by the system's viewer
        YCUrlResolver.get().addFeatureResolver(new DocViewerUrlResolver());

    }

    @Override
    public Intent getOnboardingIntent(Context context) {
        return ModernOnboardingActivity.createIntent(context);
    }

    @Override
    public boolean onboardingNeedsShown() {
        // Asks ModernOnboardingManager directly, which needs the init in onCreate to have run.
        return ModernOnboardingManager.getInstance().hasOnBoardingPagesToShow();
    }

    @Override
    public OnboardingConfig provideInstance() {
        // The same manager instance serves as this app's onboarding config.
        return ModernOnboardingManager.getInstance();
    }

    @Override
    protected void unitTestGatedInit() {
        super.unitTestGatedInit();

        // This runs only outside Robolectric, through the gated hook called from the base
        // onCreate.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Enables Facebook app event logging
        AppEventsLogger.activateApp(this);
    }

    private static void initFirebaseAppForPush(Context context){
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(context.getResources().getString(R.string.firebase_app_id))
                .setApiKey(context.getResources().getString(R.string.firebase_api_key))
                .setDatabaseUrl(context.getResources().getString(R.string.firebase_db_url))
                .build(), "BelraVel");
    }

}
