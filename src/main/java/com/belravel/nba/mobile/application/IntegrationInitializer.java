/*
 * Extends the shared NBA integration setup with this app's URL resolvers and startup services.
 * init runs the parent setup first, then registers Ticketmaster resolvers tinted with the team
 * primary color, initializes VR and legacy onboarding, adds the fan pride and AR resolvers, and
 * ends with the Appetize integration resolvers. Every registration goes through
 * YCUrlResolver.get(), so that resolver must already be initialized when init is called.
 */
package com.belravel.nba.mobile.application;

import android.app.Activity;
import android.app.Application;

import androidx.core.content.ContextCompat;

import com.belravel.common.android.onboarding.LegacyOnboardingConfig;
import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.integrations.appetize2_5.AppetizeOrderHistoryUrlResolver;
import com.belravel.integrations.appetize2_5.AppetizeUrlResolver;
import com.belravel.integrations.ticketmaster.TMPurchaseUrlResolver;
import com.belravel.nba.mobile.media.NBAIntegrationInitializer;
import com.belravel.nba.mobile.onboarding.DefaultOnboardingPageActionFactory;
import com.belravel.nba.mobile.onboarding.DefaultOnboardingSettingsChecker;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobile.util.urlresolver.resolvers.TicketMasterPresUrlResolver;
import com.belravel.nba.mobileapp.R;

public class IntegrationInitializer extends NBAIntegrationInitializer {
    @Override public void init(Activity activity) {
        // Runs first, so this app's registrations come after the parent's.
        super.init(activity);

        Application application = activity.getApplication();

        //Setup TM
        YCUrlResolver.get().addOrOverrideFeatureResolver(new TicketMasterPresUrlResolver(
                ContextCompat.getColor(application, R.color.team_primary)
        ));

        //Setup Ticketmaster Push Notification Purchase URLs
        YCUrlResolver.get().addOrOverrideFeatureResolver(new TMPurchaseUrlResolver(
                ContextCompat.getColor(application, R.color.team_primary)
        ));

        // Init VR
        YinzVRInitializer.initialize(application.getResources().getString(R.string.cardboard_activity_title), "YINZ_VR");

        // Init Onboarding
        LegacyOnboardingConfig.init(
                application.getApplicationContext(),
                YinzMenuActivity.ONBOARDING_ENABLED,
                activity.getString(R.string.config_base_url),
                new DefaultOnboardingSettingsChecker(application),
                new DefaultOnboardingPageActionFactory()
        );

        // Setup the resolvers
        YCUrlResolver.get().addFeatureResolver(new GamechangerFanPrideResolver());
        // The same AR resolver type is registered twice, as separate instances: once as an action
        // resolver and once as a feature resolver.
        YCUrlResolver.get().addActionResolver(new ThundersARResolver());
        YCUrlResolver.get().addFeatureResolver(new ThundersARResolver());


        setupAppetize(activity);

    }

    private void setupAppetize(Activity activity) {
        // Both Appetize resolvers get true and the menu overlay background id; the order history
        // resolver is added after the ordering one.
        YCUrlResolver.get().addIntegrationResolver(new AppetizeUrlResolver(true, R.id.yinz_menu_activity_overlay_background));
        YCUrlResolver.get().addIntegrationResolver(new AppetizeOrderHistoryUrlResolver(true, R.id.yinz_menu_activity_overlay_background));
    }

}
