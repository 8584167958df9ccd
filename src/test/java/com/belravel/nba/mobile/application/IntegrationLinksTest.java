package com.belravel.nba.mobile.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.belravel.android.integrations.yinzvr.CardboardActivity;
import com.belravel.common.android.onboarding.LegacyOnboardingConfig;
import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.YCUrl;
import com.belravel.integrations.ticketmaster.TMPurchaseUrlResolver;
import com.belravel.integrations.ticketmaster.TicketMasterPresLauncherActivity;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.media.NBAIntegrationInitializer;
import com.belravel.nba.mobile.onboarding.DefaultOnboardingPageActionFactory;
import com.belravel.nba.mobile.onboarding.DefaultOnboardingSettingsChecker;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobile.util.urlresolver.resolvers.TicketMasterPresUrlResolver;
import com.belravel.nba.mobileapp.R;
import com.it.gcmvp.GcmvpCordovaActivity;
import com.ticketmaster.presencesdk.PresenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The links IntegrationInitializer registers, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationLinksTest extends AppTestBase {

    private Activity home;

    @Before
    public void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        registerAsIntegrationInitializer(home);
    }

    /** What IntegrationInitializer.init registers, less the ordering module's link (it joins with that module). */
    static void registerAsIntegrationInitializer(Activity activity) {
        new NBAIntegrationInitializer().init(activity);
        Application application = activity.getApplication();
        YCUrlResolver.get().addOrOverrideFeatureResolver(new TicketMasterPresUrlResolver(ContextCompat.getColor(application, R.color.team_primary)));
        YCUrlResolver.get().addOrOverrideFeatureResolver(new TMPurchaseUrlResolver(ContextCompat.getColor(application, R.color.team_primary)));
        YinzVRInitializer.initialize(application.getResources().getString(R.string.cardboard_activity_title), "YINZ_VR");
        LegacyOnboardingConfig.init(application.getApplicationContext(), YinzMenuActivity.ONBOARDING_ENABLED,
                activity.getString(R.string.config_base_url), new DefaultOnboardingSettingsChecker(application),
                new DefaultOnboardingPageActionFactory());
        YCUrlResolver.get().addFeatureResolver(new GamechangerFanPrideResolver());
        YCUrlResolver.get().addActionResolver(new ThundersARResolver());
        YCUrlResolver.get().addFeatureResolver(new ThundersARResolver());
    }

    private Intent open(String link) {
        assertTrue(link, YCUrlResolver.get().resolveUrl(new YCUrl(link), home));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void fanPrideLinkOpensTheWebAppWithItsUrl() {
        Intent intent = open("yc://feature/GCFANPRIDE?url=https%3A%2F%2Ffanpride.example%2Fthunder%3Fgame%3D7");
        assertEquals(GcmvpCordovaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://fanpride.example/thunder?game=7", intent.getStringExtra("gcmvp_url"));
    }

    @Test
    public void vrLinkOpensTheViewerWithItsVideoUnderTheCardboardTitle() {
        Intent intent = open("yc://feature/YINZ_VR?url=https://vr.example/tipoff-360.mp4");
        assertEquals(CardboardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("THUNDER VR", intent.getStringExtra(CardboardActivity.EXTRA_TITLE));
        assertEquals("https://vr.example/tipoff-360.mp4", intent.getStringExtra(CardboardActivity.EXTRA_URL));
    }

    @Test
    public void ticketsLinkOpensTheTicketingSdkInTheTeamColourAndHandsBackItsResult() {
        Intent intent = open("yc://feature/TM_PRESENCE");
        assertEquals(TicketMasterPresLauncherActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TicketMasterPresLauncherActivity> launcher = Robolectric.buildActivity(TicketMasterPresLauncherActivity.class, intent).setup();
        ShadowActivity.IntentForResult sdk = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(PresenceActivity.class.getName(), sdk.intent.getComponent().getClassName());
        assertEquals(Color.parseColor("#007AC1"), sdk.intent.getIntExtra("branding color", 0));

        shadowOf(launcher.get()).receiveResult(sdk.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(launcher.get()).getResultCode());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void purchaseLinkOpensTheSdksPurchaseScreenForItsUrl() {
        Intent intent = open("yc://feature/TM_PURCHASE?url=https%3A%2F%2Ftickets.example%2Fevent%2F42");
        assertEquals(PresenceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://tickets.example/event/42", intent.getStringExtra("purchase url"));
        assertEquals(Color.parseColor("#007AC1"), intent.getIntExtra("branding color", 0));
    }
}
