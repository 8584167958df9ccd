package com.valtetro.android.fragments;

import com.valtetro.android.data.Item;
import com.valtetro.android.data.Venue;

import java.util.ArrayList;

/**
 * A fragment that takes freshly loaded items from its host.
 */
public interface OnRefreshItemsListener {
    void onRefreshItems(Venue stadium, ArrayList<Item> items);
}
