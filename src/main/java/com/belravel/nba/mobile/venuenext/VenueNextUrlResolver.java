package com.belravel.nba.mobile.venuenext;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.integrations.IntegrationYCUrlResolver;
import com.belravel.common.android.util.YCUrl;

/**
 * Opens the web ordering screen for {@code yc://integration/VENUENEXT?type=<flow>&...}: the flow is
 * one of {@link VenueNextIntegration.VenueNextExperienceType} (product when absent), the other
 * parameters are those {@link VenueNextActivity#buildIntent} reads.
 */
public class VenueNextUrlResolver extends IntegrationYCUrlResolver {

    @Override
    public String[] getFeatures() {
        return new String[]{"VENUENEXT"};
    }

    @Override
    public Intent resolve(YCUrl url, Context context) {
        return VenueNextActivity.buildIntent(context, url, url.getQueryParameter("type"));
    }
}
