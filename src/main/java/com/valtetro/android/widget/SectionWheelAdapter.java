package com.valtetro.android.widget;

import android.content.Context;
import android.text.TextUtils;

import com.valtetro.android.data.SectionNew;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

/**
 * Wheel of sections by name, ordered by the number each name starts with.
 */
public class SectionWheelAdapter extends NameSortableWheelAdapter<SectionNew> {

    public SectionWheelAdapter(Context context, WheelView wheel, ArrayList<SectionNew> sections) {
        super(context, wheel, sections);
    }

    /**
     * A blank name sorts as a name without a number.
     */
    @Override
    protected String getItemName(SectionNew section) {
        return TextUtils.isEmpty(section.getSectionName()) ? " " : section.getSectionName();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return getItem(index).getSectionName();
    }
}
