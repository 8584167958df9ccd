// Stand-in for the android-wheel (kankan) library: a vertical wheel showing the items around the current one.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

/**
 * Shows the current item in the middle row with the items before and after it above and below.
 * Dragging moves one item per row height, a tap on a row makes that row's item current; both
 * report to the scrolling listeners, and every change of the current item reports to the changing
 * listeners.
 */
public class WheelView extends LinearLayout {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    private AbstractWheelHighlightTextAdapter mAdapter;
    private int mCurrentItem = 0;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final int mTouchSlop;
    private final Paint mCenterLinePaint = new Paint();
    private float mDownY;
    private float mDragRemainder;
    private boolean mDragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCenterLinePaint.setColor(0x40000000);
        mCenterLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setVisibleItems(int count) {
        // An odd count keeps the current item in the middle row.
        mVisibleItems = Math.max(1, count % 2 == 0 ? count + 1 : count);
        rebuild();
    }

    public void setViewAdapter(AbstractWheelHighlightTextAdapter adapter) {
        mAdapter = adapter;
        if (adapter != null) {
            adapter.attachWheel(this);
        }
        rebuild();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * An index outside the adapter's items is ignored, as is any index while the wheel is empty.
     */
    public void setCurrentItem(int index) {
        if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount()) {
            return;
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            rebuild();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * Called by the adapter when its items changed; the rows are built again. The current index
     * is kept as it is, as the callers set it themselves after a new list.
     */
    public void onAdapterDataInvalidated(AbstractWheelHighlightTextAdapter adapter) {
        if (adapter == mAdapter) {
            rebuild();
        }
    }

    private void rebuild() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int half = mVisibleItems / 2;
        for (int offset = -half; offset <= half; offset++) {
            int index = mCurrentItem + offset;
            View row;
            if (index >= 0 && index < count) {
                row = mAdapter.getItemView(index, index == mCurrentItem, this);
            } else {
                // Keeps the row height of a real item so the current one stays in the middle.
                row = mAdapter.getItemView(Math.max(0, Math.min(count - 1, index)), false, this);
                row.setVisibility(View.INVISIBLE);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    private int rowHeight() {
        return Math.max(1, getHeight() / mVisibleItems);
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The rows never take touches themselves; the wheel handles all of them.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAdapter == null || mAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragRemainder = 0;
                mDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mDragRemainder = 0;
                    mDownY = y;
                    notifyScrollingStarted();
                } else if (mDragging) {
                    mDragRemainder += y - mDownY;
                    mDownY = y;
                    int step = rowHeight();
                    // Dragging down brings the earlier items into the middle, dragging up the later ones.
                    while (Math.abs(mDragRemainder) >= step) {
                        int direction = mDragRemainder > 0 ? -1 : 1;
                        mDragRemainder -= -direction * step;
                        setCurrentItem(mCurrentItem + direction);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    notifyScrollingFinished();
                } else {
                    int row = (int) (event.getY() / rowHeight()) - mVisibleItems / 2;
                    int target = mCurrentItem + row;
                    if (row != 0 && target >= 0 && target < mAdapter.getItemsCount()) {
                        notifyScrollingStarted();
                        setCurrentItem(target);
                        notifyScrollingFinished();
                    }
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    notifyScrollingFinished();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() > 0) {
            // Two lines frame the middle row, where the current item is.
            View middle = getChildAt(getChildCount() / 2);
            canvas.drawLine(0, middle.getTop(), getWidth(), middle.getTop(), mCenterLinePaint);
            canvas.drawLine(0, middle.getBottom(), getWidth(), middle.getBottom(), mCenterLinePaint);
        }
    }
}
