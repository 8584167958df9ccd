/*
 * Wraps an AppCompat screen to set its title and a single custom right-side button on its support
 * action bar. Where the screen has no action bar, only the activity title is set.
 */
package com.belravel.common.android.ui.titlebar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belravel.common.android.util.ResourceCache;
import com.belravel.nba.mobileapp.R;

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
        // Set on the activity too, so it has the title even without an action bar.
        activity.setTitle(title);
    }

    /**
     * Puts an icon button at the right of the bar and returns it; the icon is the app's
     * {@code <icon>_v<resourceVersion>} drawable when it has one, else the icon given.
     */
    public View setRightIconButton(int iconRes, View.OnClickListener listener, int resourceVersion) {
        int versioned = ResourceCache.retrieveDrawableResourceId(activity,
                activity.getResources().getResourceEntryName(iconRes) + "_v" + resourceVersion);
        ImageView icon = new ImageView(activity);
        // The fixed id lets callers find the icon inside the returned button.
        icon.setId(R.id.view_button_titlebar_icon);
        icon.setImageResource(versioned != 0 ? versioned : iconRes);
        FrameLayout button = new FrameLayout(activity);
        // 12 dp of side padding, truncated: density 2.0 gives 24 px, 2.625 gives 31.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        button.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        button.setOnClickListener(listener);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // Replaces any custom view set before, so the bar holds one such button at a time.
            actionBar.setCustomView(button, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
        // The button is returned even when there is no action bar to show it.
        return button;
    }
}
