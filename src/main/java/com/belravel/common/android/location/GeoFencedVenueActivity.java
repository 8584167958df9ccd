/*
 * Screens extending this class share one class-wide venue status. venueCheck sets it from the
 * device's last known location and the venue's latitude, longitude and radius strings, and keeps
 * it while LocationCache holds a fix under five minutes old. On resume, refresh either repopulates
 * the views or fetches an XML document from getLoadingUrl on a background thread, optionally
 * tagged with the device's coordinates, and hands its root to loadWithNode on the UI thread.
 * createBaseViews, called in the menu base class's onCreate, inflates the layout with the overlay
 * views and the refresh button, whose visibility usesRefreshButton decides.
 */
package com.belravel.common.android.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.Popup;
import com.belravel.common.android.xml.Node;
import com.belravel.nba.mobileapp.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A screen for people in the venue: it checks the device's location against the venue's geofence
 * (venue_latitude, venue_longitude, venue_radius_meters) and shows an overlay to those outside.
 * Its content may come from an XML document at {@link #getLoadingUrl()}.
 */
public abstract class GeoFencedVenueActivity extends YinzMenuActivity implements View.OnClickListener {

    /**
     * 5 × 60 × 1000 = 300000 ms, so a stored fix older than five minutes makes venueCheck look up
     * the location again.
     */
    public static final long CACHE_EXPIRATION_MILLIS = 5 * 60 * 1000;

    public enum VenueStatus { UNKNOWN, IN_VENUE, OUT_OF_VENUE }

    public interface LocationUpdateListener {
        void onLocationUpdated(boolean wasDifferentLocation, boolean alertsCancelled);
    }

    /**
     * Static, so every screen of this kind in the process sees the answer found by any of them.
     */
    private static VenueStatus status = VenueStatus.UNKNOWN;
    private static boolean canceledLbsDialog;

    protected View overlayView;
    protected TextView overlayLabel;
    protected TextView overlayHeader;
    protected View refreshButton;

    @Override
    protected void createBaseViews() {
        setContentView(R.layout.geo_fenced_venue_activity);
        overlayView = findViewById(R.id.geo_fenced_overlay);
        overlayLabel = (TextView) findViewById(R.id.geo_fenced_overlay_label);
        overlayHeader = (TextView) findViewById(R.id.geo_fenced_overlay_header);
        refreshButton = findViewById(R.id.geo_fenced_refresh);
        refreshButton.setVisibility(usesRefreshButton() ? View.VISIBLE : View.GONE);
        refreshButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRefreshOnResume()) {
            refresh(false, false);
        }
    }

    public boolean userIsInVenue() {
        return status == VenueStatus.IN_VENUE;
    }

    public boolean userCanceledLbsDialog() {
        return canceledLbsDialog;
    }

    public VenueStatus venueStatus() {
        return status;
    }

    /**
     * Decides whether the user is in the venue from the device's last location; a fresh cached
     * answer is kept unless forceVenueCheck. With alert, a user without a location is asked to
     * turn location on.
     */
    protected void venueCheck(boolean alert, boolean forceUpdate, LocationUpdateListener listener, boolean forceVenueCheck) {
        VenueStatus previous = status;
        // A recheck is skipped only when no flag asks for one, a status is already known and the
        // cached fix is fresh; the listener is still called then, reporting no change.
        if (forceVenueCheck || forceUpdate || status == VenueStatus.UNKNOWN || LocationCache.isExpired(this, CACHE_EXPIRATION_MILLIS)) {
            Location location = lastKnownLocation();
            if (location == null) {
                // Without a fix the status falls back to UNKNOWN, so the next call checks again
                // whatever the cache says.
                status = VenueStatus.UNKNOWN;
                if (alert) {
                    Popup.actionPopup(this, "Location Needed", "Turn on location services to check that you are in the venue.",
                            null, "OK", () -> canceledLbsDialog = true, "Cancel");
                }
            } else {
                LocationCache.store(this, location);
                float[] meters = new float[1];
                // The venue strings must parse as decimal numbers; distanceBetween writes the
                // distance in metres into meters[0].
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        Double.parseDouble(getString(R.string.venue_latitude)), Double.parseDouble(getString(R.string.venue_longitude)), meters);
                // The boundary counts as inside: with a radius of 300, a distance of 300.0 gives
                // IN_VENUE and 300.1 gives OUT_OF_VENUE.
                status = meters[0] <= Float.parseFloat(getString(R.string.venue_radius_meters)) ? VenueStatus.IN_VENUE : VenueStatus.OUT_OF_VENUE;
            }
        }
        // The first flag compares venue statuses, not coordinates, so a move within the venue
        // reports false.
        listener.onLocationUpdated(previous != status, canceledLbsDialog);
    }

    private Location lastKnownLocation() {
        // Only fine-location permission is checked; without it the screen behaves as if no fix
        // exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The GPS fix is preferred; the network provider's fix is used only when GPS has none.
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /** Loads the screen's document when it needs one, else populates the views again. */
    protected void refresh(boolean force, boolean showSpinner) {
        if (!loadRequired()) {
            populateViews();
            return;
        }
        if (showSpinner) {
            showSpinner();
        }
        // The URL and the location are read on the calling thread; only the download and parsing
        // run on the worker.
        final Uri.Builder url = Uri.parse(getLoadingUrl()).buildUpon();
        Location location = reportLocationParameters() ? lastKnownLocation() : null;
        if (location != null) {
            url.appendQueryParameter("lat", Double.toString(location.getLatitude()))
                    .appendQueryParameter("lng", Double.toString(location.getLongitude()));
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                // A forced refresh bypasses the HTTP cache even on screens that use it.
                connection.setUseCaches(useHttpCachePolicy() && !force);
                try (InputStream in = connection.getInputStream()) {
                    Node node = new Node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
                    // Subclasses get the parsed root only on the UI thread, so loadWithNode may
                    // touch views.
                    runOnUiThread(() -> loadWithNode(node));
                }
            } catch (Exception e) {
                // Any failure, network or XML, is only logged, and the views stay as they were.
                DLog.e("Could not load " + getLoadingId(), e);
            }
            // Runs after success or failure. hideSpinner does nothing if no spinner was ever
            // shown, so this is harmless when showSpinner was false.
            postHideSpinner();
        }).start();
    }

    /** The overlay takes taps so they don't reach the screen below it. */
    @Override
    public void onClick(View v) {
    }

    protected abstract boolean shouldRefreshOnResume();

    protected abstract boolean loadRequired();

    protected abstract String getLoadingId();

    protected abstract void loadWithNode(Node node);

    protected abstract String getLoadingUrl();

    protected abstract boolean useHttpCachePolicy();

    protected abstract boolean reportLocationParameters();

    protected abstract boolean usesRefreshButton();
}
