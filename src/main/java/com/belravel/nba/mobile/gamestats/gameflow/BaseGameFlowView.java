/*
 * Draws the game-flow chart from a GameFlowData: a middle line, vertical lines between periods and
 * optional period labels. The client team's lead is one filled path, drawn twice: clipped to the
 * top half in firstColor and to the bottom half in secondColor. The x axis is time, so regulation
 * periods are wider than overtimes. The y axis is scaled to the largest lead. A CursorView, if
 * set, receives the same data and the plottable width, so its line sits on the same axis.
 */
package com.belravel.nba.mobile.gamestats.gameflow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.gameflow.data.Point;

import java.util.List;

/**
 * The game-flow chart: the client team's lead over the game's time, above the middle line in the
 * first team colour and below it (trailing) in the second, with a line at each period's end.
 */
public class BaseGameFlowView extends View {

    /**
     * The smallest lead that the half height stands for, so a close game is not stretched to full
     * height. If no lead exceeds 3, a lead of 3 reaches 3/5 of the way from the middle to the
     * edge.
     */
    private static final int MIN_SCALE = 5;

    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CursorView cursor;
    private GameFlowData data;
    private boolean bottomSectionMarkers;
    private int firstColor = Color.DKGRAY;
    private int secondColor = Color.LTGRAY;

    public BaseGameFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sizes lines and labels for the activity's screen. */
    public void setParentActivity(Activity activity) {
        // Makes lines one dp wide and labels 10 dp tall, using the screen density.
        float density = activity.getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(density);
        labelPaint.setTextSize(10 * density);
    }

    /** Labels each period at the bottom of its section. */
    public void showBottomSectionMarkers(boolean show) {
        bottomSectionMarkers = show;
        invalidate();
    }

    public void setCursor(CursorView cursor) {
        this.cursor = cursor;
    }

    /**
     * The width of the time axis; here it is the whole view width, and it is what the cursor's
     * bound is set to.
     */
    public float getPlottableWidth() {
        return getWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cursor's bound follows size changes only; setCursor itself sets no bound.
        if (cursor != null) {
            cursor.setXBound(getPlottableWidth());
        }
    }

    public void setData(GameFlowData data) {
        this.data = data;
        if (cursor != null) {
            cursor.setData(data);
        }
        invalidate();
    }

    /** The colour of the first team's lead (above the line) and of the second's (below). */
    public void setTeamColors(int first, int second) {
        firstColor = first;
        secondColor = second;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        canvas.drawLine(0, middle, getWidth(), middle, linePaint);
        if (data == null || data.isEmpty()) {
            return;
        }
        int periods = data.getPeriodCount();
        for (int period = 1; period <= periods; period++) {
            // Section edges come from period start times, and periodStart(period + 1) is the
            // period's end. With 5 periods, the 4th spans 2160 to 2880 seconds on a 3180-second
            // axis.
            float start = xOf(GameFlowData.periodStart(period));
            float end = xOf(GameFlowData.periodStart(period + 1));
            // No line is drawn after the last period, since its end is the right edge.
            if (period < periods) {
                canvas.drawLine(end, 0, end, getHeight(), linePaint);
            }
            if (bottomSectionMarkers) {
                // Every period past regulation is labelled OT, centred in its section.
                canvas.drawText(period <= GameFlowData.REGULATION_PERIODS ? "Q" + period : "OT",
                        (start + end) / 2, getHeight() - labelPaint.descent(), labelPaint);
            }
        }

        List<Point> points = data.getPoints();
        // The scale is the largest absolute client lead, never below MIN_SCALE, so both halves
        // share one scale and the largest lead touches an edge. Leads of 12 and -7 give scale 12,
        // and -7 sits 7/12 of the half height below the middle.
        int scale = MIN_SCALE;
        for (Point point : points) {
            scale = Math.max(scale, Math.abs(data.clientLead(point)));
        }
        Path area = new Path();
        // The path starts at x 0 on the middle line and returns to the middle at the last point's
        // x, so closing it encloses the area between the lead line and the middle.
        area.moveTo(0, middle);
        float x = 0;
        for (Point point : points) {
            x = data.ratioOf(point) * getPlottableWidth();
            // A positive lead goes up, toward smaller y. Points are joined by straight lines, so a
            // lead that changes sign crosses the middle between two points.
            area.lineTo(x, middle - data.clientLead(point) * middle / scale);
        }
        area.lineTo(x, middle);
        area.close();

        // Clipping the same path to each half splits it at the middle, so leading and trailing get
        // their colours without working out where the line crosses.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), middle);
        areaPaint.setColor(firstColor);
        canvas.drawPath(area, areaPaint);
        canvas.restore();
        canvas.save();
        canvas.clipRect(0, middle, getWidth(), getHeight());
        areaPaint.setColor(secondColor);
        canvas.drawPath(area, areaPaint);
        canvas.restore();
    }

    private float xOf(int seconds) {
        // Converts seconds to pixels on the same axis as ratioOf, so period lines line up with the
        // points.
        return (float) seconds / data.getGameSeconds() * getPlottableWidth();
    }
}
