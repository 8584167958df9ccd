/*
 * Asks the user to turn on location and finishes with RESULT_OK as soon as the GPS provider is
 * enabled. Tapping the layout records that location was asked for and opens the system location
 * settings. The enabled state is checked from three places: a receiver for provider-change
 * broadcasts, the return from settings, and every resume. The receiver is registered in onCreate
 * and unregistered in onDestroy, so the two must stay paired.
 */
package com.valtetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when location services are disabled; asks the user to enable them.
 */

public class LocationServicesActivity extends AppCompatActivity {

    /**
     * Preference key set to true once the user taps to open location settings.
     */
    public static final String ASKED_FOR_LOCATION = "asked_for_location_client_app";

    private LocationManager lm;

    /**
     * Request code for the settings screen, matched in onActivityResult.
     */
    public static final int ACTION_SETTINGS = 53;

    // listens for location provider changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context,  Intent intent) {
            // location services are enabled now, return
            if (areLocationServicesEnabled()) {
                LocationServicesActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_services_layout);
        registerBroadcastReceiver();

        findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // save the fact that we asked for location
                SharedPreferencesUtil.putSharedPreferencesBoolean(LocationServicesActivity.this, ASKED_FOR_LOCATION, true);
                // open settings intent
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                startActivityForResult(callGPSSettingIntent, ACTION_SETTINGS);
            }
        });

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(mReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTION_SETTINGS:

                // If GPS is still off, the activity finishes without setting a result, which
                // leaves the Activity default of RESULT_CANCELED.
                if (areLocationServicesEnabled()) {
                    setResult(RESULT_OK);
                }

                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches location being turned on by any route while this screen was in the background.
        if (areLocationServicesEnabled()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Checks if location service is enabled
     *
     * @return true if enabled, false otherwise
     */
    private boolean areLocationServicesEnabled() {
        // Only the GPS provider is checked, so network-only location counts as disabled.
        boolean gps_enabled = false;

        try {
            // Any exception from the query leaves the result false, treating an error as location
            // being disabled.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex) {
        }

        return gps_enabled;
    }
}
