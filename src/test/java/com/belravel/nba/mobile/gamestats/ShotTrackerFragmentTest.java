/*
 * Checks the shot tracker on the game stats screen. The team buttons choose whose shots are drawn
 * as icons on the court and listed in the table, and the period buttons hide the shots of their
 * periods. One test uses the game loaded from the StatsServer. The other replaces it through
 * setGame with eight built shots: seven for the home team, one in each of periods 1 to 7, and one
 * for the away team in period 1.
 */
package com.belravel.nba.mobile.gamestats;

import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belravel.common.android.ui.AbsoluteIconView;
import com.belravel.nba.mobile.gamestats.data.GameStats;
import com.belravel.nba.mobile.gamestats.fragment.ShotTrackerFragment;
import com.belravel.nba.mobile.gamestats.shottracker.Shot;
import com.belravel.nba.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShotTrackerFragmentTest extends GameStatsTestBase {

    @Test
    public void teamButtonsChooseWhoseShotsAreDrawnAndListed() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        AbsoluteIconView court = activity.findViewById(R.id.shot_tracker_court);
        TableLayout table = activity.findViewById(R.id.shot_tracker_table);

        assertEquals(13, court.getChildCount());
        // The table has one row more than the court has icons (14 against 13), consistent with a
        // header row above one row per shot.
        assertEquals(14, table.getChildCount());
        assertEquals("J. Harlow", cell(table, 1, 3));
        assertEquals(R.drawable.shot_made, shadowOf(((ImageView) court.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.shot_missed, shadowOf(((ImageView) court.getChildAt(2)).getDrawable()).getCreatedFromResId());

        // tap idles the looper after clicking, so the counts below already reflect the switch to
        // the away team.
        tap(activity, R.id.shot_tracker_away_btn);
        assertEquals(9, court.getChildCount());
        assertEquals(10, table.getChildCount());
        assertEquals("LAL", cell(table, 1, 2));
        assertTrue(activity.findViewById(R.id.shot_tracker_away_btn).isSelected());
        assertFalse(activity.findViewById(R.id.shot_tracker_home_btn).isSelected());
    }

    @Test
    public void periodTogglesHideTheirShotsAndOtCoversEveryOvertime() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        // The fragment is found by its tag, "shots". setGame is called directly, so the counts
        // below depend only on the built shots.
        ShotTrackerFragment tracker = (ShotTrackerFragment) activity.getSupportFragmentManager().findFragmentByTag("shots");
        GameStats game = new GameStats();
        game.home_team = "OKC";
        game.away_team = "LAL";
        for (int period = 1; period <= 7; period++) {
            game.shots.add(shot(period, "OKC"));
        }
        game.shots.add(shot(1, "LAL"));
        tracker.setGame(game);
        AbsoluteIconView court = activity.findViewById(R.id.shot_tracker_court);
        // With the home team selected, its seven shots are drawn and the away shot is not.
        assertEquals(7, court.getChildCount());

        // The OT button covers periods 5, 6 and 7, so turning it off removes three icons (7 to 4)
        // and leaves the button unselected.
        tap(activity, R.id.shot_tracker_btn_ot);
        assertEquals(4, court.getChildCount());
        assertFalse(activity.findViewById(R.id.shot_tracker_btn_ot).isSelected());
        tap(activity, R.id.shot_tracker_btn_1st);
        tap(activity, R.id.shot_tracker_btn_3rd);
        // With 1st, 3rd and OT off, only the home shots from periods 2 and 4 remain: two icons and
        // three table rows.
        assertEquals(2, court.getChildCount());
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.shot_tracker_table)).getChildCount());

        tap(activity, R.id.shot_tracker_btn_ot);
        tap(activity, R.id.shot_tracker_away_btn);
        // The away team's only shot is in the 1st period, which is still off. Nothing is drawn
        // until the 1st button is turned back on.
        assertEquals(0, court.getChildCount());
        tap(activity, R.id.shot_tracker_btn_1st);
        assertEquals(1, court.getChildCount());
    }

    private static Shot shot(int period, String team) {
        Shot shot = new Shot();
        shot.period = period;
        shot.team = team;
        // Every shot has the same clock and position and is made, so only period and team tell
        // them apart. The player name carries the period, as in P3.
        shot.clock = "1:00";
        shot.player = "P" + period;
        shot.made = true;
        shot.x = 25;
        shot.y = 10;
        return shot;
    }

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
