package com.belravel.nba.mobile.gamestats.gameflow.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A game's flow: its points by id, placed on a time axis that spans regulation and every overtime
 * played. The chart's x of a point is {@link #ratioOf(Point)}.
 */
public class GameFlowData {

    public static final int PERIOD_SECONDS = 12 * 60;
    public static final int OVERTIME_SECONDS = 5 * 60;
    public static final int REGULATION_PERIODS = 4;

    public boolean client_is_home;
    public Map<Integer, Point> point_map = new HashMap<>();

    private List<Point> ordered;

    /** The points in the order they happened. */
    public List<Point> getPoints() {
        if (ordered == null) {
            ordered = new ArrayList<>(point_map.values());
            Collections.sort(ordered, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    int byTime = Integer.compare(a.elapsedSeconds(), b.elapsedSeconds());
                    return byTime != 0 ? byTime : Integer.compare(a.id, b.id);
                }
            });
        }
        return ordered;
    }

    public boolean isEmpty() {
        return point_map.isEmpty();
    }

    /** The last point so far; null when there is none. */
    public Point getLatestPoint() {
        List<Point> points = getPoints();
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    public boolean isLatestPoint(Point point) {
        return point != null && point == getLatestPoint();
    }

    /** The point nearest in time to the given share of the game's length (the earlier one on a tie); null when empty. */
    public Point getClosestPoint(float ratio) {
        float target = ratio * getGameSeconds();
        Point closest = null;
        float best = Float.MAX_VALUE;
        for (Point point : getPoints()) {
            float distance = Math.abs(point.elapsedSeconds() - target);
            if (distance < best) {
                best = distance;
                closest = point;
            }
        }
        return closest;
    }

    /** The point's place on the time axis, 0 at tip-off, 1 at the end of the last period played. */
    public float ratioOf(Point point) {
        return (float) point.elapsedSeconds() / getGameSeconds();
    }

    /** The client team's lead at the point (negative when it trails). */
    public int clientLead(Point point) {
        int lead = point.home_score - point.away_score;
        return client_is_home ? lead : -lead;
    }

    /** Periods played or being played, at least regulation's four. */
    public int getPeriodCount() {
        int periods = REGULATION_PERIODS;
        for (Point point : getPoints()) {
            periods = Math.max(periods, point.period);
        }
        return periods;
    }

    public int getGameSeconds() {
        return periodStart(getPeriodCount() + 1);
    }

    static int periodLength(int period) {
        return period <= REGULATION_PERIODS ? PERIOD_SECONDS : OVERTIME_SECONDS;
    }

    /** Seconds played before the period starts. */
    public static int periodStart(int period) {
        int regulation = Math.min(period - 1, REGULATION_PERIODS);
        return regulation * PERIOD_SECONDS + Math.max(0, period - 1 - REGULATION_PERIODS) * OVERTIME_SECONDS;
    }
}
