/*
 * Starts a location lookup when the screen is created, then loads the event list and hands it to
 * HomeActivity. MyLocation reports back through gotLocation, or through
 * onServiceConnectionFinished when location services are not working; both paths end in getEvents,
 * with coordinates or with nulls. On success the launcher opens the home screen and closes itself.
 * On failure it shows an error dialog whose retry repeats the same request and whose cancel closes
 * the launcher.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valtetro.android.data.Event;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.MyLocation;

import java.util.ArrayList;

import retrofit2.Response;

public class LauncherActivity extends BaseActivity implements MyLocation.LocationResult {

    private Dialog mPg;
    private MyLocation mMyLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtil.isClientApp(this);

        setContentView(R.layout.launcher_screen);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        initScreen();
    }

    private void initScreen() {
        // The activity passes itself twice, as the context and as the LocationResult listener
        // whose callbacks drive the event load.
        mMyLocation = new MyLocation(this, this, true);
        mMyLocation.initLocationServices();
    }

    @Override
    public void gotLocation(Location myLocation) {
        if (myLocation != null) {
            // Coordinates are stored multiplied by 1E6 and cast to int, so 40.7128 becomes
            // 40712800 and anything past six decimal places is truncated.
            double currentLongitude = myLocation.getLongitude();
            double currentlatitude = myLocation.getLatitude();

            // save to shared prefs current location
            SharedPreferencesUtil.putSharedPreferencesInt(getApplicationContext(), "my_loc_lat", (int) (currentlatitude * 1E6));
            SharedPreferencesUtil.putSharedPreferencesInt(getApplicationContext(), "my_loc_lng", (int) (currentLongitude * 1E6));

            // Longitude comes first to match the getEvents parameter order.
            getEvents(currentLongitude, currentlatitude);
        }
        else {
            // A null location still loads events, just without coordinates.
            getEvents(null, null);
        }
    }

    @Override
    public void onServiceConnectionFinished(boolean isLocationServicesWorking) {
        // Only the failure case acts here; when services work, the load waits for gotLocation.
        if (!isLocationServicesWorking) {
            // location service is not connected -> no location settings or via application
            Toast.makeText(LauncherActivity.this, getResources().getString(R.string.loc_disabled), Toast.LENGTH_SHORT).show();
            getEvents(null, null);
        }
    }

    /**
     * Gets all the events, runs both on launch and on retry after an error
     */
    private void getEvents(final Double currentLongitude, final Double currentlatitude) {
        // Both strings stay null unless both coordinates exist, so a request never carries just
        // one coordinate.
        String lon = null;
        String lat = null;
        if (currentLongitude != null && currentlatitude != null) {
            lon = String.valueOf(currentLongitude);
            lat = String.valueOf(currentlatitude);
        }
        RestClient
                .getVenueApi(LauncherActivity.this)
                .getEvents(null, AppetizeSession.getInstance(LauncherActivity.this).getAppetizeSettings().getAPIToken(), lon, lat)
                .enqueue(new RestCallback<ArrayList<Event>>() {
                    @Override
                    public void failure(String message, boolean isSystemErrorMessage) {

                        AppUtil.showErrorDialog(message, LauncherActivity.this, new AppUtil.DialogListener() {
                            @Override
                            public void onOkClick() {
                                // The retry sends the same coordinates as the failed request,
                                // so no location stays no location.
                                getEvents(currentLongitude, currentlatitude);
                            }

                            @Override
                            public void onCancelClick() {
                                // Cancelling the dialog closes the launcher without opening the
                                // home screen.
                                finish();
                            }
                        });
                    }

                    @Override
                    public void success(ArrayList<Event> eventList, Response<ArrayList<Event>> response) {
                        // A null list does nothing, leaving the user on the launcher screen with
                        // no dialog.
                        if (eventList != null) {
                            Log.d("******", "eventlist : " + eventList.size());
                            Intent intent = new Intent(LauncherActivity.this, HomeActivity.class);
                            intent.putParcelableArrayListExtra("event", eventList);
                            startActivity(intent);
                            finish();
                            // Passing 0 for both animations makes the switch to the home screen
                            // happen without a transition.
                            overridePendingTransition(0,0);
                        }
                    }
                });
    }
}
