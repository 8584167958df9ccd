package com.belravel.common.android.onboarding;

import android.content.Context;

import com.belravel.nba.mobile.onboarding.DefaultOnboardingPageActionFactory;
import com.belravel.nba.mobile.onboarding.DefaultOnboardingSettingsChecker;

/**
 * The legacy onboarding's setup: whether it is on, the config server its pages come from, and the
 * app's settings checker and page actions. Apps with modern onboarding leave it off.
 */
public class LegacyOnboardingConfig {

    private static LegacyOnboardingConfig instance;

    private final Context context;
    private final boolean enabled;
    private final String baseUrl;
    private final DefaultOnboardingSettingsChecker settingsChecker;
    private final DefaultOnboardingPageActionFactory pageActionFactory;

    private LegacyOnboardingConfig(Context context, boolean enabled, String baseUrl,
                                   DefaultOnboardingSettingsChecker settingsChecker,
                                   DefaultOnboardingPageActionFactory pageActionFactory) {
        this.context = context;
        this.enabled = enabled;
        this.baseUrl = baseUrl;
        this.settingsChecker = settingsChecker;
        this.pageActionFactory = pageActionFactory;
    }

    public static void init(Context context, boolean enabled, String baseUrl,
                            DefaultOnboardingSettingsChecker settingsChecker,
                            DefaultOnboardingPageActionFactory pageActionFactory) {
        instance = new LegacyOnboardingConfig(context, enabled, baseUrl, settingsChecker, pageActionFactory);
    }
}
