/*
 * Loads the vendor counters for one venue, keeps only the ACTIVE ones and shows them in a list, or
 * skips the list when exactly one is active. Flow: onResume calls getExtras, which calls
 * getCounters; the REST callback hands the result to showDummyScreen, which fills mCounters and
 * calls showCounters. showCounters sorts counters into delivery and pickup by fast pass lane, sets
 * up the tabs and binds a CounterAdapter. mCounters, mSelectedVendorType, isRefresh and mPg are
 * shared across these steps and the tab click handlers. Tapping an open counter either opens
 * DummyGetItemsActivity or, in checkout mode, returns the counter as the activity result.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class CountersActivity extends BaseActivity {

    /**
     * Active counters from the last successful fetch; null until then. onResume treats null or
     * empty as "load again from the intent" and otherwise redraws from this cached list.
     */
    private ArrayList<Counter> mCounters;
    private ListView mList;
    private Venue mStadium;
    private SeatInfo mSeatInfo;
    /**
     * When true, picking a counter returns it to the caller with RESULT_OK instead of opening the
     * item screen.
     */
    private boolean mCheckout = false;
    /**
     * Progress dialog, created only for loads that are not swipe refreshes. It is dismissed on
     * failure, in showDummyScreen and in onPause.
     */
    private Dialog mPg;
    /**
     * Counter passed in the intent; it is swapped to the front of the filtered lists, and its row
     * shows the featured divider and label.
     */
    private Counter mCounter;
    /**
     * True while a swipe-to-refresh load is running; it suppresses the progress dialog, and both
     * callbacks reset it and stop the spinner.
     */
    private boolean isRefresh;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Either "DELIVERY" or "PICKUP"; picks which filtered list is shown when the vendor type
     * selector is enabled, and it survives reloads so the chosen tab persists.
     */
    private String mSelectedVendorType = "DELIVERY";

    /**
     * Only wires up views and the refresh listener; loading is left to onResume, which runs right
     * after.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.counter);
        actionBarSetupHelper.showBack();

        mList = (ListView) findViewById(R.id.counter_list);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,
                Color.CYAN);
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The flag is set before the reload so getCounters skips the progress
                        // dialog and the callbacks know to stop the spinner.
                        isRefresh = true;
                        getExtras();
                    }
                });
    }

    /**
     * Rebuilds the action bar on every resume, then either does a full load or reuses the cached
     * counters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initActionBar();
        if (mCounters == null || mCounters.size() == 0) {
            getExtras();
        } else {
            // Refetches only when a seat was in use, the saved seat differs, and the saved seat
            // was cleared or belongs to the same venue. Example: showing venue 5 with a seat saved
            // for venue 5 triggers a refetch; a seat saved for venue 7 keeps the current list.
            SeatInfo savedSeatInfo = AppUtil.getSavedSeatInfo(this);
            if (mSeatInfo != null && !mSeatInfo.equals(savedSeatInfo)
                    && (savedSeatInfo == null || savedSeatInfo.getVenueId() == mStadium.getId())) {
                mSeatInfo = savedSeatInfo;
                getCounters();
            }
            // Redraws from the cached list at once; if a refetch was started above, its success
            // replaces the adapter later.
            showCounters();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog so it is not left showing while the activity is out of the
        // foreground.
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }
    }

    /**
     * Reads the venue, the seat info, the checkout flag and the featured counter from the
     * launching intent, then starts a fetch.
     */
    private void getExtras() {
        mStadium = getIntent().getParcelableExtra("stadium");

        // Fall back to the saved seat info when it belongs to this venue
        mSeatInfo = getIntent().getParcelableExtra("seat_info");
        if (mSeatInfo == null) {
            SeatInfo tempSeatInfo = AppUtil.getSavedSeatInfo(this);
            if (tempSeatInfo != null && mStadium != null && tempSeatInfo.getVenueId() == mStadium.getId()) {
                mSeatInfo = tempSeatInfo;
            }
        }

        // The checkout flag defaults to false, so a plain launch opens the item screen on
        // selection.
        mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
        mCounter = getIntent().getParcelableExtra("counter");

        // With no venue in the intent, no request is made and the list stays as it was.
        if (mStadium != null) {
            getCounters();
        }
    }

    /**
     * Picks the seat-aware endpoint when a seat is selected, sending the level, section and row
     * ids as strings; otherwise it queries by venue alone. Both requests pass the API token from
     * the session settings and handle their results the same way.
     */
    private void getCounters() {

        if (!isRefresh) {
            //Show progress bar
            mPg = ProgressDialog.show(CountersActivity.this, getString(R.string.please_wait));
            // The list is hidden behind the dialog until the result arrives; every callback path
            // makes it visible again or leaves the screen.
            mList.setVisibility(View.INVISIBLE);
        }

        if (mSeatInfo != null && (mSeatInfo.isSeatSelected())) {
            RestClient.getVenueApi(CountersActivity.this).
                    getVendorsWithSeat(String.valueOf(mStadium.getId()),
                            String.valueOf(mSeatInfo.getLevel_id()),
                            String.valueOf(mSeatInfo.getSection_id()),
                            String.valueOf(mSeatInfo.getRow_id()),
                            AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getAPIToken()).
                    enqueue(new RestCallback<ArrayList<Counter>>() {
                        // Undoes the loading UI, then falls back to cached offline items for this
                        // venue and seat if there are any. Otherwise it shows an error dialog
                        // whose OK retries the request, with the progress dialog this time since
                        // isRefresh is now false, and whose cancel closes the screen.
                        @Override
                        public void failure(String errorMessage, boolean status) {
                            if (mPg != null && mPg.isShowing()) {
                                mPg.dismiss();
                            }
                            mList.setVisibility(View.VISIBLE);
                            if (isRefresh) {
                                isRefresh = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                                Log.d("APPETIZE_SDK_LOG", "Get vendors failed");
                            }

                            if (AppetizeSession.getInstance(CountersActivity.this).isOfflineItemsAvailable(mStadium.getId(), -1L, mSeatInfo.getSeatId())) {
                                AppetizeSession.getInstance(CountersActivity.this).launchMainActivityOffline(CountersActivity.this);
                                finish();
                            } else {
                                AppUtil.showErrorDialog(errorMessage, CountersActivity.this, new AppUtil.DialogListener() {
                                    @Override
                                    public void onOkClick() {
                                        getCounters();
                                    }

                                    @Override
                                    public void onCancelClick() {
                                        finish();
                                    }
                                });
                            }
                        }

                        // A non-empty result goes to showDummyScreen; a null or empty list shows a
                        // "closed" toast and finishes.
                        @Override
                        public void success(final ArrayList<Counter> resultList, Response<ArrayList<Counter>> response) {
                            if (isRefresh) {
                                isRefresh = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                            if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                                if (resultList != null && resultList.size() > 0)
                                    Log.d("APPETIZE_SDK_LOG", "Parsed " + resultList.size() + " Vendors");
                                else
                                    Log.d("APPETIZE_SDK_LOG", "No Vendors Parsed");
                            }

                            if (resultList != null && resultList.size() > 0) {
                                showDummyScreen(resultList);
                            } else {
                                Toast.makeText(CountersActivity.this, "Vendors are currently closed!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
        } else {
            RestClient.getVenueApi(CountersActivity.this).
                    getVendorsWithoutSeat(String.valueOf(mStadium.getId()),
                            AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getAPIToken()).
                    enqueue(new RestCallback<ArrayList<Counter>>() {
                        // Same handling as the seat-aware failure path, but the offline check uses
                        // only the venue id.
                        @Override
                        public void failure(String errorMessage, boolean status) {
                            if (mPg != null && mPg.isShowing()) {
                                mPg.dismiss();
                            }
                            if (isRefresh) {
                                isRefresh = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mList.setVisibility(View.VISIBLE);
                            if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                                Log.d("APPETIZE_SDK_LOG", "Get vendors failed");
                            }

                            if (AppetizeSession.getInstance(CountersActivity.this).isOfflineItemsAvailable(mStadium.getId())) {
                                AppetizeSession.getInstance(CountersActivity.this).launchMainActivityOffline(CountersActivity.this);
                                finish();
                            } else {
                                AppUtil.showErrorDialog(errorMessage, CountersActivity.this, new AppUtil.DialogListener() {
                                    @Override
                                    public void onOkClick() {
                                        getCounters();
                                    }

                                    @Override
                                    public void onCancelClick() {
                                        finish();
                                    }
                                });
                            }
                        }

                        // Same as the seat-aware success path: a non-empty result goes to
                        // showDummyScreen, otherwise a toast and finish.
                        @Override
                        public void success(final ArrayList<Counter> resultList, Response<ArrayList<Counter>> response) {
                            if (isRefresh) {
                                isRefresh = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                                if (resultList != null && resultList.size() > 0)
                                    Log.d("APPETIZE_SDK_LOG", "Parsed " + resultList.size() + " Vendors");
                                else
                                    Log.d("APPETIZE_SDK_LOG", "No Vendors Parsed");
                            }

                            if (resultList != null && resultList.size() > 0) {
                                showDummyScreen(resultList);
                            } else {
                                Toast.makeText(CountersActivity.this, "Vendors are currently closed!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
        }
        // The listener is set again on every fetch. It reads the item from whatever adapter is
        // current, so positions refer to the filtered delivery or pickup list on screen, not to
        // mCounters.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int activeItemPosition, long id) {
                final Counter counter = ((CounterAdapter) mList.getAdapter()).getItem(activeItemPosition);
                Log.d("CounterActivity", "Selected Counter:\n " + counter.toString());

                if (!mCheckout) {

                    // A status of 0 is treated as closed and only shows a toast naming the
                    // counter; any other value is selectable.
                    if (counter.getStatus() != 0) {
                        Intent intentGetItems = new Intent(CountersActivity.this, DummyGetItemsActivity.class);
                        intentGetItems.putExtra("counter", counter);
                        intentGetItems.putExtra("stadium", mStadium);
                        intentGetItems.putExtra("seat_info", mSeatInfo);
                        // "selected" is false here because the user chose from the list; the
                        // automatic single-counter path in showDummyScreen sends true.
                        intentGetItems.putExtra("selected", false);
                        startActivity(intentGetItems);
                        // With at most one active counter, this screen is closed after launching,
                        // so back navigation skips it.
                        if (mCounters.size() <= 1)
                            finish();
                        // Passing 0 for both animations switches off the transition between the
                        // two screens.
                        overridePendingTransition(0, 0);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.closed, counter.getName()), Toast.LENGTH_LONG).show();
                    }
                } else {

                    // In checkout mode the picked counter and current seat info go back to the
                    // caller, and the screen closes.
                    if (counter.getStatus() != 0) {
                        Intent intent = new Intent();
                        intent.putExtra("counter", counter);
                        intent.putExtra("seat_info", mSeatInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.closed, counter.getName()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    /**
     * Keeps only counters whose status description is exactly "ACTIVE", then decides whether to
     * show the list. Example: 3 fetched with 1 ACTIVE means that one is forwarded directly. With 0
     * ACTIVE, mCounters is empty and showCounters runs; when the selector is on, that finishes
     * with a toast, and when it is off, an empty list is shown.
     */
    private void showDummyScreen(ArrayList<Counter> resultList) {
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }
        boolean isForward = false;
        Counter counter = null;

        if (!resultList.isEmpty()) {

            // A new list replaces the old one on each fetch, so the cached check in onResume
            // always sees the latest filtered set.
            mCounters = new ArrayList<Counter>();
            for (int i = 0; i < resultList.size(); ++i) {
                if ("ACTIVE".equals(resultList.get(i).getStatus_description())) {
                    mCounters.add(resultList.get(i));
                }
            }

            // Exactly one active counter skips the list entirely; the isForward flag also becomes
            // the "selected" extra.
            if (mCounters.size() == 1) {
                isForward = true;
                counter = mCounters.get(0);
            } else {
                isForward = false;
            }

            if (isForward == false) {
                mList.setVisibility(View.VISIBLE);
                showCounters();
            } else {

                if (!mCheckout) {
                    Intent intentGetItems = new Intent(CountersActivity.this, DummyGetItemsActivity.class);
                    intentGetItems.putExtra("counter", counter);
                    intentGetItems.putExtra("stadium", mStadium);
                    intentGetItems.putExtra("seat_info", mSeatInfo);
                    intentGetItems.putExtra("selected", isForward);
                    startActivity(intentGetItems);
                    // mCounters has size 1 on this branch, so the screen always finishes after
                    // launching the item screen.
                    if (mCounters.size() <= 1)
                        finish();
                    overridePendingTransition(0, 0);
                } else {
                    final Intent result = new Intent();
                    result.putExtra("counter", counter);
                    result.putExtra("seat_info", mSeatInfo);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        } else {
            finish();
            Toast.makeText(getApplicationContext(), getString(R.string.mobile_ordering_close), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing but hide the tab bar unless the session settings enable the vendor type
     * selector. When only one vendor type exists, only that tab is shown, the selection is forced
     * to it and its separator is hidden. When both exist, both separators are shown and the stored
     * mSelectedVendorType is re-applied. Example: 3 delivery and 0 pickup counters leave only the
     * first tab, with the type set to DELIVERY.
     */
    private void showDeliveryPickupTabs(final boolean isPickupVendor, final boolean isDeliveryVendor) {
        if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getShowVendorTypeSelector()) {
            findViewById(R.id.actionbar_tabs_layout).setVisibility(View.VISIBLE);
            if (isDeliveryVendor == true) {
                findViewById(R.id.btn_first_layout).setVisibility(View.VISIBLE);
                if (isPickupVendor == false) {
                    mSelectedVendorType = "DELIVERY";
                    ((Button) findViewById(R.id.btn_first)).setSelected(true);
                    ((Button) findViewById(R.id.btn_second)).setSelected(false);

                    findViewById(R.id.sep01).setSelected(true);
                    findViewById(R.id.sep02).setSelected(false);

                    findViewById(R.id.sep01).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.btn_first_layout).setVisibility(View.GONE);
            }
            if (isPickupVendor == true) {
                findViewById(R.id.btn_second_layout).setVisibility(View.VISIBLE);
                if (isDeliveryVendor == false) {
                    mSelectedVendorType = "PICKUP";
                    ((Button) findViewById(R.id.btn_first)).setSelected(false);
                    ((Button) findViewById(R.id.btn_second)).setSelected(true);

                    findViewById(R.id.sep01).setSelected(false);
                    findViewById(R.id.sep02).setSelected(true);

                    findViewById(R.id.sep02).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.btn_second_layout).setVisibility(View.GONE);
            }

            // Both separators are made visible again here because a single-type pass on an earlier
            // load may have set one to GONE.
            if (isPickupVendor == true && isDeliveryVendor == true) {
                findViewById(R.id.sep01).setVisibility(View.VISIBLE);
                findViewById(R.id.sep02).setVisibility(View.VISIBLE);

                if (mSelectedVendorType == null) {
                    mSelectedVendorType = "DELIVERY";
                }
                if (mSelectedVendorType.equalsIgnoreCase("DELIVERY")) {
                    ((Button) findViewById(R.id.btn_first)).setSelected(true);
                    ((Button) findViewById(R.id.btn_second)).setSelected(false);

                    findViewById(R.id.sep01).setSelected(true);
                    findViewById(R.id.sep02).setSelected(false);

                } else {
                    ((Button) findViewById(R.id.btn_first)).setSelected(false);
                    ((Button) findViewById(R.id.btn_second)).setSelected(true);

                    findViewById(R.id.sep01).setSelected(false);
                    findViewById(R.id.sep02).setSelected(true);
                }
            }
        } else {
            findViewById(R.id.actionbar_tabs_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Counts delivery and pickup counters to drive the tabs, then binds the adapter. When the
     * selector is on, the list is limited to the selected type. Because showDeliveryPickupTabs
     * forces the selection to a type that exists, the adapter is null only when mCounters is
     * empty.
     */
    private void showCounters() {
        if (mCounters != null) {
            boolean isDelivery = false, isPickup = false;
            int pickup = 0, delivery = 0;

            // Fast pass lane 0 or 2 means in-seat delivery, anything else is pickup
            for (int i = 0; i < mCounters.size(); ++i) {
                // Every counter lands in exactly one bucket, so delivery + pickup equals
                // mCounters.size().
                if (mCounters.get(i).getFast_pass_lane() == 0 || mCounters.get(i).getFast_pass_lane() == 2) {
                    ++delivery;
                } else {
                    ++pickup;
                }
            }

            if (pickup > 0) {
                isPickup = true;
            } else {
                isPickup = false;
            }
            if (delivery > 0) {
                isDelivery = true;
            } else {
                isDelivery = false;
            }

            showDeliveryPickupTabs(isPickup, isDelivery);
            showActionBarLogo();

            CounterAdapter adapter = null;
            // With the selector on, vendorByDelivery or vendorByPickup builds a new filtered copy
            // on each call; with it off, the whole active list is shown.
            if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getShowVendorTypeSelector()) {
                if (mSelectedVendorType == null) {
                    mSelectedVendorType = "DELIVERY";
                }

                if (vendorByDelivery() != null && vendorByDelivery().size() > 0 &&
                        mSelectedVendorType.equalsIgnoreCase("DELIVERY")) {
                    adapter = new CounterAdapter(this, vendorByDelivery());
                } else if (vendorByPickup() != null && vendorByPickup().size() > 0 &&
                        mSelectedVendorType.equalsIgnoreCase("PICKUP")) {
                    adapter = new CounterAdapter(this, vendorByPickup());
                }
            } else {
                adapter = new CounterAdapter(this, mCounters);
            }

            // No adapter means no counters to show for the selected type, so the screen closes
            // with the "ordering closed" message.
            if (adapter != null) {
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.mobile_ordering_close), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Counter Vendor fetched based on Delivery Vendors
     *
     * @return listCounter
     */
    private List<Counter> vendorByDelivery() {
        // Keeps counters on fast pass lane 0 or 2. If the featured counter is among them, it is
        // swapped with the first entry instead of shifted, so the order changes: [A, B, C] with C
        // featured becomes [C, B, A]. A position of 0 or -1 leaves the list as is.
        List<Counter> listCounter = new ArrayList<>();
        for (int i = 0; i < mCounters.size(); ++i) {
            if (mCounters.get(i).getFast_pass_lane() == 0 || mCounters.get(i).getFast_pass_lane() == 2) {
                listCounter.add(mCounters.get(i));
            }
        }
        if (mCounter != null) {
            int pos = -1;
            for (int i = 0; i < listCounter.size(); ++i) {
                if (listCounter.get(i).getId() == mCounter.getId()) {
                    pos = i;
                    break;
                }
            }
            if (pos > 0) {
                Collections.swap(listCounter, 0, pos);
            }
            return listCounter;
        } else {
            return listCounter;
        }
    }

    /**
     * Counter Vendor fetched based on Pickup Vendors
     *
     * @return listCounter
     */
    private List<Counter> vendorByPickup() {
        // The exact complement of vendorByDelivery, with the same swap-to-front rule for the
        // featured counter. An empty result is possible and returned as an empty list.
        List<Counter> listCounter = new ArrayList<>();
        for (int i = 0; i < mCounters.size(); ++i) {
            if (mCounters.get(i).getFast_pass_lane() != 0 && mCounters.get(i).getFast_pass_lane() != 2) {
                listCounter.add(mCounters.get(i));
            }
        }
        if (mCounter != null) {
            int pos = -1;
            for (int i = 0; i < listCounter.size(); ++i) {
                if (listCounter.get(i).getId() == mCounter.getId()) {
                    pos = i;
                    break;
                }
            }
            if (pos > 0) {
                Collections.swap(listCounter, 0, pos);
            }
            return listCounter;
        } else {
            return listCounter;
        }
    }

    /**
     * Runs on every onResume, before any data is shown. It applies the colours, sets the tab
     * labels, defaults to the first tab and installs the tab click handlers.
     * showDeliveryPickupTabs later overrides this default selection once the counters are known.
     */
    private void initActionBar() {
        getSlidingMenu().setMode(1);
        getSlidingMenu().setTouchModeAbove(2);

        setViewColorsFromColorConfigurator();

        findViewById(R.id.btn_first).setSelected(true);
        findViewById(R.id.sep01).setSelected(true);

        ((Button) findViewById(R.id.btn_first)).setText("Delivery");

        ((Button) findViewById(R.id.btn_second)).setText("Pickup");


        // Stores DELIVERY so later redraws keep this tab, then swaps in a fresh adapter over the
        // delivery-only list.
        findViewById(R.id.btn_first_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectedVendorType = "DELIVERY";
                ((Button) findViewById(R.id.btn_first)).setSelected(true);
                ((Button) findViewById(R.id.btn_second)).setSelected(false);

                findViewById(R.id.sep01).setSelected(true);
                findViewById(R.id.sep02).setSelected(false);

                List<Counter> listCounter = vendorByDelivery();
                CounterAdapter adapter = new CounterAdapter(CountersActivity.this, listCounter);
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        // Same as the delivery tab but for pickup counters. The item click listener reads from the
        // new adapter, so positions stay consistent.
        findViewById(R.id.btn_second_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedVendorType = "PICKUP";
                ((Button) findViewById(R.id.btn_first)).setSelected(false);
                ((Button) findViewById(R.id.btn_second)).setSelected(true);

                findViewById(R.id.sep01).setSelected(false);
                findViewById(R.id.sep02).setSelected(true);

                List<Counter> listCounter = vendorByPickup();
                CounterAdapter adapter = new CounterAdapter(CountersActivity.this, listCounter);
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * The logo shows only when the vendor type selector is off; otherwise the tab bar takes its
     * place. It uses the built-in dark or light logo when configured, a remote image when a
     * non-empty URL is set, and otherwise a transparent button with "Eat/Shop" text.
     */
    private void showActionBarLogo() {
        final View logo = findViewById(R.id.blacklogo);
        if (AppetizeSession.getInstance(CountersActivity.this).getAppetizeSettings().getShowVendorTypeSelector() == false) {
            logo.setVisibility(View.VISIBLE);
            final String logoUrl = AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getNavigationBarLogoImage();

            if (AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getShouldUseAppetizeNavigationBarLogo()) {
                if (AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getShouldNavigationBarLogoImageBeDark()) {
                    logo.setBackgroundResource(R.drawable.appetize_logo_black_small);
                } else {
                    logo.setBackgroundResource(R.drawable.appetize_logo_white_small);
                }
            } else if (AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getShouldUseAppetizeNavigationBarLogo() == false && (logoUrl != null && logoUrl.length() > 0)) {
                // The width and height are switched to wrap_content so the loaded image or text
                // sets the logo's size.
                ViewGroup.LayoutParams lp = (logo).getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                logo.setLayoutParams(lp);
                MImageLoader.loadImage(CountersActivity.this, logoUrl, 0, new MImageLoader.ViewBackgroundTarget(logo));
            } else {
                ViewGroup.LayoutParams lp = (logo).getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                logo.setLayoutParams(lp);
                logo.setBackgroundResource(android.R.color.transparent);
                ((Button)logo).setText("Eat/Shop");
                ((Button)logo).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getActionBarTextColor());
            }
        } else {
            logo.setVisibility(View.GONE);
        }

    }

    /**
     * Applies one selected/normal colour pair from the segmented control settings to both tab
     * buttons and both separators.
     */
    private void setViewColorsFromColorConfigurator() {
        Button btnFirst = ((Button) findViewById(R.id.btn_first));
        Button btnSecond = ((Button) findViewById(R.id.btn_second));

        int selected = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
        int normal = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();
        AppUtil.setBtnTextColorDrawable(btnFirst, selected, normal);
        AppUtil.setBtnTextColorDrawable(btnSecond, selected, normal);

        selected = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
        normal = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();
        View vw1 = findViewById(R.id.sep01);
        AppUtil.setBtnDrawableForView(vw1, selected, normal);
        vw1 = findViewById(R.id.sep02);
        AppUtil.setBtnDrawableForView(vw1, selected, normal);
    }

    /**
     * Passes 0 as the layout resource because getView inflates row_counter itself and never uses
     * ArrayAdapter's default text view.
     */
    private class CounterAdapter extends ArrayAdapter<Counter> {
        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public CounterAdapter(Context context, List<Counter> counters) {
            super(context, 0, counters);
        }

        /**
         * Recycled rows reuse the ViewHolder stored in the view's tag. Colours and content are set
         * again on every bind, since a recycled row may carry a previous counter's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_counter, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int vendor_name_textcolor = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getVendor().getVendorCellVendorNameTextColor();
            holder.counter_name.setTextColor(vendor_name_textcolor);

            int delivery_type_textcolor = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getVendor().getVendorCellVendorSubtitleTextColor();
            holder.delivery_type.setTextColor(delivery_type_textcolor);

            int wait_time_textcolor = AppetizeSession.getInstance(CountersActivity.this).getColorConfigurator().getVendor().getVendorCellVendorSubtitleTextColor();
            holder.wait_time.setTextColor(wait_time_textcolor);

            final Counter counter = getItem(position);
            if (counter != null) {
                holder.counter_name.setText(counter.getName());

                // The featured markers are changed only when a featured counter exists; otherwise
                // the row keeps the visibility set in its layout.
                if (mCounter != null) {
                    if (counter.getId() == mCounter.getId()) {
                        holder.featured_vendor_divider.setVisibility(View.VISIBLE);
                        holder.items_available_at_counter.setVisibility(View.VISIBLE);
                    } else {
                        holder.featured_vendor_divider.setVisibility(View.GONE);
                        holder.items_available_at_counter.setVisibility(View.GONE);
                    }
                }

                String venueImageUrl;
                // An empty or null counter image URL falls back to the venue's image, with
                // event_stub as the placeholder.
                if (!TextUtils.isEmpty(counter.getImage_url())) {
                    venueImageUrl = counter.getImage_url();
                } else {
                    venueImageUrl = mStadium.getImageUrl();
                }

                MImageLoader.displayImage(CountersActivity.this, venueImageUrl, holder.counter_image, R.drawable.event_stub);

                //determine if delivery or pickup
                if (counter.getFast_pass_lane() == 0 || counter.getFast_pass_lane() == 2) {
                    holder.delivery_type.setText(getString(R.string.in_seat_delivery));
                } else {
                    holder.delivery_type.setText(getString(R.string.pickup));
                }
                String waitTime = counter.getWaitTime(CountersActivity.this);
                // INVISIBLE rather than GONE keeps the row height the same whether or not a wait
                // time exists.
                if (waitTime != null && waitTime.length() > 0) {
                    holder.wait_time.setVisibility(View.VISIBLE);
                    holder.wait_time.setText("Wait time: " + waitTime);
                } else {
                    holder.wait_time.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Caches the row's child views once per inflated row so later binds skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            public final TextView counter_name;
            public final TextView delivery_type;
            public final TextView wait_time;
            public final ImageView counter_image;
            public final RelativeLayout overlay_image;
            public final TextView items_available_at_counter;
            public final View featured_vendor_divider;

            public ViewHolder(View view) {
                counter_name = (TextView) view.findViewById(R.id.name);
                counter_image = (ImageView) view.findViewById(R.id.img_counter);
                delivery_type = (TextView) view.findViewById(R.id.delivery_type);
                overlay_image = (RelativeLayout) view.findViewById(R.id.overlay_image);
                wait_time = (TextView) view.findViewById(R.id.wait_time);
                items_available_at_counter = (TextView) view.findViewById(R.id.item_available_label);
                featured_vendor_divider = (View) view.findViewById(R.id.featured_vendor_divider);
            }

        }
    }
}
