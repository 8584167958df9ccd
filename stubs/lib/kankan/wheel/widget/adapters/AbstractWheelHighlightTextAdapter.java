// Stand-in for the android-wheel (kankan) library: text adapter whose current item is drawn in its own colour and size.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * Builds one row per item from the item resource (or a plain TextView when none is set) and puts
 * the item's text into the text view named by the item text resource.
 */
public abstract class AbstractWheelHighlightTextAdapter {

    public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
    public static final int DEFAULT_TEXT_SIZE = 24;

    protected final Context context;
    private final LayoutInflater mInflater;
    private final List<WheelView> mWheels = new ArrayList<WheelView>();

    private int mItemResourceId;
    private int mItemTextResourceId;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private int mHighlightTextColor = DEFAULT_TEXT_COLOR;
    private int mTextSize = DEFAULT_TEXT_SIZE;
    private int mHighlightTextSize = DEFAULT_TEXT_SIZE;

    protected AbstractWheelHighlightTextAdapter(Context context) {
        this(context, null);
    }

    protected AbstractWheelHighlightTextAdapter(Context context, WheelView wheel) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        if (wheel != null) {
            mWheels.add(wheel);
        }
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
        notifyDataInvalidatedEvent();
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
        notifyDataInvalidatedEvent();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        notifyDataInvalidatedEvent();
    }

    public void setHighlightTextColor(int highlightTextColor) {
        mHighlightTextColor = highlightTextColor;
        notifyDataInvalidatedEvent();
    }

    /**
     * Size in sp.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        notifyDataInvalidatedEvent();
    }

    /**
     * Size in sp of the current item's text.
     */
    public void setHighLightTextSize(int highlightTextSize) {
        mHighlightTextSize = highlightTextSize;
        notifyDataInvalidatedEvent();
    }

    /**
     * Tells the wheels showing this adapter to build their rows again.
     */
    protected void notifyDataInvalidatedEvent() {
        for (WheelView wheel : new ArrayList<WheelView>(mWheels)) {
            wheel.onAdapterDataInvalidated(this);
        }
    }

    /**
     * Called by a wheel that shows this adapter.
     */
    public void attachWheel(WheelView wheel) {
        if (!mWheels.contains(wheel)) {
            mWheels.add(wheel);
        }
    }

    /**
     * The row for one item; the current item gets the highlight colour and size.
     */
    public View getItemView(int index, boolean highlighted, ViewGroup parent) {
        View view;
        TextView textView = null;
        if (mItemResourceId != 0) {
            view = mInflater.inflate(mItemResourceId, parent, false);
            View found = mItemTextResourceId != 0 ? view.findViewById(mItemTextResourceId) : view;
            if (found instanceof TextView) {
                textView = (TextView) found;
            }
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            view = textView;
        }
        if (textView != null) {
            textView.setText(getItemText(index));
            textView.setTextColor(highlighted ? mHighlightTextColor : mTextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, highlighted ? mHighlightTextSize : mTextSize);
        }
        return view;
    }
}
