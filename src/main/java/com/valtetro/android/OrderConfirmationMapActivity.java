/*
 * Shows a map with the counter's pin and the user's position, framed so both fit on screen, and
 * offers a button that opens an external navigation app at the counter's coordinates. The map
 * callback and the location callback both feed trySetupBounds, which acts only once the map, the
 * user position and the map view's layout all exist. The counter comes from the "counter" intent
 * extra, and its campus coordinates drive the restaurant marker, the bounds and the navigation
 * URI. Marker images are loaded through a MapMarkerImageLoader with a circle transformation, and
 * that loader is released in onDestroy.
 */
package com.valtetro.android;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.data.Counter;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.util.Arrays;
import java.util.Locale;

/**
 * Implements MyLocation.LocationResult so that the MyLocation built in onCreate can deliver a
 * position through gotLocation.
 */
public class OrderConfirmationMapActivity extends BaseActivity implements MyLocation.LocationResult {

    private MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Built from the counter's campus latitude and longitude; used for the restaurant marker and
     * as one corner of the camera bounds.
     */
    private LatLng restaurantLocation;
    /**
     * Stays null until a position is known; trySetupBounds returns early while it is null.
     */
    private LatLng userLocation;
    private Counter restaurant;
    private MapMarkerImageLoader mMapMarkerImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation_map);

        initActionBar();

        // A cached last-known position is used straight away; with none, location services are
        // started and the position arrives later through gotLocation.
        MyLocation myLocation = new MyLocation(this, this);
        Location lastKnownLocation = myLocation.getLastKnownLocation();
        if (lastKnownLocation != null) {
            userLocation = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        } else {
            myLocation.initLocationServices();
        }

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                googleMap = map;

                // Top padding is a third of the marker size, so a 48px marker gives 16px at the
                // top, and bottom padding is the action bar height; this keeps pins clear of the
                // map edges and the bar.
                final int markerSize = getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_size);
                final int actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.ab_default_height);
                final int additionalOffset = markerSize / 3;
                map.setPadding(0, additionalOffset, 0, actionBarHeight);

                // The restaurant marker starts with the white pin drawable; when the counter has
                // an image URL the loader swaps in that image, keeping the pin as the fallback.
                Marker restaurantMarker = map.addMarker(new MarkerOptions()
                        .position(restaurantLocation)
                        .icon(BitmapDescriptorFactory.fromResource(com.valtetro.android.R.drawable.ic_pin_white)));

                if (!TextUtils.isEmpty(restaurant.getImage_url())) {
                    mMapMarkerImageLoader.setupMarkerIcon(restaurantMarker, restaurant.getImage_url(), R.drawable.ic_pin_white);
                }

                // The map has only just become available, so the bounds are applied here if the
                // user position was already known.
                trySetupBounds();
            }
        });

        // The counter is read as a Parcelable extra; its campus info supplies the coordinates used
        // everywhere else in this class.
        restaurant = getIntent().getParcelableExtra("counter");
        restaurantLocation = new LatLng(restaurant.getCampus_info().getLatitude(), restaurant.getCampus_info().getLongitude());

        // Marker images are cropped to circles before the loader puts them on a marker.
        Transformation transMarker = new MImageLoader.CircleTransformation();
        mMapMarkerImageLoader = new MapMarkerImageLoader(this, Arrays.asList(transMarker));

        findViewById(R.id.order_pickup_navigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The template is formatted with Locale.US so that coordinates use a dot as the
                // decimal separator, for example 40.5 rather than 40,5 under a German locale.
                final String uriTemplate = getString(R.string.navigation_app_uri_pattern);
                Uri uri = Uri.parse(String.format(Locale.US, uriTemplate,
                        restaurant.getCampus_info().getLatitude(),
                        restaurant.getCampus_info().getLongitude()));
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Setting the package limits the intent to one navigation app; if that app is not
                // installed, resolveActivity returns null and a toast is shown instead of starting
                // an activity.
                intent.setPackage(getString(R.string.navigation_app_package));

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(OrderConfirmationMapActivity.this,
                            R.string.cannot_open_external_navigation_message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        View discardButton = findViewById(R.id.order_pickup_back);
        // The back button is optional in this layout, so a missing view is skipped.
        if (discardButton != null) {
            discardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes any later call to trySetupBounds return at its first check.
        userLocation = null;
        googleMap = null;
        mMapMarkerImageLoader.onDestroyView();
    }

    @Override
    public void gotLocation(Location location) {
        // A null location is ignored, leaving userLocation as it was.
        if (location != null) {
            userLocation = new LatLng(location.getLatitude(), location.getLongitude());
            trySetupBounds();
        }
    }

    /**
     * Reached both from map readiness and from gotLocation. It does nothing until the user
     * location is known and the map exists. newLatLngBounds needs the view's size, so a map view
     * not yet laid out runs this again after its layout.
     */
    private void trySetupBounds() {
        if (userLocation == null || googleMap == null) {
            return;
        }
        // newLatLngBounds needs the map's pixel size. The one-shot listener removes itself before
        // retrying, so each wait for layout leads to a single retry.
        if (!ViewCompat.isLaidOut(mapFragment.getView())) {
            mapFragment.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    trySetupBounds();
                }
            });
            return;
        }

        // padding around the bounds equals the marker size
        final int padding = getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_size);

        // The builder returns the smallest box that contains both the user and the restaurant
        // positions.
        LatLngBounds bounds = LatLngBounds.builder()
                .include(userLocation)
                .include(restaurantLocation)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));

        // The user's position gets its own marker with the my-location icon once the camera has
        // been moved.
        googleMap.addMarker(new MarkerOptions()
                .position(userLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_my_location)));
    }

    /**
     * No action is taken when the location service connection finishes.
     */
    @Override
    public void onServiceConnectionFinished(boolean success) {
    }

    /**
     * Hides the login button, shows the order confirmation title and paints the root view in the
     * configured action bar color.
     */
    private void initActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().show();

        findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);

        TextView titleLabel = (TextView) findViewById(R.id.label_title);
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(R.string.title_order_confirmation);

        findViewById(R.id.main_root).setBackgroundColor(
                AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getActionBarColor());

        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * Recolors the cart button's compound drawables, the title text and, in the client app, the
     * menu button background from the color configurator.
     */
    @Override
    public void setupActionBarButtonColorsIfTheyExist() {
        super.setupActionBarButtonColorsIfTheyExist();

        ColorConfigurator colorConfigurator = AppetizeSession.getInstance(this).getColorConfigurator();

        // getCompoundDrawables returns four slots (left, top, right, bottom), with null for each
        // slot that has no drawable, so the loop skips nulls.
        Drawable[] drawablesForCartButton = ((TextView) findViewById(R.id.btn_actionbar_cart)).getCompoundDrawables();

        ColorFilter filterBackgroundImages = AppUtil.getColorFilterWithColor(colorConfigurator.getGeneral().getCartButtonColor());

        for (Drawable drawable : drawablesForCartButton) {
            if (drawable != null) {
                drawable.setColorFilter(filterBackgroundImages);
            }
        }

        ((TextView) findViewById(R.id.label_title))
                .setTextColor(colorConfigurator.getGeneral().getActionBarTextColor());

        if (AppUtil.isClientApp(this)) {
            View btnMenu = findViewById(R.id.btn_actionbar_menu);
            btnMenu.getBackground().setColorFilter(AppUtil.getColorFilterWithColor(
                    colorConfigurator.getGeneral().getCartButtonColor()
            ));
        }
    }
}
