/*
 * Draws a rounded-rectangle frame that fills clockwise from the top as the drawable's level rises.
 * onBoundsChange builds the frame path and an enlarged arc rectangle, and onLevelChange turns the
 * level into a sweep angle. draw clips to the frame, fills it, then paints a wedge of that sweep,
 * which the clip trims to the frame band. draw needs both objects that onBoundsChange creates.
 */
package com.valtetro.android.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class RoundRectangularProgressIndicatorDrawable extends Drawable {


  private final Paint mTimeRingPaint;
  private final Paint mTimeRingElapsedPaint;
  private final RectF outerFrameRect;
  private final RectF innerFrameRect;
  private final int offset;
  /**
   * Corner radius used for both the outer and the inner rounded rectangle.
   */
  private final float roundPx;
  private int currentAngle = 0;
  private Path outerFramePath;
  private RectF progressArcBounds;


  public RoundRectangularProgressIndicatorDrawable(int defaultColor, int defaultOffset, int radius, int bordColor) {
    super();
    mTimeRingPaint = new Paint();
    mTimeRingPaint.setColor(defaultColor);
    mTimeRingPaint.setAntiAlias(true);
    mTimeRingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    mTimeRingPaint.setStyle(Paint.Style.FILL);

    mTimeRingElapsedPaint = new Paint();
    mTimeRingElapsedPaint.setColor(bordColor);
    mTimeRingElapsedPaint.setAntiAlias(true);
    mTimeRingElapsedPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    mTimeRingElapsedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    offset = defaultOffset;
    roundPx = radius;
    outerFrameRect = new RectF();
    innerFrameRect = new RectF();
  }

  public RoundRectangularProgressIndicatorDrawable(Context context, int defaultColorRsd, int defaultOffsetRsd, int defaultRadiusRsd, int bordColorRsd) {
    this(ContextCompat.getColor(context, defaultColorRsd),
        context.getResources().getDimensionPixelOffset(defaultOffsetRsd),
        context.getResources().getDimensionPixelOffset(defaultRadiusRsd),
        ContextCompat.getColor(context, bordColorRsd));
  }

  @Override
  protected boolean onLevelChange(int level) {
    // Integer division: level 5000 gives 180 degrees. An unchanged angle returns false, so no
    // redraw is requested.
    int angle = level * 360 / 10000;
    if (angle != currentAngle) {
      currentAngle = angle;
      invalidateSelf();
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    int width = bounds.width();
    int height = bounds.height();
    outerFrameRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
    innerFrameRect.set(bounds.left + offset, bounds.top + offset, bounds.right - offset, bounds.bottom - offset);
    outerFramePath = new Path();
    outerFramePath.addRoundRect(outerFrameRect, roundPx, roundPx, Path.Direction.CW);
    // Opposite directions make the inner rounded rectangle a hole under non-zero winding, so only
    // a band offset pixels wide stays inside the clip.
    outerFramePath.addRoundRect(innerFrameRect, roundPx, roundPx, Path.Direction.CCW);
    // The arc rectangle shares the center of the bounds but is twice their size, so the wedge
    // reaches every corner. For example, bounds 0,0,100,60 give -50,-30,150,90.
    progressArcBounds = new RectF(bounds.left - width / 2, bounds.top - height / 2,
        bounds.left + width * 3 / 2, bounds.top + height * 3 / 2);
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.clipPath(outerFramePath);
    // Fills the whole outer rectangle, but the clip leaves only the band visible.
    canvas.drawRoundRect(outerFrameRect, roundPx, roundPx, mTimeRingPaint);
    canvas.drawArc(progressArcBounds, -90, currentAngle, true, mTimeRingElapsedPaint);
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override
  public int getOpacity() {
    // Translucent since the inner area and the space outside the corners stay transparent.
    return PixelFormat.TRANSLUCENT;
  }
}
