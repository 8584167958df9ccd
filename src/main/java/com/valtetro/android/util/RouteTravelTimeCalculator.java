/*
 * Defines a pluggable travel-time estimate between two locations, returned directly by
 * obtainTimeTravel or delivered later to a Callback by requestTimeTravel, with an optional
 * TravelMode.
 */
package com.valtetro.android.util;

import android.location.Location;

public interface RouteTravelTimeCalculator {

    enum TravelMode {
        WALKING,
        DRIVING,
        BICYCLING,
    }

    CharSequence obtainTimeTravel(Location origin, Location destination);
    CharSequence obtainTimeTravel(Location origin, Location destination, TravelMode travelMode);
    void requestTimeTravel(Location origin, Location destination, Callback callback);
    void requestTimeTravel(Location origin, Location destination, TravelMode travelMode, Callback callback);

    public interface Callback {
        void onTimeTravelObtained(CharSequence duration);
    }

}
