/*
 * Answers the TM_PRESENCE feature with the ticketing SDK's launcher screen, passing the branding
 * colour the resolver was built with. The link's parameters are not read.
 */
package com.belravel.nba.mobile.util.urlresolver.resolvers;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.YCUrl;
import com.belravel.integrations.ticketmaster.TicketMasterPresLauncherActivity;

/** Ticketing links: the ticketing SDK's sign-in and tickets screen, in the team's colour. */
public class TicketMasterPresUrlResolver extends AbstractYcUrlResolver {

    /**
     * A packed colour int, fixed at construction and sent unchanged with every intent.
     */
    private final int brandingColor;

    public TicketMasterPresUrlResolver(int brandingColor) {
        this.brandingColor = brandingColor;
    }

    @Override
    public String[] getFeatures() {
        return new String[]{"TM_PRESENCE"};
    }

    @Override
    public Intent resolve(YCUrl url, Context context) {
        // Every TM_PRESENCE link gives the same intent, whatever its query parameters.
        return new Intent(context, TicketMasterPresLauncherActivity.class)
                .putExtra(TicketMasterPresLauncherActivity.EXTRA_BRANDING_COLOR, brandingColor);
    }
}
