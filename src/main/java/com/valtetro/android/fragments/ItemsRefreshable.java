package com.valtetro.android.fragments;

/**
 * A host activity that can reload the menu items on request of its fragments.
 */
public interface ItemsRefreshable {
    void refreshItems();
}
