// Stand-in for the ticketing (Presence) SDK, served by no registry reached here: a sign-in and
// ticket-purchase service, so its screens are plain; it keeps the configuration and login state the
// app's ticketing login hands it.
package com.ticketmaster.presencesdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.WeakHashMap;

public class PresenceSDK {

    static final String EXTRA_BRANDING_COLOR = "branding color";
    static final String EXTRA_PURCHASE_URL = "purchase url";

    private static final Map<Context, PresenceSDK> instances = new WeakHashMap<>();

    private final Context context;
    private int brandingColor;
    private boolean loggedIn;
    private String config;

    private PresenceSDK(Context context) {
        this.context = context;
    }

    public static synchronized PresenceSDK getPresenceSDK(Context context) {
        Context app = context.getApplicationContext();
        PresenceSDK sdk = instances.get(app);
        if (sdk == null) {
            sdk = new PresenceSDK(app);
            instances.put(app, sdk);
        }
        return sdk;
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

    public void setConfig(String hostKey, String teamName, boolean useNewAccountManager, String expApiKey, String expApiVersion) {
        config = "host " + hostKey + ", team " + teamName + ", new account manager " + useNewAccountManager
                + ", exp key " + expApiKey + ", exp version " + expApiVersion;
    }

    public String getConfig() {
        return config;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
