/*
 * A TableLayout rebuilt in full on each setShots: a header row, then one row per shot in the
 * list's order, each cell a padded TextView, with all columns stretched.
 */
package com.belravel.nba.mobile.gamestats.shottracker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

/** The shots shown on the court, one row each under a header row. */
public class ShotTrackerTable extends TableLayout {

    public ShotTrackerTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStretchAllColumns(true);
    }

    public void setShots(List<Shot> shots) {
        // Clearing first keeps a single header and drops the rows of the previous filter; an empty
        // list leaves only the header.
        removeAllViews();
        addRow("QTR", "TIME", "TEAM", "PLAYER", "SHOT");
        for (Shot shot : shots) {
            addRow(periodName(shot.period), shot.clock, shot.team, shot.player, shot.made ? "MADE" : "MISSED");
        }
    }

    /** 1ST to 4TH, then OT, 2OT, ... */
    public static String periodName(int period) {
        // Period 5 is OT and later periods count overtimes: 6 gives 2OT and 7 gives 3OT.
        switch (period) {
            case 1: return "1ST";
            case 2: return "2ND";
            case 3: return "3RD";
            case 4: return "4TH";
            case 5: return "OT";
            default: return (period - 4) + "OT";
        }
    }

    private void addRow(String... cells) {
        TableRow row = new TableRow(getContext());
        for (String cell : cells) {
            TextView text = new TextView(getContext());
            text.setText(cell);
            // Padding is in raw pixels.
            text.setPadding(4, 4, 4, 4);
            row.addView(text);
        }
        addView(row);
    }
}
