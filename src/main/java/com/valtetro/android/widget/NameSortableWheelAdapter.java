/*
 * Orders wheel rows by the leading number in each row's name, which a subclass supplies through
 * getItemName. The comparator is handed to SortableWheelAdapter, which sorts with it whenever the
 * list is set.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;

import kankan.wheel.widget.WheelView;

public abstract class NameSortableWheelAdapter<T> extends SortableWheelAdapter<T> {

    public NameSortableWheelAdapter(Context context, WheelView wheel, ArrayList<T> rows) {
        super(context, wheel, rows);
    }

    @Override
    protected Comparator<T> buildComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                String leftName = getItemName(lhs);
                String rightName = getItemName(rhs);

                // Drops the last character until what is left is all digits or a single character,
                // so "10B" becomes "10" and "B12" ends as "B".
                while(leftName.length()>1 && !TextUtils.isDigitsOnly(leftName)){
                    leftName = leftName.substring(0,leftName.length()-1);
                }
                while(rightName.length()>1 && !TextUtils.isDigitsOnly(rightName)){
                    rightName = rightName.substring(0,rightName.length()-1);
                }



                // Names that start with a number are ordered by it, so "10B" sorts after "9".
                // They come before all other names, which compare equal and keep their input order.
                if(TextUtils.isDigitsOnly(leftName) && TextUtils.isDigitsOnly(rightName)){
                    return Integer.parseInt(leftName) > Integer.parseInt(rightName) ? 1 :
                            Integer.parseInt(leftName) < Integer.parseInt(rightName) ? -1 : 0;
                }else if(TextUtils.isDigitsOnly(leftName) != TextUtils.isDigitsOnly(rightName)){
                    return TextUtils.isDigitsOnly(leftName) ? -1 : 1;
                }else {
                    return 0;
                }
            }
        };
    }

    /**
     * Must return a non-null name, since the comparator calls length on it.
     */
    protected abstract String getItemName(T item);
}
