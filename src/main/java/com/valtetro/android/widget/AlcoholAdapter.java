/*
 * Turns a list of items into gallery cells, one bottle picture each, naming the image after its
 * item. Each cell's layout is inflated once and reused, and the picture is loaded by MImageLoader.
 * Item ids come from the item itself, not from its position.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valtetro.android.R;
import com.valtetro.android.data.Item;

import java.util.ArrayList;

/**
 * The build-a-drink gallery: one bottle picture (cover_page) per alcohol, in list order, so a
 * gallery position is an index into the list.
 */
public class AlcoholAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Item> mItems;

    public AlcoholAdapter(Context context, ArrayList<Item> items) {
        mContext = context;
        // A null list becomes an empty one, so getCount is 0 and the gallery stays empty instead
        // of failing.
        mItems = items != null ? items : new ArrayList<Item>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused, and a new one is inflated only when none is given.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.alcohol_gallery_item, parent, false);
        }
        ImageView cover = (ImageView) view.findViewById(R.id.cover_page);
        Item item = mItems.get(position);
        cover.setContentDescription(item.getName());
        // The yellow blank bottle is passed as the item's default picture.
        MImageLoader.displayIconForItem(mContext, cover, item, R.drawable.blank_bottle_yellow);
        return view;
    }
}
