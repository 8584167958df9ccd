package com.belravel.nba.mobile.application;

import android.app.Activity;
import android.content.Intent;

import com.belravel.android.integrations.yinzvr.CardboardActivity;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.media.NBAIntegrationInitializer;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;
import com.it.gcmvp.GcmvpCordovaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        YinzVRInitializer.initialize(activity.getApplication().getResources().getString(R.string.cardboard_activity_title), "YINZ_VR");
        YCUrlResolver.get().addFeatureResolver(new GamechangerFanPrideResolver());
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
}
