/*
 * Shows one game's shots filtered by team and period, both as icons on a half-court view and as
 * rows in a ShotTrackerTable, plus a one-line preview of a game-flow point. The game and the
 * filter state (homeShown, periodsShown) are fields of the fragment, while the bound views come
 * and go. showGame returns early until both the game and the views exist, so setGame may come
 * before or after onCreateView. populate stores the preview text and sets it only when the text
 * view is bound.
 */
package com.belravel.nba.mobile.gamestats.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.belravel.common.android.fragment.YinzSupportFragment;
import com.belravel.common.android.ui.AbsoluteIconView;
import com.belravel.common.android.ui.fonts.FontButton;
import com.belravel.nba.mobile.gamestats.data.GameStats;
import com.belravel.nba.mobile.gamestats.gameflow.GameFlowListener;
import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.gameflow.data.Point;
import com.belravel.nba.mobile.gamestats.shottracker.Shot;
import com.belravel.nba.mobile.gamestats.shottracker.ShotTrackerTable;
import com.belravel.nba.mobileapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A game's shots on the court and in a table, for one team at a time (the away and home buttons)
 * and the periods toggled on (1st to 4th, OT for every overtime); above them, the point chosen on
 * the game-flow chart. Bound by the hand-kept ShotTrackerFragment_ViewBinding.
 */
public class ShotTrackerFragment extends YinzSupportFragment implements GameFlowListener {

    /** Half court in feet. */
    private static final float COURT_WIDTH = 50f;
    /**
     * Together with COURT_WIDTH this is the coordinate space given to shotCourt, so shot x and y
     * are passed to it in feet as sent.
     */
    private static final float COURT_HEIGHT = 47f;

    /**
     * Set by the binding in onCreateView; null before that, which showGame checks through
     * buttonAway.
     */
    FontButton buttonAway;
    FontButton buttonHome;
    FontButton button1st;
    FontButton button2nd;
    FontButton button3rd;
    FontButton button4th;
    FontButton buttonOT;
    ImageView shotCourtImage;
    AbsoluteIconView shotCourt;
    ShotTrackerTable table;
    TextView flowPreviewText;

    private Unbinder unbinder;
    private GameStats game;
    private boolean homeShown = true;
    /**
     * One flag per period button, in periodButtons order: 1st to 4th, then one slot shared by
     * every overtime. All start on, matching the buttons selected in onCreateView.
     */
    private final boolean[] periodsShown = {true, true, true, true, true};
    /**
     * Kept so that a preview arriving before the views exist is shown once showGame runs.
     */
    private String preview = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shot_tracker_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        shotCourt.setCoordinateSpace(COURT_WIDTH, COURT_HEIGHT);
        for (FontButton button : periodButtons()) {
            button.setSelected(true);
        }
        // Draws a game that setGame delivered before this view was created.
        showGame();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void setGame(GameStats game) {
        this.game = game;
        showGame();
    }

    void onClickAwayTeam() {
        homeShown = false;
        showShots();
    }

    void onClickHomeTeam() {
        homeShown = true;
        showShots();
    }

    void toggleButtonClicked(View button) {
        // The clicked view's position in periodButtons is its periodsShown index, so the list
        // order must match the array's.
        int index = periodButtons().indexOf(button);
        periodsShown[index] = !periodsShown[index];
        button.setSelected(periodsShown[index]);
        showShots();
    }

    /** The shots of the team shown in the periods toggled on. */
    private List<Shot> getShownShots() {
        List<Shot> shown = new ArrayList<>();
        if (game == null) {
            return shown;
        }
        String team = homeShown ? game.home_team : game.away_team;
        for (Shot shot : game.shots) {
            // Periods past 4 clamp to the last slot, so every overtime follows the OT toggle:
            // period 6 gives min(6, 5) - 1 = 4, while period 2 gives index 1.
            if (team.equals(shot.team) && periodsShown[Math.min(shot.period, periodsShown.length) - 1]) {
                shown.add(shot);
            }
        }
        return shown;
    }

    @Override
    public void populate(GameFlowData data, Point current) {
        // A null current means the latest point, per GameFlowListener; with no points at all the
        // preview is empty. For example, period 4 at clock 2:31 starts the text with "4TH 2:31".
        Point point = current != null ? current : data.getLatestPoint();
        preview = point == null ? "" : ShotTrackerTable.periodName(point.period) + " " + point.clock + "   "
                + point.away_team + " " + point.away_score + " - " + point.home_team + " " + point.home_score
                + "   " + point.description;
        // populate may run before the view is bound; preview keeps the text either way.
        if (flowPreviewText != null) {
            flowPreviewText.setText(preview);
        }
    }

    private List<FontButton> periodButtons() {
        // Built fresh on each call from the current fields, so it holds the buttons bound at the
        // time of the call.
        return Arrays.asList(button1st, button2nd, button3rd, button4th, buttonOT);
    }

    private void showGame() {
        if (game == null || buttonAway == null) {
            return;
        }
        buttonAway.setText(game.away_team);
        buttonHome.setText(game.home_team);
        flowPreviewText.setText(preview);
        showShots();
    }

    /**
     * Rebuilds the court icons and the table from the same filtered list on every change, so both
     * always agree. Made and missed shots get different drawables.
     */
    private void showShots() {
        buttonAway.setSelected(!homeShown);
        buttonHome.setSelected(homeShown);
        List<Shot> shown = getShownShots();
        shotCourt.clearIcons();
        for (Shot shot : shown) {
            shotCourt.addIcon(shot.made ? R.drawable.shot_made : R.drawable.shot_missed, shot.x, shot.y);
        }
        table.setShots(shown);
    }
}
