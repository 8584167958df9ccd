// Stand-in for the web ordering SDK's analytics hook: the SDK tells it of each page it shows.
package com.venuenext.vnwebsdk.protocol;

import java.util.Map;

public interface VNAnalyticsListener {

    void trackEvent(String name, Map<String, String> properties);
}
