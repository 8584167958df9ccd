package com.belravel.integrations.ticketmaster;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.YCUrl;
import com.ticketmaster.presencesdk.PresenceSDK;

/** Ticket purchase links (as push notifications carry them): the ticketing SDK's purchase screen for the link's {@code url}, in the team's colour. */
public class TMPurchaseUrlResolver extends AbstractYcUrlResolver {

    private final int brandingColor;

    public TMPurchaseUrlResolver(int brandingColor) {
        this.brandingColor = brandingColor;
    }

    @Override
    public String[] getFeatures() {
        return new String[]{"TM_PURCHASE"};
    }

    @Override
    public Intent resolve(YCUrl ycUrl, Context context) {
        parseYCUrl(ycUrl);
        PresenceSDK presence = PresenceSDK.getPresenceSDK(context);
        presence.setBrandingColor(brandingColor);
        return presence.purchaseIntent(url);
    }
}
