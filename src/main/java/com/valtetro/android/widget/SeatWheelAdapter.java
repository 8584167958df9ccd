package com.valtetro.android.widget;

import android.content.Context;
import android.text.TextUtils;

import com.valtetro.android.data.SeatNew;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

/**
 * Wheel of seats by name, ordered by the number each name starts with.
 */
public class SeatWheelAdapter extends NameSortableWheelAdapter<SeatNew> {

    public SeatWheelAdapter(Context context, WheelView wheel, ArrayList<SeatNew> seats) {
        super(context, wheel, seats);
    }

    /**
     * A blank name sorts as a name without a number.
     */
    @Override
    protected String getItemName(SeatNew seat) {
        return TextUtils.isEmpty(seat.getSeatName()) ? " " : seat.getSeatName();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return getItem(index).getSeatName();
    }
}
