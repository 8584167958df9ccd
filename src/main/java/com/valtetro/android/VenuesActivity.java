/*
 * Shows a filterable list of venues, unless a single venue is configured outside the client app,
 * in which case it looks that venue up on the server and moves on to the matching ordering screen.
 * showVenueFragment builds an action-bar place spinner and a two-tab bar, then hosts a
 * VenueFragment that receives the venue list passed in the launching intent. The spinner selection
 * (current location, all places or one city) and the selected tab are kept in fields.
 * updateFilterInVenueFragment combines them into a single VenueFilter that is installed on the
 * fragment whenever either one changes. Each new list from the fragment goes through onVenueList,
 * which rebuilds the spinner entries and restores the chosen city.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtetro.android.configuration.styles.SegmentedControlStyle;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.VenueFragment;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Response;

public class VenuesActivity extends HomeActivity implements VenueFragment.UpdateVenueListListener {
    /**
     * Bundle key under which onSaveInstanceState stores mSelectedTab so the tab survives
     * recreation.
     */
    private static final String KEY_SELECTED_TAB = "com.valtetro.android.HomeActivity.SELECTED_TAB";
    private static final int TAB_VENUES = 0;
    private static final int TAB_CAMPUSES = 1;
    private Spinner mLocalizationsSpinner;
    private LocalizationsSpinnerAdapter mPlacesAdapter;
    private VenueFragment mVenueFragment;
    /**
     * A fresh launch starts on the campuses tab, but a restored state without this key falls back
     * to TAB_VENUES.
     */
    private int mSelectedTab = TAB_CAMPUSES;
    private ArrayList<Venue> mVenueList;
    /**
     * Sorted "City, ST" labels, without the special rows that the spinner adds in front of them.
     */
    private ArrayList<String> mLocalizationsList = new ArrayList<String>();
    private String mSelectedCity = null;
    /**
     * True when at least one venue in the last list has a non-empty distance; this adds the
     * current-location row at spinner position 0.
     */
    private boolean mUserLocationAvailable = false;
    /**
     * When true, the location filter keeps only nearby venues and ignores mSelectedCity.
     */
    private boolean mSelectedCurrentLocation = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside the client app the layout is wrapped by the navigation proxy when one exists;
        // otherwise it is set directly.
        if (!AppUtil.isClientApp(this) && mMenuProxy != null) {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.activity_venues);
        } else {
            setContentView(R.layout.activity_venues);
        }
        initActionBar();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mVenueList = bundle.getParcelableArrayList("venue_list");
        }

        if (savedInstanceState != null) {
            mSelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB, TAB_VENUES);
        }

        // With a configured venue identifier the list is never shown: getVenue finishes this
        // activity after a successful lookup, or when the user cancels or offline data is used.
        if (!AppUtil.isClientApp(this) && AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier() > 0L) {
            // Will connect to the server to check if:
            // - the relevant venue is open
            // - has vendors
            getVenue(AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier());
        } else {
            showVenueFragment();
        }
    }

    @Override
    protected void onLocationPermissionResult(boolean isLocationPermissionGranted) {
        if (isLocationPermissionGranted) {
            // Permission granted: the fragment reloads with its no-argument getVenues; when
            // denied, it is called with null for both arguments.
            mVenueFragment.getVenues();
        } else {
            mVenueFragment.getVenues(null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the fragment first and only then to the parent activity's handling.
        mVenueFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void showVenueFragment() {
        findViewById(R.id.action_bar_spinner_layout).setVisibility(View.VISIBLE);
        mLocalizationsSpinner = (Spinner) findViewById(R.id.action_bar_spinner);
        // The adapter has to exist before onVenueList runs below, because that method hands the
        // place labels to it.
        mPlacesAdapter = new LocalizationsSpinnerAdapter(this);
        mLocalizationsSpinner.setAdapter(mPlacesAdapter);
        mLocalizationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With location rows present, position 0 is "current location"; every other
                // position yields a city label, or null for the all-places row, which clears the
                // city filter.
                if (mUserLocationAvailable && position == 0) {
                    mSelectedCurrentLocation = true;
                    mSelectedCity = null;
                } else {
                    mSelectedCurrentLocation = false;
                    mSelectedCity = (String) parent.getAdapter().getItem(position);
                }

                updateFilterInVenueFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and above the drop-down spans the full screen width.
            mLocalizationsSpinner.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
        }

        mLocalizationsSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Right padding equals the menu area's width plus the default margin, so the
                // spinner text stops short of the action-bar menu; it needs a finished layout to
                // read that width.
                mLocalizationsSpinner.setPadding(0, 0, findViewById(R.id.actionbar_menu_layout).getWidth() + getResources().getDimensionPixelOffset(R.dimen.ab_default_left_right_margin), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Below API 16 the listener is not removed, so the padding is recomputed after
                    // every layout pass.
                    mLocalizationsSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }


        });

        ImageView iconSpinner = (ImageView) findViewById(R.id.action_bar_spinner_arrow);
        iconSpinner.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getActionBarTextColor()));
        // Fills the spinner from the intent's list before the fragment exists; later lists arrive
        // through the same callback from the fragment.
        onVenueList(mVenueList);

        //Create the venues fragment
        mVenueFragment = new VenueFragment();
        findViewById(R.id.venues_tabs_layout).setVisibility(View.VISIBLE);
        // The tab setup ends with a simulated click, which already installs a filter on the
        // fragment created above.
        setupVenuesCampusesTabsView();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("venue_list", mVenueList);
        mVenueFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace with a tag keeps at most one VenueFragment in the container.
        ft.replace(R.id.simple_fragment, mVenueFragment, VenueFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * Wires the two tabs, colours their text, underline and icon for selected, normal and disabled
     * states, and then applies mSelectedTab by clicking that tab.
     */
    private void setupVenuesCampusesTabsView() {
        final View venues_btn_top = findViewById(R.id.btn_venues);
        final View venues_btn_sep = findViewById(R.id.sep_venues);
        final View campuses_btn_top = findViewById(R.id.btn_campuses);
        final View campuses_btn_sep = findViewById(R.id.sep_campuses);

        findViewById(R.id.btn_venues_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the button and its separator line carry the selected state so their state
                // drawables change together.
                mSelectedTab = TAB_VENUES;
                venues_btn_top.setSelected(true);
                venues_btn_sep.setSelected(true);
                campuses_btn_top.setSelected(false);
                campuses_btn_sep.setSelected(false);
                updateFilterInVenueFragment();
            }
        });

        findViewById(R.id.btn_campuses_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectedTab = TAB_CAMPUSES;
                venues_btn_top.setSelected(false);
                venues_btn_sep.setSelected(false);
                campuses_btn_top.setSelected(true);
                campuses_btn_sep.setSelected(true);
                updateFilterInVenueFragment();
            }
        });

        SegmentedControlStyle segmentedControlStyle = AppetizeSession.getInstance(this).getColorConfigurator().getSegmentedControl();
        int menuSelectedColor = segmentedControlStyle.getMenuSectionSelectedColor();
        int menuNormalColor = segmentedControlStyle.getMenuSectionNormalColor();
        // The disabled colour is the normal section colour tinted with the venues_tab_disabled
        // resource; updateFilterInVenueFragment disables a tab when it would be empty.
        int menuDisableColor = AppUtil.applyTintToColor(menuNormalColor, getResources().getColor(R.color.venues_tab_disabled));
        AppUtil.setBtnTextColorDrawable((Button) venues_btn_top, menuSelectedColor, menuNormalColor, menuDisableColor);
        AppUtil.setBtnTextColorDrawable((Button) campuses_btn_top, menuSelectedColor, menuNormalColor, menuDisableColor);

        int lineSelectedColor = segmentedControlStyle.getMenuSectionSelectedColor();
        int lineNormalColor = segmentedControlStyle.getMenuSectionNormalColor();
        AppUtil.setBtnDrawableForView(venues_btn_sep, lineSelectedColor, lineNormalColor, menuDisableColor);
        AppUtil.setBtnDrawableForView(campuses_btn_sep, lineSelectedColor, lineNormalColor, menuDisableColor);

        // The cast requires these icon resources to load as bitmaps, because the bitmap is
        // recoloured into a state drawable.
        BitmapDrawable venuesIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.venues_icon);
        Drawable topImageVenues = AppUtil.createStateDrawableWithColors(getResources(), venuesIcon.getBitmap(), menuSelectedColor, menuNormalColor, menuDisableColor);
        ((Button) venues_btn_top).setCompoundDrawablesWithIntrinsicBounds(topImageVenues, null, null, null);

        BitmapDrawable campusesIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_campus);
        Drawable topImageCampuses = AppUtil.createStateDrawableWithColors(getResources(), campusesIcon.getBitmap(), menuSelectedColor, menuNormalColor, menuDisableColor);
        ((Button) campuses_btn_top).setCompoundDrawablesWithIntrinsicBounds(topImageCampuses, null, null, null);

        findViewById(R.id.venues_tabs_layout).setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getActionBarColor());

        // performClick runs the listeners above, so the restored tab gets its selected states and
        // a filter the same way a user tap would.
        if (mSelectedTab == TAB_VENUES) {
            findViewById(R.id.btn_venues_layout).performClick();
        } else {
            findViewById(R.id.btn_campuses_layout).performClick();
        }
    }

    /**
     * Enables or disables each tab according to whether any venue would pass that tab's filter
     * together with the place filter, and may switch tabs before installing the combined filter on
     * the fragment. When the fragment has no list yet, only the filter is installed.
     */
    private void updateFilterInVenueFragment() {
        if (mVenueFragment != null && mVenueFragment.getVenueList() != null) {
            boolean hasCampuses = false;
            for (Venue venue : mVenueFragment.getVenueList()) {
                // A campus is counted only if it also passes the current place filter, so changing
                // the city can empty a tab.
                if ((campusesFilter.shouldShowVenueOnList(venue) && selectedLocationFilter.shouldShowVenueOnList(venue))) {
                    hasCampuses = true;
                    break;
                }
            }

            boolean hasVenues = false;
            for (Venue venue : mVenueFragment.getVenueList()) {
                if (venuesFilter.shouldShowVenueOnList(venue) && selectedLocationFilter.shouldShowVenueOnList(venue)) {
                    hasVenues = true;
                    break;
                }
            }

            // Both tabs empty: a toast is shown, both tabs end up disabled, and the filter still
            // installs and leaves the list empty.
            if (!hasCampuses && !hasVenues) {
                Toast.makeText(this, R.string.campuses_venues_no_data_found_message, Toast.LENGTH_SHORT).show();
            }

            View campuses = findViewById(R.id.btn_campuses);
            View campuses_sep = findViewById(R.id.sep_campuses);
            if (!hasCampuses) {
                campuses.setEnabled(false);
                campuses_sep.setEnabled(false);

                // Example: the selected city has only non-type-4 venues while the campuses tab is
                // selected, so the venues tab is clicked. That click re-enters this method with
                // TAB_VENUES and installs the filter, which is why this call returns at once.
                if (hasVenues && mSelectedTab == TAB_CAMPUSES) {
                    findViewById(R.id.btn_venues_layout).performClick();
                    return;
                } else if (hasVenues) {
                    Toast.makeText(this, R.string.campuses_venues_no_campuses_found_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                campuses.setEnabled(true);
                campuses_sep.setEnabled(true);
            }

            View venues = findViewById(R.id.btn_venues);
            View venues_sep = findViewById(R.id.sep_venues);
            if (!hasVenues) {
                venues.setEnabled(false);
                venues_sep.setEnabled(false);

                // Same redirect the other way: with only campuses left, a selected venues tab is
                // swapped for the campuses tab through its click handler.
                if (hasCampuses && mSelectedTab == TAB_VENUES) {
                    findViewById(R.id.btn_campuses_layout).performClick();
                    return;
                } else if (hasCampuses) {
                    Toast.makeText(this, R.string.campuses_venues_no_venues_found_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                venues.setEnabled(true);
                venues_sep.setEnabled(true);
            }

        }

        // The tab filter is captured now, but selectedLocationFilter reads
        // mSelectedCurrentLocation and mSelectedCity each time it is evaluated.
        final VenueFragment.VenueFilter tabFilter = (mSelectedTab == TAB_CAMPUSES) ? campusesFilter : venuesFilter;
        mVenueFragment.setVenueFilter(new VenueFragment.VenueFilter() {

            @Override
            public boolean shouldShowVenueOnList(Venue venue) {
                return tabFilter.shouldShowVenueOnList(venue) && selectedLocationFilter.shouldShowVenueOnList(venue);
            }

        });
    }

    /**
     * Current location keeps venues with a distance of at most 1.0; "0.8" passes and "1.5" or an
     * empty distance fails. Double.valueOf throws NumberFormatException on a non-numeric string.
     * Otherwise a null city keeps everything, and a set city keeps venues whose preparePlaceName
     * label equals it.
     */
    private final VenueFragment.VenueFilter selectedLocationFilter = new VenueFragment.VenueFilter() {

        @Override
        public boolean shouldShowVenueOnList(Venue venue) {
            return (mSelectedCurrentLocation && !TextUtils.isEmpty(venue.getDistance()) && Double.valueOf(venue.getDistance()) <= 1.0d) || (!mSelectedCurrentLocation && (mSelectedCity == null || mSelectedCity.equals(preparePlaceName(venue))));
        }

    };

    /**
     * Tab rule: venues with type 4 go only to the campuses tab, and venuesFilter takes every other
     * type, so each venue matches exactly one tab.
     */
    private final VenueFragment.VenueFilter campusesFilter = new VenueFragment.VenueFilter() {

        @Override
        public boolean shouldShowVenueOnList(Venue venue) {
            return 4 == venue.getType();
        }
    };

    private final VenueFragment.VenueFilter venuesFilter = new VenueFragment.VenueFilter() {

        @Override
        public boolean shouldShowVenueOnList(Venue venue) {
            return 4 != venue.getType();
        }
    };

    /**
     * Fetches one venue with the session's API token while a progress dialog is shown; the dialog
     * is dismissed in both callbacks.
     */
    public void getVenue(final long venueId) {
        final Dialog mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        RestClient.getVenueApi(this).getVenue(String.valueOf(venueId), AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<Venue>() {


            @Override
            public void failure(String errorMessage, boolean fromOffline) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                // On failure with offline items stored for this venue, the offline main flow is
                // launched instead; otherwise an error dialog offers a retry, which calls this
                // method again, or a cancel, which finishes the activity.
                if (AppetizeSession.getInstance(VenuesActivity.this).isOfflineItemsAvailable(venueId)) {
                    AppetizeSession.getInstance(VenuesActivity.this).launchMainActivityOffline(VenuesActivity.this);
                    finish();
                } else {
                    AppUtil.showErrorDialog(errorMessage, VenuesActivity.this, new AppUtil.DialogListener() {

                        @Override
                        public void onOkClick() {
                            getVenue(venueId);
                        }

                        @Override
                        public void onCancelClick() {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void success(Venue venue, Response response) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                if (venue != null) {
                    // Only an open venue (isOpen == 1) with at least one vendor is saved and
                    // opened; otherwise a toast names the closed venue.
                    if (venue.getIsOpen() == 1 && venue.getVendorCount() > 0) {
                        AppUtil.saveVenue(VenuesActivity.this, venue);
                        // Routing order matters: the campus type goes first, then beacon counter
                        // payment when it is enabled and the device supports beacons, then venues
                        // that need a seat, and CountersActivity handles the rest. Each one gets
                        // the venue under "stadium" with no transition animation.
                        if (venue.getType() == Venue.CAMPUS_TYPE) {
                            Intent intent = new Intent(VenuesActivity.this, RestaurantsActivity.class);
                            intent.putExtra("stadium", venue);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else if (AppetizeSession.getInstance(VenuesActivity.this).getAppetizeSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(VenuesActivity.this).isBeaconSupported()) {
                            Intent intent = new Intent(VenuesActivity.this, EventVenueDetailActivity.class);
                            intent.putExtra("stadium", venue);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else if (venue.getSeatRequired() == 1) {
                            Intent intent = new Intent(VenuesActivity.this, LevelActivity.class);
                            intent.putExtra("stadium", venue);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else {
                            Intent intent = new Intent(VenuesActivity.this, CountersActivity.class);
                            intent.putExtra("stadium", venue);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    } else {
                        Toast.makeText(VenuesActivity.this, getString(R.string.closed, venue.getName()), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AppUtil.showErrorDialog(getString(R.string.error_loading_data_message), VenuesActivity.this);
                }

                // The activity finishes after every successful response, including closed or
                // missing venues.
                finish();
            }

        });
    }

    /**
     * Rebuilds the place labels from the list, de-duplicated through a set and sorted, and
     * recomputes whether distances exist. It then selects the remembered city, the all-places row
     * otherwise. A null list yields no labels and no location row.
     */
    @Override
    public void onVenueList(ArrayList<Venue> venueList) {
        mVenueList = venueList;

        Set<String> places = new HashSet<String>();
        mUserLocationAvailable = false;
        // The current-location choice is cleared here, so a new list falls back to a city or all
        // places.
        mSelectedCurrentLocation = false;
        if (venueList != null) {
            for (Venue venue : venueList) {
                // Venues without a city name add no label, but can still have a distance.
                if (venue.getCity_name() != null) {
                    places.add(preparePlaceName(venue));
                }

                if (!TextUtils.isEmpty(venue.getDistance())) {
                    mUserLocationAvailable = true;
                }
            }
        }

        mLocalizationsList = new ArrayList<String>(places);
        Collections.sort(mLocalizationsList);
        mPlacesAdapter.setPlaces(mLocalizationsList);

        if (mSelectedCity != null) {
            int spinnerPosition = mLocalizationsList.indexOf(mSelectedCity);

            if (spinnerPosition > -1) {
                // List indices are offset by the special rows; for example, ["Austin, TX",
                // "Boston, MA"] with distances puts "Boston, MA" at spinner position 1 + 2 = 3.
                mLocalizationsSpinner.setSelection(spinnerPosition + specialFieldsCount());
                return;
            }
        }

        // Position 1 is the all-places row when the location row occupies 0; without it, position
        // 0 is all places.
        if (mUserLocationAvailable) {
            mLocalizationsSpinner.setSelection(1);
        } else {
            mLocalizationsSpinner.setSelection(0);
        }
    }

    /**
     * The spinner labels and the city filter both use this format, so they must stay identical for
     * a selection to match venues.
     */
    private static String preparePlaceName(Venue venue) {
        return venue.getCity_name() + ", " + venue.getShort_state();
    }

    @Override
    protected void onSaveInstanceState(Bundle outSate) {
        super.onSaveInstanceState(outSate);

        outSate.putInt(KEY_SELECTED_TAB, mSelectedTab);
    }

    /**
     * Adapter over the place labels with special rows in front: current location (only when
     * distances exist), then all places. The rows read the activity's selection fields directly to
     * mark the chosen entry.
     */
    private class LocalizationsSpinnerAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private ArrayList<String> mPlaces;
        /**
         * Scratch holder reused by every resolveAttribute call when colouring drop-down rows.
         */
        private final TypedValue tempTypedValue = new TypedValue();

        LocalizationsSpinnerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        void setPlaces(ArrayList<String> places) {
            mPlaces = places;
            // Notifies the spinner so that getCount and the rows pick up the new labels and the
            // current mUserLocationAvailable.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Without labels the count is 0 (plus the location row if present); otherwise it is
            // one all-places row plus the labels, plus one when location is available.
            int extras = mPlaces != null ? 1 + mPlaces.size() : 0;
            extras += mUserLocationAvailable ? 1 : 0;
            return extras;
        }

        @Override
        public Object getItem(int position) {
            // Special rows have no label and return null, which onItemSelected treats as "no city
            // filter".
            if (position < specialFieldsCount()) {
                return null;
            }

            return mPlaces.get(position - specialFieldsCount());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            TextView tv = (TextView) convertView;
            if (tv == null) {
                tv = (TextView) mInflater.inflate(R.layout.places_spinner_item, parent, false);
            }

            // The closed spinner shows a generic prompt for either special row instead of their
            // drop-down texts.
            if (position < specialFieldsCount()) {
                tv.setText(R.string.places_select_location);
            } else {
                tv.setText((String) getItem(position));
            }

            tv.setTextColor(AppetizeSession.getInstance(VenuesActivity.this).getColorConfigurator().getGeneral().getActionBarTextColor());
            return tv;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // The location row uses its own layout and is inflated fresh each time, without
            // recycling convertView.
            if (position == 0 && mUserLocationAvailable) {
                View dropdownView = mInflater.inflate(R.layout.places_find_location_dropdown_item, parent, false);

                TextView textView = (TextView) dropdownView.findViewById(android.R.id.text1);
                // Its text takes the theme's selected colour only while the current location is
                // the active choice.
                if (mSelectedCurrentLocation) {
                    Resources.Theme theme = textView.getContext().getTheme();
                    theme.resolveAttribute(R.attr.placesDropdownItemSelectedColor, tempTypedValue, true);
                    textView.setTextColor(tempTypedValue.data);
                } else {
                    textView.setTextColor(getResources().getColor(R.color.places_my_location_text_color));
                }

                return dropdownView;
            }

            // convertView is reused only when it is a TextView, so a recycled view of another type
            // is never cast.
            TextView tv = convertView instanceof TextView ? (TextView) convertView : null;
            if (tv == null) {
                tv = (TextView) mInflater.inflate(R.layout.places_city_and_state_dropdown_item, parent, false);
            }
            String place = (String) getItem(position);


            Resources.Theme theme = tv.getContext().getTheme();
            // A row is highlighted when its label equals the chosen city and the current location
            // is not active; for the all-places row, both values are null while no city is chosen.
            if (TextUtils.equals(mSelectedCity, place) && !mSelectedCurrentLocation) {
                theme.resolveAttribute(R.attr.placesDropdownItemSelectedColor, tempTypedValue, true);
            } else {
                theme.resolveAttribute(R.attr.placesDropdownItemDefaultColor, tempTypedValue, true);
            }
            tv.setTextColor(tempTypedValue.data);

            // A null label is the all-places row.
            if (place == null) {
                tv.setText(R.string.places_all_places);

            } else {
                tv.setText(place);
            }

            return tv;
        }

    }

    /**
     * Number of rows before the first city label: 2 with the location row, otherwise 1; getItem,
     * onVenueList and getView all rely on this offset.
     */
    private int specialFieldsCount() {
        return mUserLocationAvailable ? 2 : 1;
    }
}
