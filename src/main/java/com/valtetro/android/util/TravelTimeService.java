package com.valtetro.android.util;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.valtetro.android.R;

/**
 * Binds a RouteTravelTimeCalculator that works out the time from the straight distance between the
 * two places at the travel mode's speed, without a server. The campus screens bind it; one walks on
 * a campus, so walking is the mode when none is given.
 */
public class TravelTimeService extends Service {

    // Metres a minute, in TravelMode's order: walking (about 5 km/h), driving (30 km/h in town),
    // bicycling (15 km/h).
    private static final float[] SPEEDS = {80, 500, 250};

    private final Calculator mCalculator = new Calculator();

    @Override
    public IBinder onBind(Intent intent) {
        return mCalculator;
    }

    private class Calculator extends Binder implements RouteTravelTimeCalculator {

        @Override
        public CharSequence obtainTimeTravel(Location origin, Location destination) {
            return obtainTimeTravel(origin, destination, TravelMode.WALKING);
        }

        @Override
        public CharSequence obtainTimeTravel(Location origin, Location destination, TravelMode travelMode) {
            int minutes = (int) Math.ceil(origin.distanceTo(destination) / SPEEDS[travelMode.ordinal()]);
            return getString(R.string.travel_time_minutes, minutes);
        }

        @Override
        public void requestTimeTravel(Location origin, Location destination, Callback callback) {
            callback.onTimeTravelObtained(obtainTimeTravel(origin, destination));
        }

        @Override
        public void requestTimeTravel(Location origin, Location destination, TravelMode travelMode, Callback callback) {
            callback.onTimeTravelObtained(obtainTimeTravel(origin, destination, travelMode));
        }
    }
}
