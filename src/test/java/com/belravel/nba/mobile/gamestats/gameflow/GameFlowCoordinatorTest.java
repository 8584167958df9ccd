/*
 * Tests GameFlowCoordinator on its own. The chart view is taken out of the game stats layout and
 * put into a FrameLayout that records every requestDisallowInterceptTouchEvent call, then laid out
 * 2880 px wide and 100 px high. The coordinator helper builds a coordinator for the chart,
 * registers a listener that appends each passed point to shown, and only then sets the data. Tests
 * feed MotionEvents straight to handleTouchEvent and check the passed points, the cursor's x and
 * the claims made on the parent.
 */
package com.belravel.nba.mobile.gamestats.gameflow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowDataTest;
import com.belravel.nba.mobile.gamestats.gameflow.data.Point;
import com.belravel.nba.mobileapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameFlowCoordinatorTest extends AppTestBase {

    /**
     * 48 minutes of regulation at one pixel per second, so a pixel x equals seconds from tip-off.
     */
    private static final int WIDTH = 2880;

    private Activity activity;
    private View chart;
    private final List<Point> shown = new ArrayList<>();
    private final List<Boolean> claims = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        ViewGroup screen = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.game_stats_tab_activity, null);
        chart = screen.findViewById(R.id.game_flow_chart);
        // A view can have only one parent, so the chart is removed from the inflated screen before
        // the recording parent takes it.
        screen.removeView(chart);
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                // super is not called, so claims records what the chart asks for and nothing else.
                claims.add(disallow);
            }
        };
        parent.addView(chart);
        // one pixel per second of regulation
        chart.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, WIDTH, 100);
    }

    @Test
    public void theLatestPointIsPassedOnAsNoneUnlessTheGameHasEnded() {
        // A game still in progress, whose latest play is at 6:00 of the 2nd quarter: 720 s plus
        // 360 s, or 1080 s.
        GameFlowData live = GameFlowDataTest.data(
                GameFlowDataTest.point(1, 1, "12:00", "Start of 1st Quarter"),
                GameFlowDataTest.point(2, 2, "6:00", "Reyes makes 3-pt jump shot"));
        GameFlowCoordinator coordinator = coordinator(false, live);
        assertEquals(1, shown.size());
        // setData passes null as the current point while the game is not over, even though the
        // cursor stands on the latest play at x 1080.
        assertNull(shown.get(0));
        CursorView cursor = chart.findViewById(R.id.game_flow_cursor_view);
        assertEquals(1080, cursor.getCursorX(), 0.5f);

        // x -5 lies left of the axis and snaps to the first point, at 0 s.
        coordinator.handleTouchEvent(event(MotionEvent.ACTION_DOWN, -5));
        assertSame(live.point_map.get(1), last());
        assertEquals(0, cursor.getCursorX(), 0.5f);
        // x 2800 is past the latest play at 1080 s, so that play is chosen; it is passed on as
        // null again, with the cursor back at 1080.
        coordinator.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 2800));
        assertNull(last());
        assertEquals(1080, cursor.getCursorX(), 0.5f);

        GameFlowData ended = GameFlowDataTest.data(
                GameFlowDataTest.point(1, 1, "12:00", "Start of 1st Quarter"),
                GameFlowDataTest.point(2, 4, "0:00", "End Game"));
        shown.clear();
        coordinator(false, ended);
        // Once the last play is End Game, that point itself is passed to the listener.
        assertSame(ended.point_map.get(2), last());
    }

    @Test
    public void underAScrollingParentOnlyHorizontalDragsAreClaimedAndMoveTheCursor() {
        GameFlowData data = GameFlowDataTest.data(
                GameFlowDataTest.point(1, 1, "12:00", "Start of 1st Quarter"),
                GameFlowDataTest.point(2, 1, "2:00", "a"),
                GameFlowDataTest.point(3, 3, "12:00", "b"),
                GameFlowDataTest.point(4, 4, "2:00", "c"));
        GameFlowCoordinator coordinator = coordinator(true, data);
        // The point passed by setData is dropped, so shown holds only the results of touches.
        shown.clear();

        assertTrue(coordinator.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50)));
        assertSame(data.point_map.get(1), last());
        // A move 10 px across and 40 px down is mostly vertical. It is not handled, nothing is
        // claimed from the parent, and no new point is passed.
        assertFalse(coordinator.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 90)));
        assertTrue(claims.isEmpty());
        assertEquals(1, shown.size());
        coordinator.handleTouchEvent(event(MotionEvent.ACTION_UP, 110, 90));

        coordinator.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50));
        // A move 1400 px across and 2 px down is horizontal. The parent is asked once not to
        // intercept, and x 1500 snaps to the 3rd quarter start at 1440 s, which is nearer than
        // 2760 s.
        assertTrue(coordinator.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 1500, 52)));
        assertEquals(List.of(true), claims);
        assertSame(data.point_map.get(3), last());
        coordinator.handleTouchEvent(event(MotionEvent.ACTION_UP, 1500, 52));
        // Lifting the finger hands the touch back to the parent with false.
        assertEquals(List.of(true, false), claims);
    }

    private GameFlowCoordinator coordinator(boolean usingGoogleInterference, GameFlowData data) {
        GameFlowCoordinator coordinator = new GameFlowCoordinator(activity, chart, usingGoogleInterference);
        coordinator.addListener((flowData, current) -> shown.add(current));
        coordinator.setData(data);
        return coordinator;
    }

    private Point last() {
        return shown.get(shown.size() - 1);
    }

    private static MotionEvent event(int action, float x) {
        return event(action, x, 50);
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are both 0. The events are given directly to handleTouchEvent,
        // not dispatched through the view tree.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
