package com.belravel.common.android.activity;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belravel.common.android.util.ResourceSettings;

/** Base of every team-app screen: colours the status bar with the app's colour. */
public class YinzActivity extends AppCompatActivity {

    /** A color resource id; 0 leaves the theme's colour. */
    public static int STATUS_BAR_COLOR = 0;

    private Resources settingsResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (STATUS_BAR_COLOR != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, STATUS_BAR_COLOR));
        }
    }

    /** The resources with the app's string settings applied (see {@link ResourceSettings}). */
    @Override
    public Resources getResources() {
        if (settingsResources == null) {
            settingsResources = ResourceSettings.apply(super.getResources());
        }
        return settingsResources;
    }
}
