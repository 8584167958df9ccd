// Stand-in for the Rover integration (its SDK is not served by any registry reached here): a push
// and location-marketing service, so it only keeps what the app hands it.
package com.belravel.android.integrations.rover;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RoverIntegration {

    public static final RoverIntegration INSTANCE = new RoverIntegration();

    private String pushToken;
    private List<String> pushTags;
    private boolean locationPermissionGranted;

    public void initRoverIntegration(String token, Context context, List<String> urlSchemes, List<String> associatedDomains,
                                     int smallIconResId, Intent messageCenterIntent,
                                     Function1<Function1<? super String, Unit>, Unit> tokenFetcher) {
        tokenFetcher.invoke(fetched -> {
            setPushToken(fetched);
            return Unit.INSTANCE;
        });
    }

    public void setPushTags(List<String> tags) {
        pushTags = tags;
    }

    public void setLocationPermissionGranted() {
        locationPermissionGranted = true;
    }

    public void setPushToken(String token) {
        pushToken = token;
    }
}
