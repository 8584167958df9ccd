package com.belravel.common.android.activity.landscape;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.ViewFormatter;

/** A screen that turns to landscape with the device, whatever the app's other screens do. */
public class LandscapeEligibleActivity extends YinzMenuActivity {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final ViewFormatter format = new ViewFormatter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }
}
