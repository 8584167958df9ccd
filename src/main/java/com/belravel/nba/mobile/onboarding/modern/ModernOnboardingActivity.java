package com.belravel.nba.mobile.onboarding.modern;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.ui.menu.YinzMenuActivity;

/** The onboarding screen of apps with modern onboarding. */
public class ModernOnboardingActivity extends YinzMenuActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ModernOnboardingActivity.class);
    }
}
