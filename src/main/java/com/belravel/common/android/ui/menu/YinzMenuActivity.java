package com.belravel.common.android.ui.menu;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belravel.common.android.activity.YinzActivity;
import com.belravel.common.android.ui.titlebar.Titlebar;

/**
 * A team-app screen: {@link #populateViews()} sets its content in onCreate, {@link #populateTitlebar()}
 * its title bar after onCreate, and a spinner shows over the content while it loads.
 */
public class YinzMenuActivity extends YinzActivity {

    /** Whether the legacy onboarding runs; apps with modern onboarding leave it off. */
    public static boolean ONBOARDING_ENABLED = false;

    protected Resources resources;
    protected Titlebar titlebar;
    protected String title;
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        titlebar = new Titlebar(this);
        createBaseViews();
        populateViews();
    }

    /** The title bar is filled once onCreate is done, so a subclass's onCreate can set what it shows. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        populateTitlebar();
        if (hideorshowTitlebar() && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /** Whether the screen hides its title bar (true) or shows it. */
    protected boolean hideorshowTitlebar() {
        return false;
    }

    /** Sets up the views a base screen gives all its subclasses, before they populate theirs. */
    protected void createBaseViews() {
    }

    protected void populateViews() {
    }

    protected void populateTitlebar() {
        if (title != null) {
            titlebar.setCenterTitle(title);
        }
    }

    protected int getAnalyticsMajorResource() {
        return 0;
    }

    public String getAnalyticsMajorString() {
        int res = getAnalyticsMajorResource();
        return res == 0 ? getClass().getSimpleName() : getString(res);
    }

    public void showSpinner() {
        if (spinner == null) {
            spinner = new ProgressBar(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(spinner,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        spinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    public void postShowSpinner() {
        runOnUiThread(this::showSpinner);
    }

    public void postHideSpinner() {
        runOnUiThread(this::hideSpinner);
    }
}
