package com.belravel.nba.mobile.venuenext;

import android.content.Context;

import com.belravel.common.android.util.DLog;
import com.belravel.nba.mobileapp.R;
import com.venuenext.vnwebsdk.VenueNextWeb;

/** The web ordering SDK in this app: set up once for the team's instance; the flows its screen opens. */
public class VenueNextIntegration {

    /** The flows of {@link VenueNextActivity}, named by the links' {@code type}. */
    public enum VenueNextExperienceType {
        PRODUCT,
        WALLET,
        ORDER,
        MENU,
        LOGIN,
        VN_VERSION
    }

    /** Whether the SDK has been set up. */
    public static boolean initialized = false;

    public static void initVenueNext(Context context) {
        try {
            VenueNextWeb.initialize(context.getApplicationContext(), context.getString(R.string.vn_team_instance_name));
            initialized = true;
        } catch (RuntimeException e) {
            DLog.e("VenueNext could not be set up", e);
            initialized = false;
        }
    }
}
