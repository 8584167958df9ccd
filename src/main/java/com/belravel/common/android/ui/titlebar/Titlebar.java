package com.belravel.common.android.ui.titlebar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/** The screen's title bar, shown in the activity's action bar. */
public class Titlebar {

    private final AppCompatActivity activity;

    public Titlebar(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setCenterTitle(String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        activity.setTitle(title);
    }
}
