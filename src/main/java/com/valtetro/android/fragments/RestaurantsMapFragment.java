/*
 * Shows a list of restaurants either as markers on a Google map or, when Play services are
 * unavailable or cannot be checked, on a drawn plan view. setRestaurants copies the list into
 * mRestaurants and calls showRestaurants, which pushes it to whichever display exists. A list set
 * before the view or the map is ready is kept and applied later by onCreateView or onMapReady.
 * Both displays report taps through the single OnRestaurantSelectedListener. The fragment's
 * lifecycle overrides pass resume, pause, destroy and low-memory on to the MapView, which needs
 * them.
 */
package com.valtetro.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;
import com.valtetro.android.IRestaurantsPresenter;
import com.valtetro.android.R;
import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The campus restaurants as pins on a map; tapping a pin selects that restaurant, tapping the map
 * elsewhere clears the selection. Where Play services cannot run the map, a plain plan of the
 * restaurants' positions takes its place and answers taps the same way. Restaurants without a
 * position are left out.
 */
public class RestaurantsMapFragment extends Fragment implements IRestaurantsPresenter, OnMapReadyCallback {

    /**
     * Receives the restaurant's id when a marker or plan dot is tapped, and onNothingSelected on a
     * tap anywhere else.
     */
    public interface OnRestaurantSelectedListener {
        void onRestaurantSelected(long id);

        void onNothingSelected();
    }

    private static final String TAG = "RestaurantsMapFragment";
    /**
     * Fixed zoom for the first camera position. The camera is centred on the restaurants' bounds
     * rather than fitted to them.
     */
    private static final float ZOOM = 15f;

    private OnRestaurantSelectedListener mListener;
    private ArrayList<Counter> mRestaurants = new ArrayList<Counter>();
    private MapView mMapView;
    private GoogleMap mMap;
    private MapMarkerImageLoader mMarkerImageLoader;
    /**
     * Maps each marker of the current map back to its restaurant id for the click listener. It is
     * cleared together with the map, so old markers no longer resolve.
     */
    private final Map<Marker, Long> mMarkerIds = new HashMap<Marker, Long>();
    /**
     * Only one of mMapView and mPlanView is created per view; onCreateView chooses which.
     */
    private RestaurantsPlanView mPlanView;

    public RestaurantsMapFragment() {
    }

    public void setOnRestaurantSelectedListener(OnRestaurantSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void setRestaurants(ArrayList<Counter> restaurants) {
        // Copies the list so later changes to the caller's list do not alter what is shown. Null
        // is treated as an empty list.
        mRestaurants = restaurants != null ? new ArrayList<Counter>(restaurants) : new ArrayList<Counter>();
        showRestaurants();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        // The choice is made once per view. Only the map path creates the marker image loader, so
        // that loader exists exactly when mMapView does.
        if (mapsAvailable(getActivity())) {
            mMarkerImageLoader = new MapMarkerImageLoader(getActivity(),
                    Arrays.asList((Transformation) new MImageLoader.CircleTransformation()));
            mMapView = new MapView(getActivity());
            root.addView(mMapView);
            // MapView needs onCreate with the saved state before the map is requested. The map
            // itself arrives later through onMapReady.
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
        } else {
            mPlanView = new RestaurantsPlanView(getActivity());
            root.addView(mPlanView);
            // The plan view gets the current list here because setRestaurants may have run before
            // this view existed.
            mPlanView.setRestaurants(mRestaurants);
        }
        return root;
    }

    private static boolean mapsAvailable(Context context) {
        try {
            // Any runtime failure during the check counts as unavailable, so the plan view is used
            // instead.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            Log.w(TAG, "Play services cannot be checked", e);
            return false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Taps on markers missing from mMarkerIds, or taps with no listener set, report
                // nothing.
                Long id = mMarkerIds.get(marker);
                if (id != null && mListener != null) {
                    mListener.onRestaurantSelected(id);
                }
                // Returning false keeps the map's default marker handling, which centres the
                // marker and shows its title.
                return false;
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mListener != null) {
                    mListener.onNothingSelected();
                }
            }
        });
        // Places any restaurants that were set before the map was ready.
        showRestaurants();
    }

    /**
     * Updates whichever display exists. Before onMapReady, only the plan view, if any, is updated,
     * and the map part returns early.
     */
    private void showRestaurants() {
        if (mPlanView != null) {
            mPlanView.setRestaurants(mRestaurants);
        }
        if (mMap == null) {
            return;
        }
        // Drops the old markers, their id entries and any pending icon loads before placing the
        // list again, so repeated calls do not duplicate pins.
        mMap.clear();
        mMarkerIds.clear();
        mMarkerImageLoader.clearTargets();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int placed = 0;
        for (Counter restaurant : mRestaurants) {
            CampusInfo info = restaurant.getCampus_info();
            // A position of exactly 0.0 for both latitude and longitude is taken as no position;
            // the plan view applies the same test.
            if (info == null || (info.getLatitude() == 0.0 && info.getLongitude() == 0.0)) {
                continue;
            }
            LatLng position = new LatLng(info.getLatitude(), info.getLongitude());
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(restaurant.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white)));
            // Every marker starts with the plain pin. Restaurants with an image URL also hand
            // their marker to the loader, which is set up with a circle transformation.
            if (!TextUtils.isEmpty(restaurant.getImage_url())) {
                mMarkerImageLoader.setupMarkerIcon(marker, restaurant.getImage_url(), R.drawable.ic_pin_white);
            }
            mMarkerIds.put(marker, restaurant.getId());
            bounds.include(position);
            placed++;
        }
        // LatLngBounds.Builder.build throws when no point was included, so the camera moves only
        // when at least one restaurant was placed.
        if (placed > 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), ZOOM));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapView is null on the plan path and after onDestroyView, so each lifecycle call passed
        // on to it is guarded.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            // The marker loader is released only together with the MapView, because it is created
            // only on the map path.
            mMapView.onDestroy();
            mMarkerImageLoader.onDestroyView();
        }
        mMapView = null;
        // With mMap cleared, later setRestaurants calls skip the destroyed map until a new view's
        // onMapReady supplies a map.
        mMap = null;
        mPlanView = null;
        mMarkerIds.clear();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * The restaurants' positions scaled into the view, north up, each a dot with its name; the
     * chosen one is drawn larger.
     */
    private class RestaurantsPlanView extends View {

        private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;
        /**
         * Restaurants that have a position, in the same order as mPoints. mPoints is rebuilt by
         * project whenever its size differs from this list.
         */
        private final ArrayList<Counter> mPlaced = new ArrayList<Counter>();
        private final ArrayList<float[]> mPoints = new ArrayList<float[]>();
        /**
         * -1 means nothing is chosen. It is reset whenever a new list is set.
         */
        private long mSelectedId = -1;

        RestaurantsPlanView(Context context) {
            super(context);
            mDensity = context.getResources().getDisplayMetrics().density;
            setBackgroundColor(context.getResources().getColor(R.color.restaurants_map_plan_background));
            mDotPaint.setColor(context.getResources().getColor(R.color.restaurants_map_plan_pin));
            mSelectedPaint.setColor(context.getResources().getColor(R.color.restaurants_map_plan_selected_pin));
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(12 * mDensity);
        }

        void setRestaurants(ArrayList<Counter> restaurants) {
            mPlaced.clear();
            for (Counter restaurant : restaurants) {
                CampusInfo info = restaurant.getCampus_info();
                // Uses the same no-position rule as the map, so restaurants at (0.0, 0.0) are
                // skipped.
                if (info != null && (info.getLatitude() != 0.0 || info.getLongitude() != 0.0)) {
                    mPlaced.add(restaurant);
                }
            }
            mSelectedId = -1;
            // Clearing the points forces project to run on the next draw or tap.
            mPoints.clear();
            invalidate();
        }

        /**
         * Maps each placed restaurant into the view's padded area: longitude runs left to right
         * and latitude top to bottom, with the northmost restaurant at the top. For example, with
         * density 2 the margin is 64 px, so a view 528 px wide has 400 px to use; with longitudes
         * from -1 to 1, a restaurant at 0 gets x 0.5, giving 64 + 200 = 264. When every restaurant
         * shares one longitude or one latitude, that axis has no range and uses 0.5.
         */
        private void project() {
            mPoints.clear();
            // With zero width, before layout, no points are produced. The sizes still differ, so
            // the next draw or tap tries again.
            if (mPlaced.isEmpty() || getWidth() == 0) {
                return;
            }
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
            for (Counter restaurant : mPlaced) {
                CampusInfo info = restaurant.getCampus_info();
                minLat = Math.min(minLat, info.getLatitude());
                maxLat = Math.max(maxLat, info.getLatitude());
                minLng = Math.min(minLng, info.getLongitude());
                maxLng = Math.max(maxLng, info.getLongitude());
            }
            float margin = 32 * mDensity;
            float width = getWidth() - 2 * margin;
            float height = getHeight() - 2 * margin;
            for (Counter restaurant : mPlaced) {
                CampusInfo info = restaurant.getCampus_info();
                float x = maxLng > minLng ? (float) ((info.getLongitude() - minLng) / (maxLng - minLng)) : 0.5f;
                float y = maxLat > minLat ? (float) ((maxLat - info.getLatitude()) / (maxLat - minLat)) : 0.5f;
                mPoints.add(new float[]{margin + x * width, margin + y * height});
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A size change makes the projected points stale; clearing them makes onDraw project
            // again.
            mPoints.clear();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The sizes differ after setRestaurants, after a resize, or after a projection
            // attempted before layout.
            if (mPoints.size() != mPlaced.size()) {
                project();
            }
            if (mPlaced.isEmpty()) {
                canvas.drawText(getContext().getString(R.string.restaurants_map_no_positions),
                        16 * mDensity, getHeight() / 2f, mTextPaint);
                return;
            }
            // Iterates mPoints, not mPlaced, so nothing is drawn while projection has not yet run.
            for (int i = 0; i < mPoints.size(); i++) {
                float[] point = mPoints.get(i);
                Counter restaurant = mPlaced.get(i);
                boolean selected = restaurant.getId() == mSelectedId;
                canvas.drawCircle(point[0], point[1], (selected ? 10 : 7) * mDensity, selected ? mSelectedPaint : mDotPaint);
                if (restaurant.getName() != null) {
                    // Names of restaurants on the right half go to the left of their dot.
                    boolean leftOfDot = point[0] > getWidth() / 2f;
                    float x = leftOfDot ? point[0] - 12 * mDensity - mTextPaint.measureText(restaurant.getName())
                            : point[0] + 12 * mDensity;
                    // The baseline sits 4 dp below the dot's centre so the text lines up roughly
                    // with the dot.
                    canvas.drawText(restaurant.getName(), x, point[1] + 4 * mDensity, mTextPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Claiming ACTION_DOWN is what makes the view receive the matching ACTION_UP. Other
            // actions go to the default handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return super.onTouchEvent(event);
            }
            if (mPoints.size() != mPlaced.size()) {
                project();
            }
            // Picks the dot closest to the tap within 24 dp, comparing squared distances so no
            // square root is needed. With density 2 the reach is 48 px, so a tap 30 px from one
            // dot and 40 px from another picks the first, since 900 < 1600 <= 2304. The threshold
            // shrinks to each match, and the <= lets a later dot at an equal distance win.
            float reach = 24 * mDensity;
            int nearest = -1;
            float nearestDistance = reach * reach;
            for (int i = 0; i < mPoints.size(); i++) {
                float dx = mPoints.get(i)[0] - event.getX();
                float dy = mPoints.get(i)[1] - event.getY();
                if (dx * dx + dy * dy <= nearestDistance) {
                    nearestDistance = dx * dx + dy * dy;
                    nearest = i;
                }
            }
            if (nearest >= 0) {
                mSelectedId = mPlaced.get(nearest).getId();
                if (mListener != null) {
                    mListener.onRestaurantSelected(mSelectedId);
                }
            } else {
                mSelectedId = -1;
                if (mListener != null) {
                    mListener.onNothingSelected();
                }
            }
            invalidate();
            performClick();
            return true;
        }

        /**
         * Overridden only to call the parent. The touch handler calls it on each completed tap so
         * that accessibility services see a click.
         */
        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
