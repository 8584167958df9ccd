// Stand-in for the SlidingMenu library: the screen's content with a menu and a secondary menu that slide in from the side.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The content sits above two menu frames. Opening a menu shifts the content aside by the menu's
 * width (the screen width less the behind offset) and shows that menu; the menu (set by the
 * activity's behind view) is on the left in LEFT and LEFT_RIGHT mode and on the right in RIGHT
 * mode, the secondary menu is always on the right. A horizontal swipe on the content opens or
 * closes the menu unless the touch mode is NONE or the swipe starts on an ignored view; a tap on
 * the visible strip of the shifted content closes the open menu.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY_MENU = 2;

    private static final int MARGIN_DP = 48;
    private static final long ANIMATION_MS = 250;

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mAbove;
    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final List<View> mIgnoredViews = new ArrayList<View>();
    private final int mTouchSlop;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mShowing = SHOWING_CONTENT;
    private OnCloseListener mOnCloseListener;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mClosingTap;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The content is the first child, so findViewById looks in it before the menus.
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMenu = new FrameLayout(context);
        mMenu.setVisibility(View.INVISIBLE);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        mSecondaryMenu = new FrameLayout(context);
        mSecondaryMenu.setVisibility(View.INVISIBLE);
        addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        mMenu.removeAllViews();
        mMenu.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSecondaryMenu(View view) {
        mSecondaryMenu.removeAllViews();
        mSecondaryMenu.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        if (mode != mMode) {
            showContent(false);
            mMode = mode;
            ((LayoutParams) mMenu.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
            mMenu.requestLayout();
        }
    }

    public void setTouchModeAbove(int touchMode) {
        if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_NONE) {
            throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
        }
        mTouchModeAbove = touchMode;
    }

    /**
     * The width of content left showing beside an open menu.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * The shadow is the content's elevation over the menus.
     */
    public void setShadowWidthRes(int resId) {
        mAbove.setElevation(getContext().getResources().getDimensionPixelSize(resId));
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /**
     * Swipes that start on an ignored view (a map, say) are left to that view.
     */
    public void addIgnoredView(View view) {
        if (!mIgnoredViews.contains(view)) {
            mIgnoredViews.add(view);
        }
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY_MENU;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu(boolean animate) {
        open(SHOWING_MENU, animate);
    }

    public void showSecondaryMenu(boolean animate) {
        open(SHOWING_SECONDARY_MENU, animate);
    }

    public void showContent(boolean animate) {
        if (mShowing == SHOWING_CONTENT) {
            return;
        }
        final View shown = mShowing == SHOWING_MENU ? mMenu : mSecondaryMenu;
        mShowing = SHOWING_CONTENT;
        slideContentTo(0, animate, new Runnable() {
            @Override
            public void run() {
                if (mShowing == SHOWING_CONTENT) {
                    shown.setVisibility(View.INVISIBLE);
                }
            }
        });
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
    }

    private void open(int which, boolean animate) {
        if (mShowing == which) {
            return;
        }
        View menu = which == SHOWING_MENU ? mMenu : mSecondaryMenu;
        View other = which == SHOWING_MENU ? mSecondaryMenu : mMenu;
        other.setVisibility(View.INVISIBLE);
        menu.setVisibility(View.VISIBLE);
        mShowing = which;
        boolean onRight = which == SHOWING_SECONDARY_MENU || mMode == RIGHT;
        int shift = menuWidth();
        slideContentTo(onRight ? -shift : shift, animate, null);
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - mBehindOffset);
    }

    private void slideContentTo(float x, boolean animate, Runnable endAction) {
        mAbove.animate().cancel();
        if (animate) {
            mAbove.animate().translationX(x).setDuration(ANIMATION_MS).withEndAction(endAction);
        } else {
            mAbove.setTranslationX(x);
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        mMenu.getLayoutParams().width = menuWidth;
        mSecondaryMenu.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean onIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : mIgnoredViews) {
            if (view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private boolean onShiftedContent(MotionEvent ev) {
        float x = ev.getX() - mAbove.getTranslationX();
        return x >= 0 && x <= mAbove.getWidth();
    }

    private boolean swipeMayStart(MotionEvent ev) {
        if (mTouchModeAbove == TOUCHMODE_NONE || onIgnoredView(ev)) {
            return false;
        }
        if (mTouchModeAbove == TOUCHMODE_MARGIN) {
            int margin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
            return ev.getX() <= margin || ev.getX() >= getWidth() - margin;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // With a menu open, a touch on the strip of content still showing closes it.
                mClosingTap = isMenuShowing() && onShiftedContent(ev);
                return mClosingTap;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                        && (isMenuShowing() || swipeMayStart(ev))) {
                    mSwiping = true;
                }
                return mSwiping;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no content view took the touch; keep it if it may become a swipe.
                return mClosingTap || isMenuShowing() || swipeMayStart(ev);
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    finishSwipe(ev.getX() - mDownX);
                } else if (mClosingTap) {
                    showContent(true);
                }
                mSwiping = false;
                mClosingTap = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                mClosingTap = false;
                return true;
            default:
                return true;
        }
    }

    private void finishSwipe(float dx) {
        boolean toRight = dx > 0;
        if (mShowing == SHOWING_CONTENT) {
            if (toRight && mMode != RIGHT) {
                showMenu(true);
            } else if (!toRight && mMode == RIGHT) {
                showMenu(true);
            } else if (!toRight && mMode == LEFT_RIGHT) {
                showSecondaryMenu(true);
            }
        } else {
            boolean menuOnRight = mShowing == SHOWING_SECONDARY_MENU || mMode == RIGHT;
            // Swiping back towards the menu's side closes it.
            if (menuOnRight == toRight) {
                showContent(true);
            }
        }
    }
}
