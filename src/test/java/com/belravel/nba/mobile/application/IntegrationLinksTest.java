/*
 * Checks that links resolved by YCUrlResolver from a freshly set-up HomeActivity start the
 * expected activities with the expected extras. The open helper asserts that the link was handled
 * and returns the next intent Robolectric recorded as started. For the tickets link, the launcher
 * activity is then built from that intent. The test checks that a signed-out user is sent to
 * TicketmasterLoginActivity for a result, and that cancelling finishes the launcher with
 * RESULT_CANCELED.
 */
package com.belravel.nba.mobile.application;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.belravel.android.integrations.yinzvr.CardboardActivity;
import com.belravel.common.android.util.YCUrl;
import com.belravel.integrations.ticketmaster.TicketMasterPresLauncherActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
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
    }

    private Intent open(String link) {
        // The link is also the assertion message, so a failure names the link that was not
        // handled.
        assertTrue(link, YCUrlResolver.get().resolveUrl(new YCUrl(link), home));
        // getNextStartedActivity consumes the recorded intent. Each test opens one link, so the
        // intent read here belongs to that link.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void fanPrideLinkOpensTheWebAppWithItsUrl() {
        // The url parameter is percent-encoded and is expected back decoded: %3A%2F%2F becomes ://
        // and %3F becomes ?. The inner URL's own query, game=7, survives whole.
        Intent intent = open("yc://feature/GCFANPRIDE?url=https%3A%2F%2Ffanpride.example%2Fthunder%3Fgame%3D7");
        assertEquals(GcmvpCordovaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://fanpride.example/thunder?game=7", intent.getStringExtra("gcmvp_url"));
    }

    @Test
    public void vrLinkOpensTheViewerWithItsVideoUnderTheCardboardTitle() {
        // Here the url is not encoded, and the extra is expected to be the same string unchanged.
        Intent intent = open("yc://feature/YINZ_VR?url=https://vr.example/tipoff-360.mp4");
        assertEquals(CardboardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("THUNDER VR", intent.getStringExtra(CardboardActivity.EXTRA_TITLE));
        assertEquals("https://vr.example/tipoff-360.mp4", intent.getStringExtra(CardboardActivity.EXTRA_URL));
    }

    @Test
    public void ticketsLinkAsksASignedOutUserToSignInToTheTicketingAccountFirst() {
        Intent intent = open("yc://feature/TM_PRESENCE");
        assertEquals(TicketMasterPresLauncherActivity.class.getName(), intent.getComponent().getClassName());
        // The getIntExtra default of 0 makes a missing color extra fail the comparison rather than
        // pass.
        assertEquals(Color.parseColor("#007AC1"), intent.getIntExtra(TicketMasterPresLauncherActivity.EXTRA_BRANDING_COLOR, 0));
        ActivityController<TicketMasterPresLauncherActivity> launcher = Robolectric.buildActivity(TicketMasterPresLauncherActivity.class, intent).setup();
        ShadowActivity.IntentForResult login = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(TicketmasterLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // A cancelled result for the login request must finish the launcher and pass
        // RESULT_CANCELED on to whoever started it.
        shadowOf(launcher.get()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(launcher.get()).getResultCode());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void purchaseLinkOpensTheSdksPurchaseScreenForItsUrl() {
        Intent intent = open("yc://feature/TM_PURCHASE?url=https%3A%2F%2Ftickets.example%2Fevent%2F42");
        assertEquals(PresenceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://tickets.example/event/42", intent.getStringExtra("purchase url"));
        // These extras are read under the literal keys "purchase url" and "branding color", so
        // they must be written under exactly those names.
        assertEquals(Color.parseColor("#007AC1"), intent.getIntExtra("branding color", 0));
    }
}
