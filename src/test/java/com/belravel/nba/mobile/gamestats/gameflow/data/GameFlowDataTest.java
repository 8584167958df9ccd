/*
 * Checks how GameFlowData places play-by-play points on a game-long time axis and picks the point
 * nearest a ratio along it, before and after an overtime point stretches that axis. The static
 * data and point helpers build fixtures that other tests can reuse.
 */
package com.belravel.nba.mobile.gamestats.gameflow.data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class GameFlowDataTest {

    @Test
    public void closestPointIsTheNearestInTimeOnAnAxisThatGrowsWithOvertime() {
        // Points go in out of id order, so each expected answer depends on game time alone.
        GameFlowData data = data(
                point(3, 2, "12:00", "Start of 2nd Quarter"),
                point(1, 1, "12:00", "Start of 1st Quarter"),
                point(2, 1, "6:00", "a"),
                point(4, 2, "0:00", "End of 2nd Quarter"));
        // regulation only: 2880 s; points at 0, 360, 720, 1440
        assertSame(data.point_map.get(1), data.getClosestPoint(0));
        assertSame(data.point_map.get(1), data.getClosestPoint(-0.5f));
        // 500 s lies 140 s from point 2 at 360 s and 220 s from point 3 at 720 s.
        assertSame(data.point_map.get(2), data.getClosestPoint(500f / 2880));
        assertSame(data.point_map.get(3), data.getClosestPoint(600f / 2880));
        // 540 s lies 180 s from both 360 and 720; the test expects the tie to go to the earlier
        // point.
        assertSame(data.point_map.get(2), data.getClosestPoint(540f / 2880));
        // A ratio past 1 yields the last point, as a ratio below zero yields the first.
        assertSame(data.point_map.get(4), data.getClosestPoint(1.5f));
        assertSame(data.point_map.get(4), data.getLatestPoint());

        data.point_map.put(5, point(5, 6, "2:30", "End Game"));
        data = data(data.point_map.values().toArray(new Point[0]));
        // two overtimes: 3480 s; 2OT 2:30 is 3330 s in
        assertEquals(3480, data.getGameSeconds());
        assertEquals(3330f / 3480, data.ratioOf(data.point_map.get(5)), 1e-6);
        // 0.9 of 3480 is 3132 s, which is 198 s from point 5 and far from point 4 at 1440 s.
        assertSame(data.point_map.get(5), data.getClosestPoint(0.9f));

        assertNull(new GameFlowData().getClosestPoint(0.5f));
        assertNull(new GameFlowData().getLatestPoint());
    }

    /**
     * Keys each point by its id, so a repeated id keeps only the last point given.
     */
    public static GameFlowData data(Point... points) {
        GameFlowData data = new GameFlowData();
        for (Point point : points) {
            data.point_map.put(point.id, point);
        }
        return data;
    }

    public static Point point(int id, int period, String clock, String description) {
        Point point = new Point();
        point.id = id;
        point.period = period;
        point.clock = clock;
        point.description = description;
        point.home_team = "OKC";
        point.away_team = "LAL";
        return point;
    }
}
