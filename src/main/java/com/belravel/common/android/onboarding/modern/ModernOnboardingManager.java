package com.belravel.common.android.onboarding.modern;

import android.content.Context;
import android.content.SharedPreferences;

import com.belravel.common.android.onboarding.interfaces.OnboardingConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding pages served from the config server ({@code config_base_url}); they are shown once.
 */
public class ModernOnboardingManager implements OnboardingConfig {

    private static final String PREFS = "modern onboarding";
    private static final String KEY_SHOWN = "onboarding shown";

    private static ModernOnboardingManager instance;

    private final SharedPreferences prefs;
    private final String baseUrl;
    private final List<String> pages = new ArrayList<>();

    private ModernOnboardingManager(Context context, String baseUrl) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.baseUrl = baseUrl;
    }

    public static void init(Context context, String baseUrl) {
        instance = new ModernOnboardingManager(context.getApplicationContext(), baseUrl);
    }

    public static ModernOnboardingManager getInstance() {
        return instance;
    }

    public List<String> getPages() {
        return pages;
    }

    @Override
    public boolean hasOnBoardingPagesToShow() {
        return !pages.isEmpty() && !prefs.getBoolean(KEY_SHOWN, false);
    }

    public void setShown() {
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
    }
}
