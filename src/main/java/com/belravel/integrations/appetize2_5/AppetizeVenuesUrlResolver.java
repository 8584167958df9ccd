/*
 * Builds the intent that opens the Appetize launcher explicitly on its venues module, with the
 * URL's token as the API key. It reports the same APPETIZE feature string as AppetizeUrlResolver,
 * and its constructor likewise overwrites the launcher's shared static venue-only flag and overlay
 * background id.
 */
package com.belravel.integrations.appetize2_5;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.integrations.IntegrationYCUrlResolver;
import com.belravel.common.android.util.YCUrl;

public class AppetizeVenuesUrlResolver extends IntegrationYCUrlResolver {

    public AppetizeVenuesUrlResolver(boolean inVenueOnly, int overlayBgId) {
        AppetizeV2LauncherActivity.inVenueOnly = inVenueOnly;
        AppetizeV2LauncherActivity.OVERLAY_BG_ID = overlayBgId;
    }

    @Override
    public String[] getFeatures() {
        return new String[]{"APPETIZE"};
    }

    @Override
    public Intent resolve(YCUrl url, Context parentActivity) {
        Intent launchIntent = new Intent(parentActivity, AppetizeV2LauncherActivity.class);
        launchIntent.putExtra(AppetizeV2LauncherActivity.EXTRA_APPETIZE_FEATURE, AppetizeV2LauncherActivity.Feature.VENUES.name());
        launchIntent.putExtra(AppetizeV2LauncherActivity.EXTRA_API_KEY, url.getQueryParameter("token"));
        return launchIntent;
    }
}
