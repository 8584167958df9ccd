/*
 * Shows the vendors of one venue, passed in as the "stadium" extra, in a list fragment and a map
 * fragment that two tabs switch between. Vendors are fetched from the REST API into mRestaurants,
 * and the food-type names are rebuilt from that data. Two chooser fragments, for food type and for
 * ordering, write into arrays of flags that run parallel to arrays of names. Each new load or new
 * choice cancels the running FilterRestaurantsTask and starts a new one. That task sorts a copy of
 * the list with one of the comparators, filters it by food type and hands the result to both
 * fragments; onStop cancels it.
 */
package com.valtetro.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;

import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.OptionsChooserFragment;
import com.valtetro.android.fragments.RestaurantsListFragment;
import com.valtetro.android.fragments.RestaurantsMapFragment;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.util.FoodTypesLoadingHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import retrofit2.Response;

public class RestaurantsActivity extends MenuBaseActivity implements TabLayout.OnTabSelectedListener, OptionsChooserFragment.OnOptionsSelectedListener {
    /**
     * Fragment tag of the ordering chooser; onOptionsSelected reads the tag back to tell which
     * chooser answered.
     */
    public static final String ORDER_TYPE_TAG = "orderType";
    /**
     * Back-stack name shared by both choosers, so popping it inclusively removes whichever chooser
     * is open.
     */
    private static final String OPTIONS_CHOOSER_BACK_STACK = "optionsChooser";
    /**
     * Map selections narrow the list to one vendor, and clearing the map selection restores the
     * full list.
     */
    private final RestaurantsMapFragment.OnRestaurantSelectedListener mOnMapRestaurantSelectedListener = new RestaurantsMapFragment.OnRestaurantSelectedListener() {
        @Override
        public void onRestaurantSelected(long id) {
            // Looks the id up in the last loaded list; if no vendor has that id, the list and
            // mSelectedRestaurantId stay as they were.
            for (Counter r : mRestaurants) {
                if (r.getId() == id) {
                    mSelectedRestaurantId = id;
                    // The list fragment gets a new one-element list, so mRestaurants itself is
                    // never shortened.
                    mListFragment.setRestaurants(new ArrayList<>(Arrays.asList(r)));
                    break;
                }
            }
        }

        @Override
        public void onNothingSelected() {
            // Zero marks "no map selection"; onTabSelected only re-filters when the id is above
            // zero.
            mSelectedRestaurantId = 0;
            // Restores the raw loaded list, not the last filtered and sorted result.
            mListFragment.setRestaurants(mRestaurants);
        }
    };
    private final RestaurantsListFragment.OnRestaurantSelectedListener mOnListRestaurantSelectedListener = new RestaurantsListFragment.OnRestaurantSelectedListener() {
        // Holds the last "closed" toast so repeated taps replace it instead of queuing several
        // long toasts.
        private Toast currentToast = null;

        @Override
        public void onRestaurantSelected(View view, Counter counter) {
            // A status of zero takes the "closed" branch below; any other value opens the vendor's
            // food list.
            if (counter.getStatus() != 0) {
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(RestaurantsActivity.this, view, "restaurantInfo");
                Intent intent = new Intent(RestaurantsActivity.this, RestaurantFoodListActivity.class);
                // Copies this activity's extras, including the venue, into the new intent before
                // adding the vendor, so the next screen gets both.
                intent.putExtras(RestaurantsActivity.this.getIntent());
                intent.putExtra("counter", counter);
                ActivityCompat.startActivity(RestaurantsActivity.this, intent, options.toBundle());
            } else {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.closed, counter.getName()),
                        Toast.LENGTH_LONG);
                currentToast.show();
            }
        }
    };
    /**
     * Fragment tag of the food-type chooser, checked in onOptionsSelected.
     */
    private static final String RESTAURANT_TYPES_TAG = "restaurantTypes";
    /**
     * Venue read from the launching intent; loadRestaurants uses its id and initActionBar uses its
     * name, so it must be set before either runs.
     */
    private Venue mCampus;
    private TabLayout mTabLayout;
    private RestaurantsMapFragment mMapFragment;
    private RestaurantsListFragment mListFragment;
    private FrameLayout mListFrame;
    private FrameLayout mMapFrame;
    private View progressBar;
    private FloatingActionButton refreshButton;
    /**
     * Id of the vendor picked on the map, or zero when none is picked.
     */
    private long mSelectedRestaurantId;
    /**
     * Pixel height of one list row, used as the list height while the map tab is shown.
     */
    private int mMinListHeight;
    /**
     * Full vendor list from the last successful load; null until the first load succeeds, and
     * every filter run starts from a copy of it.
     */
    private ArrayList<Counter> mRestaurants;
    private TextView restaurantFoodTypesButton;
    private TextView restaurantFilterTypeButton;
    /**
     * One flag per entry of restaurantTypes, index 0 being the "all" entry; the two arrays must
     * keep the same length and order.
     */
    private boolean[] selectedRestaurantTypes;
    /**
     * One flag per entry of filterTypes; the first set index picks the comparator in
     * FilterRestaurantsTask.
     */
    private boolean[] selectedSortingOptions;
    private String[] restaurantTypes;
    private String[] filterTypes;

    /**
     * The filter run in progress, or null after onStop.
     */
    private FilterRestaurantsTask filterTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation proxy path wraps the layout with its own navigation; either way the
        // content view must exist before initViews looks up its views.
        if (!AppUtil.isClientApp(RestaurantsActivity.this) && mMenuProxy != null) {
            //navigation proxy handled
            mMenuProxy.setContentViewWithNavigation(RestaurantsActivity.this, R.layout.activity_restaurants);
        } else {
            setContentView(R.layout.activity_restaurants);
        }
        initViews();
        // Read after initViews, which does not use the venue, and before the fragments, the load
        // and the action bar, which do.
        mCampus = getIntent().getParcelableExtra("stadium");

        mListFragment = RestaurantsListFragment.createInstance(mCampus);
        mMapFragment = new RestaurantsMapFragment();

        // The list and map go through the platform fragment manager, while the choosers use the
        // support manager, so the back-stack listener in initViews only sees chooser entries.
        getFragmentManager().beginTransaction()
                .add(R.id.restaurants_list_frame, mListFragment)
                .add(R.id.restaurants_map_frame, mMapFragment)
                .commit();

        mListFragment.setOnRestaurantSelectedListener(mOnListRestaurantSelectedListener);
        mMapFragment.setOnRestaurantSelectedListener(mOnMapRestaurantSelectedListener);

        mListFrame = (FrameLayout) findViewById(R.id.restaurants_list_frame);
        mMapFrame = (FrameLayout) findViewById(R.id.restaurants_map_frame);
        // The map tab starts selected, so the map begins as an ignored view of the sliding menu,
        // as onTabSelected does for tab 1.
        getSlidingMenu().addIgnoredView(mMapFrame);

        mMinListHeight = getResources().getDimensionPixelSize(R.dimen.row_restaurant_list_height);

        // Starts the request for the venue's vendors; the response arrives later through the
        // callback in loadRestaurants.
        loadRestaurants();

        FoodTypesLoadingHelper fhelper = new FoodTypesLoadingHelper(this, mCampus);
        fhelper.enhanceWithFoodTypes();

        initActionBar();
    }

    @Override
    public void closeSlidingMenu() {
        // Only toggles when the secondary menu is open, so calling this with the menu closed does
        // nothing.
        if (getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().toggle();
        }
    }

    /**
     * The seat, cart, login and beacon hooks of the base class are left empty, so those events do
     * not change this screen.
     */
    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {

    }

    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {

    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {

    }

    @Override
    protected void onLogin() {

    }

    @Override
    protected void onLogout() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling keeps a finished run from pushing results into the fragments after the
        // activity stops; clearing the field means the next run always starts a new task.
        if (filterTask != null) {
            filterTask.cancel(true);
            filterTask = null;
        }
    }

    private void initActionBar() {
        actionBarSetupHelper.setActionBarTitle(mCampus.getName());

        // Client builds get the hamburger and the sliding menu; other builds then set up the
        // action bar through a proxy.
        if (AppUtil.isClientApp(RestaurantsActivity.this)) {
            actionBarSetupHelper.showHamburgerMenu();
            // left menu, opened by touching anywhere above
            getSlidingMenu().setMode(0);
            getSlidingMenu().setTouchModeAbove(1);
        }

        setupActionBarButtonColorsIfTheyExist();

        if (!AppUtil.isClientApp(RestaurantsActivity.this)) {
            initActionBarBasedOnProxy();
        }
    }

    /**
     * Three cases: a menu proxy opens its own drawer, else a back proxy shows a close button and
     * handles the press, else the toolbar is hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null) {
            //navigation proxy handled
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //call proxy to handle navigation
                    mMenuProxy.handleNavigationDrawer(RestaurantsActivity.this);
                }
            });
        } else {
            if (mOnBackProxy != null) {
                actionBarSetupHelper.showClose();
                mOnBackProxy.setupActionBar(actionBarSetupHelper);
                actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnBackProxy.onNavigationPress(RestaurantsActivity.this);
                    }
                });
            } else {
                Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
                actionBar.setVisibility(View.GONE); //hide actionbar
            }
        }
    }

    private void initViews() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Tabs are added before the listener is attached, so marking the map tab selected here
        // does not call onTabSelected.
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_tab_list_selector).setText(R.string.tab_title_list), false);
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_tab_map_selector).setText(R.string.tab_title_map), true);
        mTabLayout.setOnTabSelectedListener(this);

        // Starting names come from resources with only index 0 flagged; the first successful load
        // replaces both arrays with types from the vendor data.
        restaurantTypes = getResources().getStringArray(R.array.restaurant_types);
        selectedRestaurantTypes = new boolean[restaurantTypes.length];
        selectedRestaurantTypes[0] = true;

        restaurantFoodTypesButton = (TextView) findViewById(R.id.restaurants_food_type_label);

        findViewById(R.id.restaurants_food_type_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsChooserFragment fragment = OptionsChooserFragment
                        .createInstance(restaurantTypes, selectedRestaurantTypes, 2, true);

                // Removes an open chooser, of either kind, before adding this one, so only one
                // chooser sits in the back stack at a time.
                getSupportFragmentManager().popBackStack(OPTIONS_CHOOSER_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.grow_from_topleft_to_bottomright, R.anim.shrink_from_bottom)
                        .add(R.id.restaurants_main_frame, fragment, RESTAURANT_TYPES_TAG)
                        .addToBackStack(OPTIONS_CHOOSER_BACK_STACK)
                        .commit();
            }
        });

        filterTypes = getResources().getStringArray(R.array.restaurant_orderings);
        selectedSortingOptions = new boolean[filterTypes.length];
        // Index 0 is the default ordering; in FilterRestaurantsTask index 0 means sorting by
        // distance.
        selectedSortingOptions[0] = true;

        restaurantFilterTypeButton = (TextView) findViewById(R.id.restaurants_filter_type_label);

        findViewById(R.id.restaurants_filter_type_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsChooserFragment fragment = OptionsChooserFragment
                        .createInstance(filterTypes, selectedSortingOptions, 1, false);

                getSupportFragmentManager().popBackStack(OPTIONS_CHOOSER_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.grow_from_topright_to_bottomleft, R.anim.shrink_from_bottom)
                        .add(R.id.restaurants_main_frame, fragment, ORDER_TYPE_TAG)
                        .addToBackStack(OPTIONS_CHOOSER_BACK_STACK)
                        .commit();
            }
        });

        GeneralStyle colors = AppetizeSession.getInstance(this).getColorConfigurator().getGeneral();
        refreshButton = (FloatingActionButton) findViewById(R.id.refresh);
        // Tints the refresh button background and icon with the configured action bar colors.
        refreshButton.setBackgroundTintList(ColorStateList.valueOf(colors.getActionBarColor()));
        refreshButton.getDrawable().setColorFilter(AppUtil.getColorFilterWithColor(colors.getActionBarTextColor()));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRestaurantsAndShowProgress();
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The refresh button is hidden while any chooser is on the support back stack and
                // comes back once the stack is empty.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    refreshButton.setVisibility(View.VISIBLE);
                } else {
                    refreshButton.setVisibility(View.GONE);
                }
            }
        });

        progressBar = findViewById(R.id.progressBar);
    }

    private void loadRestaurantsAndShowProgress() {
        // The progress bar is shown only here; the load from onCreate and the retry from the error
        // dialog do not show it, and both result callbacks hide it.
        loadRestaurants();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadRestaurants() {
        // Requests the venue's vendors by venue id with the API token from the session settings;
        // the callback runs after the response arrives.
        RestClient.getVenueApi(this).getVendorsWithoutSeat(String.valueOf(mCampus.getId()), AppetizeSession.getInstance(RestaurantsActivity.this).getAppetizeSettings().getAPIToken())
                .enqueue(new RestCallback<ArrayList<Counter>>() {
            @Override
            public void failure(String error, boolean isTTAPIError) {
                progressBar.setVisibility(View.GONE);
                if (AppetizeSession.getInstance(RestaurantsActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                    Log.d("APPETIZE_SDK_LOG", "Get vendors failed");
                }

                // OK retries the same request, Cancel closes the activity, so a failed load never
                // leaves the screen open without a pending request.
                AppUtil.showErrorDialog(error, RestaurantsActivity.this, new AppUtil.DialogListener() {
                    @Override
                    public void onOkClick() {
                        loadRestaurants();
                    }

                    @Override
                    public void onCancelClick() {
                        //close activity
                        finish();
                    }
                });
            }

            @Override
            public void success(ArrayList<Counter> counters, Response<ArrayList<Counter>> response) {
                progressBar.setVisibility(View.GONE);
                if (AppetizeSession.getInstance(RestaurantsActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                    if (counters != null && counters.size() > 0) {
                        Log.d("APPETIZE_SDK_LOG", "Parsed " + counters.size() + " Vendors");
                    } else {
                        Log.d("APPETIZE_SDK_LOG", "No Vendors Parsed");
                    }
                }
                // A null or empty answer shows the "closed" message and finishes the activity, so
                // the code below always has at least one vendor.
                if (counters != null && counters.size() > 0) {
                    mRestaurants = counters;
                    // The sorted set drops duplicate food types and orders them, so the names come
                    // out in the same order on every load.
                    SortedSet<String> foodTypes = new TreeSet<>();
                    for (Counter counter : mRestaurants) {
                        foodTypes.addAll(counter.getFoodTypes());
                    }
                    String[] oldRestaurantTypes = restaurantTypes;
                    boolean[] oldSelectedRestaurantTypes = selectedRestaurantTypes;
                    // Slot 0 is the "all" label; for example, types {Pizza, Tacos} and {Burgers,
                    // Pizza} give [all, Burgers, Pizza, Tacos].
                    restaurantTypes = new String[foodTypes.size() + 1];
                    restaurantTypes[0] = getString(R.string.restaurant_types_all);
                    int i = 1;
                    for (String type : foodTypes) {
                        restaurantTypes[i] = type;
                        i++;
                    }
                    // Carries selections over by name rather than index: if Pizza was flagged at
                    // old index 3, it is now flagged at index 2.
                    selectedRestaurantTypes = new boolean[restaurantTypes.length];
                    outerLoop:
                    for (int j = 0; j < oldSelectedRestaurantTypes.length; j++) {
                        if (oldSelectedRestaurantTypes[j]) {
                            String type = oldRestaurantTypes[j];
                            for (int k = 0; k < restaurantTypes.length; k++) {
                                if (type.equals(restaurantTypes[k])) {
                                    selectedRestaurantTypes[k] = true;
                                    continue outerLoop;
                                }
                            }
                        }
                    }
                    updateSelectedFoodTypesLabel();

                    // Cancels any run still using the old arrays; a new task built after
                    // restaurantTypes is replaced takes the new names as its typeNames.
                    if (filterTask != null && !filterTask.isCancelled()) {
                        filterTask.cancel(true);
                    }
                    filterTask = new RestaurantsActivity.FilterRestaurantsTask();
                    filterTask.execute(new boolean[][]{selectedRestaurantTypes, selectedSortingOptions});
                } else {
                    Toast.makeText(RestaurantsActivity.this, R.string.vendors_closed_message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Reads the position from the tab layout rather than from the tab argument; 0 is the list
        // tab and 1 the map tab.
        switch (mTabLayout.getSelectedTabPosition()) {
            case 0:
                // A map selection had cut the list down to one vendor, so the filter is run again
                // to bring back the full filtered, sorted list.
                if (mSelectedRestaurantId > 0) {

                    if (filterTask != null && !filterTask.isCancelled()) {
                        filterTask.cancel(true);
                    }
                    filterTask = new RestaurantsActivity.FilterRestaurantsTask();
                    filterTask.execute(new boolean[][]{selectedRestaurantTypes, selectedSortingOptions});

                }
                mMapFrame.setVisibility(View.GONE);
                // With the map hidden, the sliding menu stops ignoring the map frame, so it can
                // again respond to swipes there.
                getSlidingMenu().removeIgnoredView(mMapFrame);
                mListFrame.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            case 1:
                mMapFrame.setVisibility(View.VISIBLE);
                // With the map visible, the sliding menu ignores touches on the map frame, and the
                // list shrinks to one row height.
                getSlidingMenu().addIgnoredView(mMapFrame);
                mListFrame.getLayoutParams().height = mMinListHeight;
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onOptionsSelected(OptionsChooserFragment fragment, boolean[] selectedOptions) {
        String tag = fragment.getTag();
        // Reads the option names the chooser was built with, since restaurantTypes may have been
        // rebuilt by a load while it was open.
        CharSequence[] options = fragment.getArguments().getCharSequenceArray("OptionsChooserFragment.OPTIONS");

        switch (tag) {
            case RESTAURANT_TYPES_TAG:

                boolean stuffWasSelected = false;
                // Looks only at indices from 1 upward; finding no specific type resets the flags
                // to "all" only.
                for (int i = 1; i < selectedOptions.length; i++) {
                    stuffWasSelected = selectedOptions[i];
                    if (stuffWasSelected) break;
                }
                if (!stuffWasSelected) {
                    selectedRestaurantTypes = new boolean[selectedRestaurantTypes.length];
                    selectedRestaurantTypes[0] = true;
                } else {
                    // Matches each chosen option to the current names by text: with options [all,
                    // Pizza, Tacos] and flags [false, true, false], Pizza becomes true and the
                    // rest false. An option that is no longer a type is skipped.
                    for (int i = 0; i < selectedOptions.length; i++) {
                        CharSequence option = options[i];
                        choicesLoop:
                        for (int j = 0; j < restaurantTypes.length; j++) {
                            if (option.equals(restaurantTypes[j])) {
                                selectedRestaurantTypes[j] = selectedOptions[i];
                                break choicesLoop;
                            }
                        }
                    }
                }
                updateSelectedFoodTypesLabel();
                break;

            case ORDER_TYPE_TAG:
                // Takes the chooser's array as is; the label shows the first flagged option, the
                // same one that picks the comparator.
                selectedSortingOptions = selectedOptions;
                for (int i = 0; i < selectedSortingOptions.length; i++) {
                    if (selectedSortingOptions[i]) {
                        restaurantFilterTypeButton.setText(options[i]);
                        break;
                    }
                }
                break;
        }
        // Every choice, whichever chooser sent it, restarts filtering with the current arrays and
        // then closes the chooser.
        if (filterTask != null && !filterTask.isCancelled()) {
            filterTask.cancel(true);
        }
        filterTask = new FilterRestaurantsTask();
        filterTask.execute(new boolean[][]{selectedRestaurantTypes, selectedSortingOptions});
        getSupportFragmentManager().popBackStack();
    }

    private void updateSelectedFoodTypesLabel() {
        // Joins the names of all flagged types with ", ", for example "Burgers, Pizza"; with no
        // flag set the label becomes empty.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < selectedRestaurantTypes.length; i++) {
            if (selectedRestaurantTypes[i]) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(restaurantTypes[i]);
            }
        }

        restaurantFoodTypesButton.setText(sb.toString());
    }

    @Override
    protected void stopAdavertisingBeacon() {

    }

    /**
     * Runs on a background thread and returns the sorted and filtered copy, or null once
     * cancelled; onPostExecute then ignores the result.
     */
    private class FilterRestaurantsTask extends AsyncTask<boolean[], Void, ArrayList<Counter>> {

        /**
         * Captured when the task is constructed, so a later rebuild of restaurantTypes does not
         * change the names this run uses.
         */
        private final String[] typeNames = RestaurantsActivity.this.restaurantTypes;

        @Override
        protected ArrayList<Counter> doInBackground(boolean[]... params) {
            boolean[] restaurantTypes = params[0];
            boolean[] orderings = params[1];

            // With no data loaded yet, the task returns an empty list, which shows the "no
            // restaurants" toast.
            if (mRestaurants == null || mRestaurants.isEmpty()) {
                return new ArrayList<>();
            }

            if (isCancelled()) {
                return null;
            }

            // Stays -1 when no ordering flag is set, which leads to the unsorted branch.
            int orderTag = -1;

            for (int i = 0; i < orderings.length; i++) {
                if (orderings[i]) {
                    orderTag = i;
                    break;
                }
            }

            Comparator<Counter> comparator;
            switch (orderTag) {
                case -1:
                default:
                    comparator = null;
                    break;
                case 0:
                    // Distance ordering needs both the fine and the coarse location permission;
                    // without them the list stays in server order.
                    if (ActivityCompat.checkSelfPermission(RestaurantsActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(RestaurantsActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        comparator = null;
                    } else {
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Uses the last fix known to the passive provider, which may be null;
                        // DistanceComparator then treats all vendors as equal.
                        comparator = new DistanceComparator(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                    }
                    break;
                case 1:
                    comparator = new RestaurantsActivity.RatingComparator();
                    break;
                case 2:
                    comparator = new RestaurantsActivity.VotesComparator();
                    break;
                case 3:
                    comparator = new RestaurantsActivity.NameComparator(true);
                    break;
                case 4:
                    comparator = new RestaurantsActivity.NameComparator(false);
                    break;
            }

            if (isCancelled()) {
                return null;
            }

            // Sorts a copy so mRestaurants keeps the server order that onNothingSelected restores.
            List<Counter> assignedRestaurants = new ArrayList<>(mRestaurants);

            if (comparator != null) {
                // Collections.sort is stable, so vendors the comparator sees as equal keep their
                // server order.
                Collections.sort(assignedRestaurants, comparator);
            }

            if (isCancelled()) {
                return null;
            }

            HashSet<String> requiredRestaurantTypes = new HashSet<>();

            // The local restaurantTypes here holds the selection flags and hides the field of the
            // same name. The type names come from the outer field as it was when this task was
            // created, so the flags array must have the same length and order as that array.
            // While "all" is set, no type filtering happens, even if specific types are also set.
            if (!restaurantTypes[0]) {
                for (int i = 1; i < restaurantTypes.length; i++) {
                    if (restaurantTypes[i])
                        requiredRestaurantTypes.add(typeNames[i]);
                }
            }

            // With "all" set or no specific type flagged, the sorted list is returned unfiltered.
            if (requiredRestaurantTypes.isEmpty()) {
                return new ArrayList<>(assignedRestaurants);
            }

            if (isCancelled()) {
                return null;
            }

            Set<Counter> toRemove = new HashSet<>();

            for (int i = 0; i < assignedRestaurants.size(); i++) {
                // Keeps a vendor that has at least one required type: with {Pizza} required,
                // {Pizza, Tacos} stays and {Burgers} goes.
                if (Collections.disjoint(requiredRestaurantTypes, assignedRestaurants.get(i).getFoodTypes())) {
                    toRemove.add(assignedRestaurants.get(i));
                }
            }

            // removeAll matches by equals on Counter, and the sorted order of the kept vendors is
            // unchanged.
            assignedRestaurants.removeAll(toRemove);

            return new ArrayList<>(assignedRestaurants);
        }

        @Override
        protected void onPostExecute(ArrayList<Counter> filtered) {
            super.onPostExecute(filtered);
            // The same filtered list goes to both fragments, so the list and the map always show
            // the same vendors.
            if (!isCancelled()) {
                mListFragment.setRestaurants(filtered);
                mMapFragment.setRestaurants(filtered);
                if (filtered.isEmpty()) {
                    // Uses the list fragment's activity as the context for the empty-result
                    // message.
                    Toast.makeText(mListFragment.getActivity(), R.string.message_no_restaurants_for_filter, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Orders vendors by distance from the user, nearest first; a vendor at latitude and longitude
     * 0,0 counts as having no position and sorts after the others.
     */
    private static final class DistanceComparator implements Comparator<Counter> {

        /**
         * One-element arrays act as reusable output buffers for Location.distanceBetween; each
         * task creates its own comparator, so one sort uses them at a time.
         */
        private final float[] lDistance;
        private final float[] rDistance;
        private final Location userLocation;

        private DistanceComparator(Location userLocation) {
            this.userLocation = userLocation;
            this.lDistance = new float[1];
            this.rDistance = new float[1];
        }

        @Override
        public int compare(Counter lFood, Counter rFood) {
            if (userLocation != null && lFood.getCampus_info() != null && rFood.getCampus_info() != null) {
                // Two vendors both at 0,0 are equal; one at 0,0 gets Float.MAX_VALUE, so a vendor
                // 500 m away sorts before it.
                if ((lFood.getCampus_info().getLatitude() == 0 && lFood.getCampus_info().getLongitude() == 0)
                        && (rFood.getCampus_info().getLatitude() == 0 && rFood.getCampus_info().getLongitude() == 0)) {
                    return 0;
                } else if (lFood.getCampus_info().getLatitude() == 0 && lFood.getCampus_info().getLongitude() == 0) {
                    lDistance[0] = Float.MAX_VALUE;
                } else {
                    Location.distanceBetween(
                            userLocation.getLatitude(),
                            userLocation.getLongitude(),
                            lFood.getCampus_info().getLatitude(),
                            lFood.getCampus_info().getLongitude(),
                            lDistance);
                }

                if (rFood.getCampus_info().getLatitude() == 0 && rFood.getCampus_info().getLongitude() == 0) {
                    rDistance[0] = Float.MAX_VALUE;
                } else {
                    Location.distanceBetween(
                            userLocation.getLatitude(),
                            userLocation.getLongitude(),
                            rFood.getCampus_info().getLatitude(),
                            rFood.getCampus_info().getLongitude(),
                            rDistance);
                }

                // Compares in meters, so a shorter distance gives a negative result and sorts
                // first.
                return Float.compare(lDistance[0], rDistance[0]);
            } else if (userLocation != null && (lFood.getCampus_info() == null) != (rFood.getCampus_info() == null)) {
                return lFood.getCampus_info() != null ? -1 : 1;
            } else {
                return 0;
            }
        }
    }

    private static class RatingComparator implements Comparator<Counter> {

        @Override
        public int compare(Counter lFood, Counter rFood) {
            if (lFood.getCampus_info() != null) {
                if (rFood.getCampus_info() != null) {
                    // Negated so the highest ranking sorts first. A vendor with campus info goes
                    // before one without.
                    return -Float.valueOf(lFood.getCampus_info().getRanking()).compareTo(rFood.getCampus_info().getRanking());
                } else {
                    return -1;
                }
            } else {
                return rFood.getCampus_info() != null ? 1 : 0;
            }
        }
    }

    /**
     * Orders by votes, highest first, with vendors lacking campus info after those that have it
     * and equal among themselves.
     */
    private static class VotesComparator implements Comparator<Counter> {

        @Override
        public int compare(Counter lFood, Counter rFood) {
            if (lFood.getCampus_info() != null) {
                if (rFood.getCampus_info() != null) {
                    // Negating the natural comparison turns ascending into descending, so 40 votes
                    // sorts before 12.
                    return -Integer.valueOf(lFood.getCampus_info().getVotes()).compareTo(rFood.getCampus_info().getVotes());
                } else {
                    return -1;
                }
            } else {
                return rFood.getCampus_info() != null ? 1 : 0;
            }
        }
    }

    /**
     * Orders by vendor name; index 3 uses ascending and index 4 descending.
     */
    private static class NameComparator implements Comparator<Counter> {

        private final boolean ascending;

        public NameComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Counter lFood, Counter rFood) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" when ascending;
            // the result is multiplied by -1 for descending.
            return lFood.getName().compareTo(rFood.getName()) * (ascending ? 1 : -1);
        }
    }
}
