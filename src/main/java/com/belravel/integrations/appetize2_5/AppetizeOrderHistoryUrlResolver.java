/*
 * Builds the intent that opens the Appetize launcher on its order history screen, passing the
 * URL's token query parameter as the API key. Its constructor writes the launcher's static
 * venue-only flag and overlay background id, so the most recently constructed Appetize resolver
 * sets them for every later launch.
 */
package com.belravel.integrations.appetize2_5;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.integrations.IntegrationYCUrlResolver;
import com.belravel.common.android.util.YCUrl;

public class AppetizeOrderHistoryUrlResolver extends IntegrationYCUrlResolver {

    public AppetizeOrderHistoryUrlResolver(boolean inVenueOnly, int overlayBgId) {
        AppetizeV2LauncherActivity.inVenueOnly = inVenueOnly;
        AppetizeV2LauncherActivity.OVERLAY_BG_ID = overlayBgId;
    }

    @Override
    public String[] getFeatures() {
        return new String[]{"APPETIZE_ORDERS"};
    }

    @Override
    public Intent resolve(YCUrl url, Context parentActivity) {
        Intent launchIntent = new Intent(parentActivity, AppetizeV2LauncherActivity.class);
        launchIntent.putExtra(AppetizeV2LauncherActivity.EXTRA_APPETIZE_FEATURE, AppetizeV2LauncherActivity.Feature.ORDER_HISTORY.name());
        launchIntent.putExtra(AppetizeV2LauncherActivity.EXTRA_API_KEY, url.getQueryParameter("token"));
        return launchIntent;
    }
}
