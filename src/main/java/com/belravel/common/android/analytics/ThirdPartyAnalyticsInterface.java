package com.belravel.common.android.analytics;

import android.location.Location;

import java.util.ArrayList;

/** Hooks an app uses to hand its events to outside analytics services. */
public interface ThirdPartyAnalyticsInterface {

    void trackEvent(String event);

    void trackEventWithExtras(String event, ArrayList<String> extras);

    void trackMediaEvent(String eventName, String scte, double duration);

    void startTrackingMediaItem(String tag, double duration, String mediaType, String mediaTitle);

    void setLocation(Location location);
}
