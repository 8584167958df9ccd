/*
 * Draws a vertical line with a dot at its top, at the x of the current point. That x is the
 * point's time ratio from GameFlowData times the bound the chart gives this view. The chart's
 * setData and onSizeChanged supply the data and the bound, and setCurrentPoint supplies the point;
 * each setter redraws.
 */
package com.belravel.nba.mobile.gamestats.gameflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.gameflow.data.Point;

/** The line over the game-flow chart that marks the chosen point; nothing when there is none. */
public class CursorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GameFlowData data;
    private Point currentPoint;
    private float xBound;

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    void setData(GameFlowData data) {
        this.data = data;
        invalidate();
    }

    /** The width of the chart's time axis. */
    public void setXBound(float xBound) {
        this.xBound = xBound;
        invalidate();
    }

    public void setCurrentPoint(Point point) {
        currentPoint = point;
        invalidate();
    }

    /** The cursor's x, or -1 when it marks nothing. */
    public float getCursorX() {
        // A point at ratio 0.5 on a 600-pixel bound gives 300; without data or a point the result
        // is -1.
        return data == null || currentPoint == null ? -1 : data.ratioOf(currentPoint) * xBound;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamped so the stroke stays inside the view at the right edge. The -1 case is tested on
        // the unclamped value and draws nothing.
        float x = Math.min(getCursorX(), getWidth() - paint.getStrokeWidth());
        if (getCursorX() >= 0) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
            // The dot's radius and its centre's distance from the top are both twice the stroke
            // width, so the dot touches the top edge.
            canvas.drawCircle(x, paint.getStrokeWidth() * 2, paint.getStrokeWidth() * 2, paint);
        }
    }
}
