/*
 * Builds the game stats screen for the game id in the launching intent. The top holds a game-flow
 * chart driven by a GameFlowCoordinator. Below it are two tabs, the shot tracker and a web recap,
 * stacked in one container and switched by showing one fragment and hiding the other.
 * populateViews wires up the views and fragments first, then starts the load. The stats arrive
 * later through a Retrofit callback, and showGame hands the same GameStats to both the shot
 * tracker and the coordinator. The shot tracker is also registered as the coordinator's listener.
 */
package com.belravel.nba.mobile.gamestats;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.Popup;
import com.belravel.nba.mobile.gamestats.data.GameStats;
import com.belravel.nba.mobile.gamestats.data.GameStatsService;
import com.belravel.nba.mobile.gamestats.fragment.ShotTrackerFragment;
import com.belravel.nba.mobile.gamestats.fragment.WebGameTabsFragment;
import com.belravel.nba.mobile.gamestats.gameflow.GameFlowCoordinator;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The tabbed game stats screen of NBA-family, WNBA and NHL apps: the game-flow chart of the game
 * (extra {@link YCUrlResolver#EXTRA_GAME_ID}) on top, and below it the shot tracker and the web
 * recap as tabs. The stats come from the stats server ({@link GameStatsService}).
 */
public class GameStatsTabActivity extends YinzMenuActivity {

    /**
     * The tags let populateViews find fragments the FragmentManager restored after a recreation,
     * instead of adding a second pair.
     */
    private static final String SHOTS_TAG = "shots";
    private static final String WEB_TAG = "web";

    private String gameId;
    private GameFlowCoordinator flowCoordinator;
    private ShotTrackerFragment shotTracker;
    private Fragment webTab;
    private View shotsTabButton;
    private View webTabButton;

    @Override
    protected void populateViews() {
        super.populateViews();
        setContentView(R.layout.game_stats_tab_activity);
        gameId = getIntent().getStringExtra(YCUrlResolver.EXTRA_GAME_ID);

        flowCoordinator = new GameFlowCoordinator(this, findViewById(R.id.game_flow_chart), false);

        FragmentManager fragments = getSupportFragmentManager();
        // On a first start shotTracker is null, and both fragments are created and added together.
        // After a recreation both come back under their tags, so webTab is set whenever
        // shotTracker is.
        shotTracker = (ShotTrackerFragment) fragments.findFragmentByTag(SHOTS_TAG);
        webTab = fragments.findFragmentByTag(WEB_TAG);
        if (shotTracker == null) {
            shotTracker = new ShotTrackerFragment();
            webTab = WebGameTabsFragment.newInstance(GameStatsService.recapUrl(this, gameId));
            // commitNow runs the transaction at once, so showTab below can show and hide fragments
            // that are already attached.
            fragments.beginTransaction()
                    .add(R.id.game_stats_tab_content, shotTracker, SHOTS_TAG)
                    .add(R.id.game_stats_tab_content, webTab, WEB_TAG)
                    .commitNow();
        }
        // The coordinator is new on every populateViews, so the fragment, restored or new, is
        // registered with it each time.
        flowCoordinator.addListener(shotTracker);

        shotsTabButton = findViewById(R.id.game_stats_tab_shots);
        webTabButton = findViewById(R.id.game_stats_tab_web);
        shotsTabButton.setOnClickListener(v -> showTab(shotsTabButton));
        webTabButton.setOnClickListener(v -> showTab(webTabButton));
        // The shots tab is the one selected at start, also after a recreation.
        showTab(shotsTabButton);

        loadGame();
    }

    @Override
    protected void populateTitlebar() {
        // Set before calling the base method so the title is in place when it runs.
        title = getString(R.string.game_stats_title);
        super.populateTitlebar();
    }

    /**
     * Selects one button and, in one transaction, shows the matching fragment and hides the other.
     * Any view other than the shots button counts as the web tab for the fragments.
     */
    private void showTab(View tabButton) {
        shotsTabButton.setSelected(tabButton == shotsTabButton);
        webTabButton.setSelected(tabButton == webTabButton);
        getSupportFragmentManager().beginTransaction()
                .show(tabButton == shotsTabButton ? shotTracker : webTab)
                .hide(tabButton == shotsTabButton ? webTab : shotTracker)
                .commitNow();
    }

    /**
     * Both callbacks hide the spinner before anything else. A missing body counts as a failure
     * just like a non-2xx code, and both failure paths end in a popup instead of a partly filled
     * screen. The callbacks run on the main thread through the service's executor, so they can
     * touch views directly.
     */
    private void loadGame() {
        showSpinner();
        GameStatsService.create(this).getGame(gameId).enqueue(new Callback<GameStats>() {
            @Override
            public void onResponse(Call<GameStats> call, Response<GameStats> response) {
                hideSpinner();
                if (!response.isSuccessful() || response.body() == null) {
                    DLog.v("GameStatsTabActivity", "Game " + gameId + ": HTTP " + response.code());
                    Popup.popup(GameStatsTabActivity.this, "Game Stats", "The stats of this game are not available.");
                    return;
                }
                showGame(response.body());
            }

            @Override
            public void onFailure(Call<GameStats> call, Throwable t) {
                hideSpinner();
                DLog.e("Game " + gameId + " could not be loaded", t);
                Popup.popup(GameStatsTabActivity.this, "Game Stats", "The stats server could not be reached.");
            }
        });
    }

    private void showGame(GameStats game) {
        // Away team first: away BOS 98, home NYK 101 and status FINAL give "BOS 98 @ NYK 101
        // FINAL".
        titlebar.setCenterTitle(game.away_team + " " + game.away_score + " @ " + game.home_team + " " + game.home_score
                + "  " + game.status);
        shotTracker.setGame(game);
        flowCoordinator.setData(game.game_flow);
        // The touch listener is attached only once data is in, so the chart has no touch handling
        // before then. The coordinator's boolean result tells Android whether the touch was
        // consumed.
        findViewById(R.id.game_flow_chart).setOnTouchListener((v, event) -> flowCoordinator.handleTouchEvent(event));
    }
}
