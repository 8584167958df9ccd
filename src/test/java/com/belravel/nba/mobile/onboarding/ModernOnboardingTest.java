/*
 * Checks that the home screen fetches onboarding pages from a local config server and starts the
 * onboarding screen only the first time, and that a config the server refuses leaves home without
 * onboarding. Loading runs off the main thread, so each test idles the main looper and sleeps in
 * short rounds until the start, or the load, appears.
 */
package com.belravel.nba.mobile.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belravel.common.android.onboarding.modern.ModernOnboardingManager;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.onboarding.modern.ModernOnboardingActivity;
import com.belravel.nba.mobileapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.config.ConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app loads its onboarding pages from the config server and shows them once, from the home screen's start. */
@RunWith(RobolectricTestRunner.class)
public class ModernOnboardingTest extends AppTestBase {

    /**
     * Set at the start of each test and stopped after it.
     */
    private ConfigServer server;

    @After
    public void stopConfigServer() {
        server.stop();
    }

    @Test
    public void homeShowsTheServersPagesOnceAndThenNotAgain() throws Exception {
        server = ConfigServer.start().useForApp("thunder");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // getNextStartedActivity consumes the intent, so later checks on home see only starts made
        // after this one.
        Intent onboarding = awaitStarted(home.get());
        assertEquals(ModernOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ModernOnboardingActivity.class, onboarding).setup().get();
        LinearLayout pages = screen.findViewById(R.id.onboarding_pages);
        // The server's config yields six page views, the first a text view holding the welcome
        // title.
        assertEquals(6, pages.getChildCount());
        assertEquals("Welcome to Thunder", ((TextView) pages.getChildAt(0)).getText().toString());
        screen.findViewById(R.id.onboarding_done).performClick();
        assertTrue(screen.isFinishing());

        // Running home through stop and resume again, then draining the main looper, must not
        // start onboarding a second time; nor must a fresh home instance, so the seen state
        // outlives the activity.
        home.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aConfigTheServerRefusesShowsNoOnboarding() throws Exception {
        server = ConfigServer.start().useForApp("nosuchteam");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        boolean[] loaded = new boolean[1];
        ModernOnboardingManager.getInstance().whenLoaded(() -> loaded[0] = true);
        // Waits at most 100 rounds of 50 ms, about five seconds, for the load callback.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(loaded[0]);
        // Even a refused config counts as loaded, and home starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Drains the main looper and checks for a started intent up to 100 times with 50 ms pauses,
     * failing after about five seconds with nothing started.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }
}
