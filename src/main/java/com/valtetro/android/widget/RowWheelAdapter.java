package com.valtetro.android.widget;

import android.content.Context;
import android.text.TextUtils;

import com.valtetro.android.data.RowNew;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

/**
 * Wheel of rows by name, ordered by the number each name starts with.
 */
public class RowWheelAdapter extends NameSortableWheelAdapter<RowNew> {

    public RowWheelAdapter(Context context, WheelView wheel, ArrayList<RowNew> rows) {
        super(context, wheel, rows);
    }

    /**
     * A blank name sorts as a name without a number.
     */
    @Override
    protected String getItemName(RowNew row) {
        return TextUtils.isEmpty(row.getRowName()) ? " " : row.getRowName();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return getItem(index).getRowName();
    }
}
