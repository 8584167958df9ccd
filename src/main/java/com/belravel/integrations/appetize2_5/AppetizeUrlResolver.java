/*
 * Builds the intent that opens the Appetize launcher with the URL's token as its API key but no
 * feature extra, so the launcher falls back to its venues module. Like the other resolvers, its
 * constructor overwrites the launcher's shared static gating settings.
 */
package com.belravel.integrations.appetize2_5;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.integrations.IntegrationYCUrlResolver;
import com.belravel.common.android.util.YCUrl;

public class AppetizeUrlResolver extends IntegrationYCUrlResolver {

    public AppetizeUrlResolver(boolean inVenueOnly, int overlayBgId) {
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
        launchIntent.putExtra(AppetizeV2LauncherActivity.EXTRA_API_KEY, url.getQueryParameter("token"));
        return launchIntent;
    }
}
