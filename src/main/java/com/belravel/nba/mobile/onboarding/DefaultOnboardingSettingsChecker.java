package com.belravel.nba.mobile.onboarding;

import android.app.Application;

/** The legacy onboarding's check of the app's settings, made for the app it is given. */
public class DefaultOnboardingSettingsChecker {

    private final Application application;

    public DefaultOnboardingSettingsChecker(Application application) {
        this.application = application;
    }
}
