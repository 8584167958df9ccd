/*
 * Reports whether onboarding pages remain for the user to see.
 */
package com.belravel.common.android.onboarding.interfaces;

public interface OnboardingConfig {

    boolean hasOnBoardingPagesToShow();
}
