package com.belravel.nba.mobile.onboarding;

/** Makes the actions of the legacy onboarding's pages. */
public class DefaultOnboardingPageActionFactory {
}
