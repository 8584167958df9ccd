/*
 * Keeps a wheel's rows in a private, sorted copy and tells the wheel to redraw whenever the rows
 * are replaced; subclasses supply only the ordering.
 */
package com.valtetro.android.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

public abstract class SortableWheelAdapter<T> extends AbstractWheelHighlightTextAdapter {

    private final Comparator<T> comparator;
    private ArrayList<T> rowList;

    public SortableWheelAdapter(Context context, WheelView wheel, ArrayList<T> rows) {
        super(context, wheel);

        // buildComparator runs from this constructor, before any subclass field initializers, so
        // an override cannot rely on its own fields.
        comparator = buildComparator();

        setList(rows);
    }

    protected abstract Comparator<T> buildComparator();

    /**
     * Copies the rows so sorting never reorders the caller's list, and null gives an empty list.
     * Collections.sort is stable, so rows that compare equal keep their input order.
     */
    public final void setList(ArrayList<T> rows){
        if(rows == null){
            this.rowList = new ArrayList<T>();
        }else{
            this.rowList = new ArrayList<T>(rows);

            Collections.sort(this.rowList, comparator);
        }

        notifyDataInvalidatedEvent();
    }

    /**
     * Returns the internal list, so changes made through it skip sorting and the redraw event.
     */
    public final ArrayList<T> getList(){
        return this.rowList;
    }

    public final T getItem(int position){
        return rowList.get(position);
    }

    @Override
    public final int getItemsCount(){
        return rowList.size();
    }
}
