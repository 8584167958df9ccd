/*
 * Converts each event from the web ordering SDK into an analytics call. The properties become a
 * list of key=value strings, and the event is sent under the name prefixed with "VenueNext ".
 */
package com.belravel.nba.mobile.venuenext;

import com.belravel.common.android.analytics.ThirdPartyAnalyticsInterface;
import com.belravel.common.android.application.BaseApplication;
import com.venuenext.vnwebsdk.protocol.VNAnalyticsListener;

import java.util.ArrayList;
import java.util.Map;

/** Hands the web ordering SDK's events to the app's analytics, as "VenueNext <event>" with key=value extras. */
public class VenueNextAnalyticsInterface implements VNAnalyticsListener {

    @Override
    public void trackEvent(String name, Map<String, String> properties) {
        ArrayList<String> extras = new ArrayList<>();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // A property "item" with value "soda" becomes "item=soda". A null value prints as
            // "null", and entries keep the map's iteration order.
            extras.add(property.getKey() + "=" + property.getValue());
        }
        // When the application does not implement ThirdPartyAnalyticsInterface, the event is
        // dropped without any log.
        if (BaseApplication.getInstance() instanceof ThirdPartyAnalyticsInterface) {
            ((ThirdPartyAnalyticsInterface) BaseApplication.getInstance()).trackEventWithExtras("VenueNext " + name, extras);
        }
    }
}
