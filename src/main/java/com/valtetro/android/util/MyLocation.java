/*
 * Wraps a Google Play services client so an Activity can get one high-accuracy location fix,
 * reported through a LocationResult callback and a local broadcast. Callers run
 * initLocationServices, which connects only when a location permission is held. onConnected then
 * checks the device's location settings and either requests the fix, asks the user to resolve the
 * settings (Google's dialog or the app's LocationServicesActivity), or reports failure. The host
 * Activity must forward onActivityResult here so that a resolved settings request can finish. The
 * connected flag, set by the connection callbacks, gates getLastKnownLocation and
 * isLocationServiceAvailable.
 */
package com.valtetro.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.AppUtil;
import com.valtetro.android.LocationServicesActivity;
import com.valtetro.android.SharedPreferencesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class MyLocation implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final Activity mContext;

    /**
     * Set true in onConnected and false in disconnect and onConnectionFailed;
     * onConnectionSuspended leaves it unchanged.
     */
    private boolean connected = false;

    /**
     * Built on the first initLocationServices call that gets past the checks, then reused for
     * later connects.
     */
    private GoogleApiClient mGoogleApiClient;

    private final LocalBroadcastManager mBroadcastManager;

    /**
     * One intent with action "get_location" is reused for every broadcast, and a location is
     * attached under the "location" extra.
     */
    private final Intent mBroadcast;

    /**
     * May be null; every call into it is guarded.
     */
    private final LocationResult mLocationResult;

    /**
     * When false, a settings check that needs user resolution is reported as a failure and no
     * screen is shown.
     */
    private final boolean mShowResolutionRequest;
    public static final int LOCATION_PERMISSION_GRANT_REQUEST_CODE = 43;

    /**
     * Passed to startResolutionForResult; onActivityResult accepts it alongside 53.
     */
    public static final int RESOLUTION_REQUEST_CODE = 139316;


    /**
     * Defaults to never showing a resolution screen.
     */
    public MyLocation(final Activity context, final LocationResult locationResult) {
        this(context, locationResult, false);
    }

    public MyLocation(final Activity context,
                      final LocationResult locationResult,
                      final boolean showResolutionRequestDialog) {
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);

        mBroadcast = new Intent();
        mBroadcast.setAction("get_location");

        mLocationResult = locationResult;
        mShowResolutionRequest = showResolutionRequestDialog;
    }

    /**
     * Returns false only when both fine and coarse location are denied; either one granted is
     * enough.
     */
    private boolean arePermissionsForLocationServicesGranted() {
        int permissionCheckFineLocation = ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION);

        int permissionCheckCoarseLocation = ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED &&
                permissionCheckCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * On API 23 and later a missing runtime permission makes this false even while connected;
     * earlier versions report the connection state alone.
     */
    public final boolean isLocationServiceAvailable() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!arePermissionsForLocationServicesGranted()) {
                return false;
            }
        }

        return connected;
    }

    public final boolean isLocationServiceConnecting() {
        if (mGoogleApiClient != null) {
            return mGoogleApiClient.isConnecting();
        } else {
            return false;
        }
    }

    /**
     * Returns without any callback when permission is missing or the client is already connected;
     * otherwise the outcome arrives later in onConnected or onConnectionFailed.
     */
    public final void initLocationServices() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!arePermissionsForLocationServicesGranted()) {
                return;
            }
        }

        if (connected) {
            return;
        }

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        mGoogleApiClient.connect();
    }


    /**
     * Returns null until connected; otherwise it returns whatever the fused provider has cached.
     */
    public Location getLastKnownLocation() {
        if (connected && mGoogleApiClient != null) {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            return null;
        }
    }

    /**
     * A null location still sends the broadcast, without adding an extra.
     */
    private void sendBroadcast(final Location location) {
        if (location != null) {
            mBroadcast.putExtra("location", location);
        }

        mBroadcastManager.sendBroadcast(mBroadcast);
    }

    /**
     * Called by the fused provider after requestLocationUpdates; the caller's callback runs before
     * the broadcast is sent.
     */
    @Override
    public final void onLocationChanged(final Location location) {
        if (mLocationResult != null) {
            mLocationResult.gotLocation(location);
        }
        sendBroadcast(location);
    }

    /**
     * Receives both the location fix and the outcome of each connection attempt.
     */
    public static interface LocationResult {
        /**
         * Implement this method to receive the location.
         *
         * @param location an android.location.Location object with the device's location.
         */
        public abstract void gotLocation(Location location);

        /**
         * Implement this method to be notified that the call to either {@link MyLocation#initLocationServices()} or
         * {@link MyLocation#onActivityResult(int, int, Intent)} has resulted in a connection, or failure to connect.
         *
         * @param connectionSuccessful true if MyLocation was able to connect to Location Services successfully,
         *                             otherwise false.
         */
        public abstract void onServiceConnectionFinished(boolean connectionSuccessful);

    }

    /**
     * Does nothing if no client has been built yet.
     */
    public void disconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            connected = false;
        }
    }

    /**
     * Sets connected before the settings check finishes, so isLocationServiceAvailable can be true
     * while that check is pending or after it fails.
     */
    @Override
    public final void onConnected(Bundle arg0) {
        connected = true;
        final LocationRequest locationRequest = buildLocationRequest();
        LocationSettingsRequest.Builder builder = new
                LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        // Updates are requested here only when the settings already satisfy the request; otherwise
        // the outcome depends on whether a resolution may be shown.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
                    final MyLocation parent = MyLocation.this;
                    LocationServices.FusedLocationApi.requestLocationUpdates(parent.mGoogleApiClient, locationRequest, parent);
                    notifyConnectionFinished(true);
                } else if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    if (mShowResolutionRequest) {
                        // A SendIntentException from starting Google's dialog is reported as a
                        // failed connection.
                        try {
                            if (SharedPreferencesUtil.getSharedPreferencesBoolean(mContext, "asked_for_location_client_app", false) ||
                                    !AppUtil.isClientApp(mContext)) {
                                // If the user has already been asked through our custom screen, or if this is not a client app,
                                // show Google's standard location request dialog.
                                status.startResolutionForResult(mContext, RESOLUTION_REQUEST_CODE);
                            } else {
                                showScreenForLocationServices();
                            }
                        } catch (IntentSender.SendIntentException e) {
                            notifyConnectionFinished(false);
                        }
                    } else {
                        notifyConnectionFinished(false);
                    }
                } else {
                    notifyConnectionFinished(false);
                }
            }
        });


    }

    private void notifyConnectionFinished(boolean result) {
        if (mLocationResult != null) {
            mLocationResult.onServiceConnectionFinished(result);
        }
    }

    /**
     * Launches LocationServicesActivity with request code 53, which onActivityResult handles the
     * same way as RESOLUTION_REQUEST_CODE.
     */
    private void showScreenForLocationServices() {
        Intent intent = new Intent(mContext, LocationServicesActivity.class);
        mContext.startActivityForResult(intent, 53);
        // The flag is stored in shared preferences, so every later resolution goes to Google's
        // dialog instead of this screen.
        SharedPreferencesUtil.putSharedPreferencesBoolean(mContext, "asked_for_location_client_app", true);
    }

    /**
     * Leaves connected unchanged, so the class still reports itself available while suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Do nothing.
    }

    /**
     * Asks for one high-accuracy fix. The request expires after 30000 ms, delivers at most one
     * update and allows delivery to be delayed by up to 10000 ms.
     */
    private LocationRequest buildLocationRequest() {
        return LocationRequest.create()
                .setExpirationDuration(30000)
                .setNumUpdates(1)
                .setMaxWaitTime(10000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Reports failure without trying to resolve the ConnectionResult.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
        notifyConnectionFinished(false);
    }


    /**
     * Returns true when the request code belongs to this class, so the caller can skip its own
     * handling. RESULT_OK from either screen requests the fix with a fresh LocationRequest; any
     * other result code, including a cancel, reports failure.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RESOLUTION_REQUEST_CODE || requestCode == 53) {
            if (resultCode == Activity.RESULT_OK) {
                final MyLocation parent = MyLocation.this;
                LocationServices.FusedLocationApi.requestLocationUpdates(parent.mGoogleApiClient, buildLocationRequest(), parent);
                notifyConnectionFinished(true);
            } else {
                notifyConnectionFinished(false);
            }
            return true;
        } else {
            return false;
        }
    }

}
