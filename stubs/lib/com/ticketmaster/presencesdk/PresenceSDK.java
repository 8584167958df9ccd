// Stand-in for the ticketing (Presence) SDK, not served by any registry reached here: its own login
// can't run, so it keeps the configuration and login state the app's ticketing login hands it.
package com.ticketmaster.presencesdk;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class PresenceSDK {

    private static final Map<Context, PresenceSDK> instances = new WeakHashMap<>();

    private boolean loggedIn;
    private String config;

    public static synchronized PresenceSDK getPresenceSDK(Context context) {
        Context app = context.getApplicationContext();
        PresenceSDK sdk = instances.get(app);
        if (sdk == null) {
            sdk = new PresenceSDK();
            instances.put(app, sdk);
        }
        return sdk;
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
