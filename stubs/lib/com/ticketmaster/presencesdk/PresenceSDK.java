// Stand-in for the ticketing SDK (served by no registry reached here): a sign-in and ticket-purchase service, so its screens are plain.
package com.ticketmaster.presencesdk;

import android.content.Context;
import android.content.Intent;

public class PresenceSDK {

    static final String EXTRA_BRANDING_COLOR = "branding color";
    static final String EXTRA_PURCHASE_URL = "purchase url";

    private static PresenceSDK instance;

    private final Context context;
    private int brandingColor;

    private PresenceSDK(Context context) {
        this.context = context;
    }

    public static synchronized PresenceSDK getPresenceSDK(Context context) {
        if (instance == null) {
            instance = new PresenceSDK(context.getApplicationContext());
        }
        return instance;
    }

    public void setBrandingColor(int color) {
        brandingColor = color;
    }

    /** Its sign-in and tickets screen. */
    public Intent loginIntent() {
        return new Intent(context, PresenceActivity.class).putExtra(EXTRA_BRANDING_COLOR, brandingColor);
    }

    /** Its purchase screen for a purchase link. */
    public Intent purchaseIntent(String url) {
        return loginIntent().putExtra(EXTRA_PURCHASE_URL, url);
    }
}
