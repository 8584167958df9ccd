/*
 * Drives the game flow chart on the GAME STATS screen with synthetic touches and checks the
 * preview text and the cursor position. A time converts to pixels as seconds divided by the 3180 s
 * axis, times the chart width. A tap snaps the cursor to the nearest play. During a drag the
 * preview follows the finger, and on release the cursor rests on the play last shown.
 */
package com.belravel.nba.mobile.gamestats;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belravel.nba.mobile.gamestats.gameflow.CursorView;
import com.belravel.nba.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameFlowTest extends GameStatsTestBase {

    @Test
    public void tapAndDragOnTheChartMoveTheCursorToTheClosestPointAndShowIt() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        View chart = activity.findViewById(R.id.game_flow_chart);
        TextView preview = activity.findViewById(R.id.preview_text);
        CursorView cursor = activity.findViewById(R.id.game_flow_cursor_view);
        float width = chart.getWidth();
        // the axis spans regulation and one overtime: 3180 s
        assertEquals("OT 0:00   LAL 108 - OKC 112   End Game", preview.getText().toString());
        // Before any touch the cursor sits at the right edge, x equal to the width, matching the
        // last play at 3180 s.
        assertEquals(width, cursor.getCursorX(), 0.5f);

        // 2nd 7:30 is 990 s in; 1100 s is closer to it than to 2nd 3:02 (1258 s)
        float x = 1100f / 3180 * width;
        touch(chart, MotionEvent.ACTION_DOWN, x);
        touch(chart, MotionEvent.ACTION_UP, x);
        assertEquals("2ND 7:30   LAL 32 - OKC 35   Okafor makes dunk", preview.getText().toString());
        assertEquals(990f / 3180 * width, cursor.getCursorX(), 0.5f);
        // Advances the main looper by one second, so that anything the tap scheduled has run
        // before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // drag right past 3rd 2:40 (2000 s) to 4th 6:20 (2500 s)
        touch(chart, MotionEvent.ACTION_DOWN, x);
        touch(chart, MotionEvent.ACTION_MOVE, 2000f / 3180 * width);
        assertEquals("3RD 2:40   LAL 68 - OKC 70   Harlow makes pull-up jumper", preview.getText().toString());
        // 2480 s is 20 s short of 4th 6:20 at 2500 s and 480 s past 2000 s, so 4th 6:20 is the
        // nearest play.
        touch(chart, MotionEvent.ACTION_MOVE, 2480f / 3180 * width);
        assertEquals("4TH 6:20   LAL 88 - OKC 90   Okafor makes hook shot", preview.getText().toString());
        touch(chart, MotionEvent.ACTION_UP, 2480f / 3180 * width);
        assertEquals(2500f / 3180 * width, cursor.getCursorX(), 0.5f);
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is fixed at 10, and there is no meta state. The
        // event comes from obtain, so it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
