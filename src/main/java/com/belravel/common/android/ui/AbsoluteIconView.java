package com.belravel.common.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows icons at absolute positions of a coordinate space (e.g. a court in feet) that is stretched
 * over the view; each icon is centred on its position.
 */
public class AbsoluteIconView extends ViewGroup {

    private float spaceWidth = 1f;
    private float spaceHeight = 1f;
    private final int iconSize;

    public AbsoluteIconView(Context context) {
        this(context, null);
    }

    public AbsoluteIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconSize = Math.round(12 * context.getResources().getDisplayMetrics().density);
    }

    /** The size of the space the icons' positions are given in. */
    public void setCoordinateSpace(float width, float height) {
        spaceWidth = width;
        spaceHeight = height;
        requestLayout();
    }

    public void clearIcons() {
        removeAllViews();
    }

    /** Adds the icon centred at (x, y) of the coordinate space. */
    public ImageView addIcon(int drawableRes, float x, float y) {
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawableRes);
        addView(icon, new IconParams(x, y));
        return icon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View icon = getChildAt(i);
            IconParams params = (IconParams) icon.getLayoutParams();
            int left = Math.round(params.x / spaceWidth * (r - l)) - iconSize / 2;
            int top = Math.round(params.y / spaceHeight * (b - t)) - iconSize / 2;
            icon.layout(left, top, left + iconSize, top + iconSize);
        }
    }

    private static class IconParams extends ViewGroup.LayoutParams {
        final float x;
        final float y;

        IconParams(float x, float y) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
        }
    }
}
