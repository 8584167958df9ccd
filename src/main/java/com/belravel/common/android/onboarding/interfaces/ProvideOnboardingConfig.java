/*
 * Supplies the onboarding configuration instance that an app hands out.
 */
package com.belravel.common.android.onboarding.interfaces;

public interface ProvideOnboardingConfig {

    OnboardingConfig provideInstance();
}
