package com.belravel.nba.mobile.gamestats.gameflow.data;

/** One moment of a game's flow: the score after a play, as the stats server sends it. */
public class Point {

    public int id;
    public int period;
    /** Time left in the period, m:ss. */
    public String clock;
    public int home_score;
    public int away_score;
    public String home_team;
    public String away_team;
    public String description;

    /** Seconds played when the point happened: periods of 12 minutes, overtimes of 5. */
    public int elapsedSeconds() {
        int left = 0;
        if (clock != null && clock.contains(":")) {
            String[] parts = clock.split(":");
            left = Integer.parseInt(parts[0].trim()) * 60 + Math.round(Float.parseFloat(parts[1].trim()));
        }
        return GameFlowData.periodStart(period) + GameFlowData.periodLength(period) - left;
    }
}
