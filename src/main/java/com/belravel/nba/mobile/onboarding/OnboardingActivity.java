/*
 * The legacy onboarding screen, with a factory for the Intent that starts it from any Context.
 */
package com.belravel.nba.mobile.onboarding;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.ui.menu.YinzMenuActivity;

/** The legacy onboarding screen. */
public class OnboardingActivity extends YinzMenuActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, OnboardingActivity.class);
    }
}
