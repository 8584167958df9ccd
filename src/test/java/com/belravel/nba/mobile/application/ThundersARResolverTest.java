/*
 * Checks that the YC_UNITY link, as a feature or as an action, opens PermissionGateActivity with
 * no extras. It also checks that the link writes the scene, and for a signed-in fan the ticket and
 * profile, into the preferences file named after the package plus ".v2.playerprefs". Each test
 * gets its own AccountServer and HomeActivity. The sign-in test idles the main looper itself until
 * its listener reports success, then opens the link and reads the prefs back.
 */
package com.belravel.nba.mobile.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.mobile.accounts.api.AccountRequestType;
import com.belravel.nba.mobile.accounts.api.base.SSOErrorResponse;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.thunder.PermissionGateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.accounts.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AR link hands the signed-in fan and the scene to the AR player through its prefs and opens the gate. */
@RunWith(RobolectricTestRunner.class)
public class ThundersARResolverTest extends AppTestBase {

    private AccountServer server;
    private Activity home;

    @Before
    public void startHome() throws Exception {
        server = AccountServer.start().useForApp();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SharedPreferences open(String link) {
        assertTrue(link, YCUrlResolver.get().resolveUrl(new YCUrl(link), home));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PermissionGateActivity.class.getName(), intent.getComponent().getClassName());
        // The data must travel through the prefs, not the intent; a null bundle and an empty
        // bundle both count as no extras.
        assertTrue(intent.getExtras() == null || intent.getExtras().isEmpty());
        // The prefs are read straight after resolveUrl returns with no waiting, so the writes must
        // be in place by then.
        return home.getSharedPreferences(home.getPackageName() + ".v2.playerprefs", Context.MODE_MULTI_PROCESS);
    }

    @Test
    public void arLinkWritesTheSignedInFanAndSceneForThePlayer() {
        boolean[] signedIn = new boolean[1];
        TicketmasterManager.setUserName(home, "1001");
        TicketmasterManager.setPin("4242");
        // A forced request (true), so the ticket and profile are in the cache before the link is
        // opened.
        BelravelAccountManager.getCachedUserTicket(new BelravelAccountManager.AccountRequestListener() {
            @Override
            public void onSuccess(AccountRequestType requestType, Object o) {
                signedIn[0] = true;
            }

            @Override
            public void onFailure(AccountRequestType requestType, int statusCode, SSOErrorResponse errorResponse) {
            }
        }, true);
        // Tries at most 200 times with 25 ms sleeps, about 5 s in all, idling the main looper on
        // each pass so that posted callbacks can run. If success never comes, the assertTrue below
        // fails.
        for (int i = 0; i < 200 && !signedIn[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue(signedIn[0]);

        SharedPreferences prefs = open("yc://feature/YC_UNITY?scene_id=3&facepaint_url=https://paint.example/1");
        assertNotNull(prefs.getString("sso_ticket", null));
        // The stored ticket must equal the cached access ticket, not just be present.
        assertEquals(BelravelAccountManager.getCachedAccessTicket(), prefs.getString("sso_ticket", null));
        assertEquals("Sam", prefs.getString("firstName", null));
        assertEquals("Presti", prefs.getString("lastName", null));
        assertEquals("sam.presti@example.com", prefs.getString("email", null));
        assertEquals("sampresti", prefs.getString("username", null));
        assertEquals("yz-1001", prefs.getString("yinz_id", null));
        // scene_id 3 from the query is stored as an int. The -1 default would expose a missing
        // key.
        assertEquals(3, prefs.getInt("scene_id", -1));
    }

    @Test
    public void aMissingOrNonNumericSceneIsSceneZeroAlsoAsAnAction() {
        assertEquals(5, open("yc://action/YC_UNITY?scene_id=5").getInt("scene_id", -1));
        // "court" is not numeric, and the next link has no scene_id at all. Both store 0, and the
        // -1 default shows that the key is still written.
        assertEquals(0, open("yc://action/YC_UNITY?scene_id=court").getInt("scene_id", -1));
        assertEquals(0, open("yc://feature/YC_UNITY").getInt("scene_id", -1));
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
