/*
 * Base for the game stats tests. Before each test it starts a StatsServer, points the app at it
 * through the res.string.stats_server_url system property, and sets up a HomeActivity. Afterwards
 * it stops the server and clears the property. A game screen is opened either by clicking the home
 * menu entry or by resolving a BOX_SCORE link. launchGameStats then builds the recorded
 * GameStatsTabActivity, makes it visible, and idles until its title contains "@".
 */
package com.belravel.nba.mobile.gamestats;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.gamestats.data.GameStatsService;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubs.stats.StatsServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the stats server's stand-in and opens game stats screens from the home screen. */
public abstract class GameStatsTestBase extends AppTestBase {

    protected StatsServer statsServer;
    protected Activity home;

    @Before
    public void startStatsServer() throws Exception {
        statsServer = new StatsServer();
        statsServer.start();
        // The property is set before HomeActivity is built, and removed again in stopStatsServer
        // so it does not leak into other tests.
        System.setProperty("res.string.stats_server_url", statsServer.url());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void stopStatsServer() {
        statsServer.stop();
        System.clearProperty("res.string.stats_server_url");
    }

    /** The game of the home menu's GAME STATS entry, once its stats have arrived. */
    protected GameStatsTabActivity openMenuGame() throws Exception {
        ListView menu = home.findViewById(R.id.home_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Matching is by prefix, so every entry whose text starts with GAME STATS is clicked.
            // If none matches, no start is recorded for launchGameStats to read.
            if (menu.getItemAtPosition(i).toString().startsWith("GAME STATS")) {
                menu.performItemClick(null, i, i);
            }
        }
        return launchGameStats();
    }

    protected GameStatsTabActivity openGame(String gameId) throws Exception {
        // The resolver's return value is ignored here; launchGameStats reads the started intent
        // from home instead.
        YCUrlResolver.get().resolveUrl(new YCUrl("yc://feature/BOX_SCORE?game_id=" + gameId), home);
        return launchGameStats();
    }

    private GameStatsTabActivity launchGameStats() throws Exception {
        Intent next = shadowOf(home).getNextStartedActivity();
        final GameStatsTabActivity activity = Robolectric.buildActivity(GameStatsTabActivity.class, next).setup().visible().get();
        // A title containing "@" is taken as the sign that the game's stats have arrived.
        idleUntil(() -> activity.getTitle().toString().contains("@"));
        return activity;
    }

    /** Clicks the view and lets the main looper run (ButterKnife's click handlers take one click per turn). */
    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 10 000 ms ahead. The looper is idled before each check,
        // and the thread sleeps 20 ms between tries so work off the main thread can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once the deadline has passed.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
