/*
 * Draws a ring that fills clockwise from the top as the drawable's level rises. onBoundsChange
 * builds the ring path, and onLevelChange turns the level into a sweep angle. draw clips to the
 * ring, fills it with the base color, then paints a wedge of that sweep in the elapsed color. draw
 * needs the path that onBoundsChange creates, so bounds must be set before the first draw.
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

public class CircularProgressIndicatorDrawable extends Drawable {


  private final Paint mTimeRingPaint;
  private final Paint mTimeRingElapsedPaint;
  private final RectF outerFrameRect;
  private final RectF innerFrameRect;
  /**
   * Ring thickness in pixels: each side of the bounds is inset by it to form the inner circle.
   */
  private final int offset;
  private int currentAngle = 0;
  private Path outerFramePath;


  public CircularProgressIndicatorDrawable(int defaultColor, int defaultOffset, int bordColor) {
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
    mTimeRingElapsedPaint.setStyle(Paint.Style.FILL);

    offset = defaultOffset;
    outerFrameRect = new RectF();
    innerFrameRect = new RectF();
  }

  public CircularProgressIndicatorDrawable(Context context, int defaultColorRsd, int defaultOffsetRsd, int bordColorRsd) {
    this(ContextCompat.getColor(context, defaultColorRsd),
        context.getResources().getDimensionPixelOffset(defaultOffsetRsd),
        ContextCompat.getColor(context, bordColorRsd));
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // Geometry starts at bounds.left/top, and both circles take their radius from
    // width alone.
    int width = bounds.width();
    int height = bounds.height();
    outerFrameRect.set(bounds.left, bounds.top, bounds.left + width, bounds.top + height);
    innerFrameRect.set(bounds.left + offset, bounds.top + offset, bounds.left + width - offset, bounds.top + height - offset);
    outerFramePath = new Path();
    // The outer circle runs clockwise and the inner one counterclockwise, so under the path's
    // default non-zero winding the inner disc is a hole. With 100x100 bounds and offset 10 this
    // leaves a ring from radius 40 to radius 50.
    outerFramePath.addCircle(outerFrameRect.centerX(), outerFrameRect.centerY(), outerFrameRect.width() / 2, Path.Direction.CW);
    outerFramePath.addCircle(innerFrameRect.centerX(), innerFrameRect.centerY(), innerFrameRect.width() / 2, Path.Direction.CCW);
    invalidateSelf();
  }

  @Override
  protected boolean onLevelChange(int level) {
    // Levels run from 0 to 10000, and integer division gives 2500 → 90 and 10000 → 360, while 0 to
    // 27 all give 0. Returning false for an unchanged angle skips the redraw.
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
  public void draw(Canvas canvas) {
    // outer frame
    canvas.clipPath(outerFramePath);
    canvas.drawPath(outerFramePath, mTimeRingPaint);
    // elapsed
    canvas.drawArc(outerFrameRect, -90, currentAngle, true, mTimeRingElapsedPaint);
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {

  }

  @Override
  public int getOpacity() {
    // Translucent because the area outside the outer circle and inside the inner one stays
    // transparent.
    return PixelFormat.TRANSLUCENT;
  }
}
