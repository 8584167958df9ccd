/*
 * Lets the user choose pickup or campus delivery for an order and, for delivery, a dorm and room
 * number, then hands the choice back to the calling screen as a result intent. onCreate reads the
 * venue, counter and cart extras, sets the initial radio state, starts the location lookup and
 * binds TravelTimeService. onStart loads the venue's active dorms into the spinner while it is
 * still empty, and the saved dorm and room are then restored from the cart or from the activity's
 * preferences. Every input listener calls validateData, which gates the save button, and the
 * travel time label is filled once both the location and the service binder have arrived, in
 * either order.
 */
package com.valtetro.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Dorm;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.util.RegexpPatternInputFilter;
import com.valtetro.android.util.RouteTravelTimeCalculator;
import com.valtetro.android.util.TravelTimeService;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Implements ServiceConnection so that the activity itself receives the TravelTimeService binder
 * in onServiceConnected.
 */
public class CampusDeliveryOptionActivity extends BaseActivity implements ServiceConnection {

    /**
     * Result extra holding the string "PICKUP" or "DELIVERY".
     */
    public static final String EXTRA_DELIVERY_TYPE = "CampusDeliveryOptionActivity.EXTRA_DELIVERY_TYPE";
    /**
     * Result extra holding a Bundle with dorm id, dorm name and room for delivery, or a null
     * Bundle for pickup.
     */
    public static final String EXTRA_DELIVERY_ADDRESS = "CampusDeliveryOptionActivity.EXTRA_DELIVERY_ADDRESS";

    private RadioGroup mDeliveryOptionsGroup;
    private View mDeliveryAddressFrame;
    private Spinner mDormSpinner;
    private EditText mRoomEditText;
    private View mSaveButton;
    private ProgressBar mProgressBar;
    private MyLocation myLocation;
    /**
     * Stays null until MyLocation reports a fix, and tryUpdateTimeTravelInfo does nothing until
     * then.
     */
    private Location userLocation;
    private CartInfo cartInfo;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is non-null only
     * while bound and connected.
     */
    private RouteTravelTimeCalculator timeTravelCalculator;
    /**
     * Holds the return value of bindService, which tells onDestroy whether an unbind is owed.
     */
    private boolean serviceBound;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_delivery_option);
        mDeliveryOptionsGroup = (RadioGroup) findViewById(R.id.order_option_choose);
        mDeliveryAddressFrame = findViewById(R.id.delivery_address_data_frame);
        mDormSpinner = (Spinner) findViewById(R.id.delivery_address_dorm);
        mRoomEditText = (EditText) findViewById(R.id.delivery_address_room_number);
        mSaveButton = findViewById(R.id.btn_save);

        mDeliveryOptionsGroup.setOnCheckedChangeListener(mOnDeliveryOptionChangeListener);
        mRoomEditText.setFilters(new InputFilter[]{new DigitsKeyListener()});
        mRoomEditText.addTextChangedListener(mRoomEditTextWatcher);
        // The room field accepts only input that matches the dorm room pattern from the string
        // resources.
        mRoomEditText.setFilters(new InputFilter[]{new RegexpPatternInputFilter(getString(R.string.regular_expression_dorm_room_number))});
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The adapter starts with no dorms, and loadDorms fills it later. The gray text color is
        // applied only to the collapsed spinner view.
        DormsAdapter adapter = new DormsAdapter(getResources().getColor(R.color.darker_gray));
        mDormSpinner.setAdapter(adapter);
        mDormSpinner.setOnItemSelectedListener(mDormSelectedListener);
        mSaveButton.setOnClickListener(mSaveListener);

        // Both the "stadium" and "counter" extras must be present, because the counter is
        // dereferenced straight away and the venue is used as the image fallback.
        Venue venue = (Venue) getIntent().getParcelableExtra("stadium");
        Counter counter = (Counter) getIntent().getParcelableExtra("counter");
        ((TextView) findViewById(R.id.restaurant_name)).setText(counter.getName());
        // TextUtils.isEmpty is true for both null and "", so in either case the counter falls back
        // to the venue image.
        String imageUrl = TextUtils.isEmpty(counter.getImage_url()) ? venue.getImageUrl() : counter.getImage_url();
        MImageLoader.ColorTintTransformation transformation = new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg));

        MImageLoader.displayImage(this, imageUrl, (ImageView) findViewById(R.id.restaurant_image), R.drawable.event_stub, null, transformation);

        cartInfo = (CartInfo) getIntent().getParcelableExtra("cart_info");
        // Only an explicit "PICKUP" in the cart selects pickup. A null or any other value defaults
        // to delivery.
        if (cartInfo.getCampusSelectedOrderType() != null && "PICKUP".equals(cartInfo.getCampusSelectedOrderType())) {
            mDeliveryOptionsGroup.check(R.id.order_option_pickup);
        } else {
            mDeliveryOptionsGroup.check(R.id.order_option_delivery);
            // In onCreate the adapter is still empty, so this call matches no dorm. The restore
            // that actually shows up runs again after loadDorms succeeds.
            updateDeliveryAddressFields();
        }

        validateData();

        GeneralStyle general = AppetizeSession.getInstance(this).getColorConfigurator().getGeneral();
        // For each view state the first matching state set wins, so the empty set must come last
        // as the fallback. Selected and pressed get the enabled button color, and every other
        // state gets the action bar color.
        ColorStateList colorStateList = new ColorStateList(new int[][] {
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        }, new int[]{
                general.getDefaultButtonEnabledColor(),
                general.getDefaultButtonEnabledColor(),
                general.getActionBarColor()
        });
        ViewCompat.setBackgroundTintList(mDormSpinner, colorStateList);
        ViewCompat.setBackgroundTintList(mRoomEditText, colorStateList);

        initActionBar();
        // Stores the fix and then attempts the travel time lookup, which only proceeds if the
        // service binder is already there.
        myLocation = new MyLocation(this, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                CampusDeliveryOptionActivity.this.userLocation = location;
                tryUpdateTimeTravelInfo();
            }

            @Override
            public void onServiceConnectionFinished(boolean connected) {
                //nothing to do here
            }
        });
        myLocation.initLocationServices();
        // BIND_AUTO_CREATE creates the service if it is not running. A false return leaves
        // serviceBound false, so onDestroy skips the unbind.
        serviceBound = bindService(new Intent(this, TravelTimeService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever the bind succeeded, even if the service has not connected yet.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
        timeTravelCalculator = null;
    }

    private final RadioGroup.OnCheckedChangeListener mOnDeliveryOptionChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The address frame is shown only for delivery. Validation runs again because pickup
            // makes the form valid whatever the dorm and room fields hold.
            if (checkedId == R.id.order_option_delivery) {
                mDeliveryAddressFrame.setVisibility(View.VISIBLE);
            } else {
                mDeliveryAddressFrame.setVisibility(View.GONE);
            }
            validateData();
        }
    };

    private final TextWatcher mRoomEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //nothing to do here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //nothing to do here
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateData();
        }
    };

    private final AdapterView.OnItemSelectedListener mDormSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            validateData();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Fires when the selection disappears, for example when the adapter empties, so the
            // save button is disabled again.
            validateData();
        }
    };

    private final View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any checked id other than pickup, including none at all, is treated as delivery.
            boolean isPickup = mDeliveryOptionsGroup.getCheckedRadioButtonId() == R.id.order_option_pickup;

            Intent result = new Intent();
            result.putExtra(EXTRA_DELIVERY_TYPE, isPickup ? "PICKUP" : "DELIVERY");
            if (isPickup) {
                // The cast selects the putExtra(String, Bundle) overload, so the caller finds the
                // key present with a null value.
                result.putExtra(EXTRA_DELIVERY_ADDRESS, (Bundle) null);
            } else {
                Bundle bundle = new Bundle();
                // Save is enabled only when validateData saw a selected position, so a dorm is
                // expected here.
                Dorm dorm = (Dorm) mDormSpinner.getSelectedItem();
                String dormRoomNumber = mRoomEditText.getText().toString();
                bundle.putLong("CartInfo.CampusDeliveryAddress.DORM_ID", dorm.getId());
                bundle.putString("CartInfo.CampusDeliveryAddress.DORM_NAME", dorm.getName());
                bundle.putString("CartInfo.CampusDeliveryAddress.DORM_ROOM", dormRoomNumber);
                result.putExtra(EXTRA_DELIVERY_ADDRESS, bundle);
                // getPreferences is scoped to this activity, and updateDeliveryAddressFields reads
                // the same keys back. Only the dorm id and room are persisted, not the dorm name.
                SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                preferences.edit().putLong("CartInfo.CampusDeliveryAddress.DORM_ID", dorm.getId()).putString("CartInfo.CampusDeliveryAddress.DORM_ROOM", dormRoomNumber).apply();
            }

            setResult(RESULT_OK, result);
            finish();
        }
    };

    /**
     * Takes the address from the cart bundle, or else from preferences, and applies it only if
     * that dorm id is among the loaded dorms. The room is set only together with a matched dorm,
     * so a stale dorm id leaves both fields untouched.
     */
    private void updateDeliveryAddressFields() {
        Bundle deliveryAddressData = cartInfo.getCampusSelectedDeliveryAddressData();

        //If the bundle from the cart info doesn't exist yet try restoring the data from preferences
        if (deliveryAddressData == null) {
            deliveryAddressData = new Bundle();
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences.contains("CartInfo.CampusDeliveryAddress.DORM_ID")) {
                // The -1 default is never used because of the contains check, but the room can
                // still come back null.
                deliveryAddressData.putLong("CartInfo.CampusDeliveryAddress.DORM_ID", preferences.getLong("CartInfo.CampusDeliveryAddress.DORM_ID", -1));
                deliveryAddressData.putString("CartInfo.CampusDeliveryAddress.DORM_ROOM", preferences.getString("CartInfo.CampusDeliveryAddress.DORM_ROOM", null));
            }
        }

        // An empty bundle means neither the cart nor the preferences held an address. For example,
        // with preferences holding id 42 and room "310", the loop finds id 42 at index 3, selects
        // it and fills in "310".
        if (!deliveryAddressData.isEmpty()) {
            long dormId = deliveryAddressData.getLong("CartInfo.CampusDeliveryAddress.DORM_ID");

            SpinnerAdapter spinnerAdapter = mDormSpinner.getAdapter();
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                if (((Dorm) spinnerAdapter.getItem(i)).getId() == dormId) {
                    mDormSpinner.setSelection(i);
                    mRoomEditText.setText(deliveryAddressData.getString("CartInfo.CampusDeliveryAddress.DORM_ROOM"));
                    break;
                }
            }
        }
    }

    /**
     * The dorm and room inputs are disabled while the request is running. Only the success path
     * turns them back on.
     */
    private void loadDorms(long venueId) {
        mProgressBar.setVisibility(View.VISIBLE);
        mRoomEditText.setEnabled(false);
        mDormSpinner.setEnabled(false);

        RestClient.getVenueApi(this).getDormitoriesForCampus(String.valueOf(venueId), AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<ArrayList<Dorm>>() {
            @Override
            public void success(ArrayList<Dorm> dorms, Response<ArrayList<Dorm>> response) {
                // Responses that arrive after onStop are dropped. The adapter then stays empty, so
                // the next onStart fetches the dorms again.
                if (!stopped) {
                    mProgressBar.setVisibility(View.GONE);
                    DormsAdapter adapter = (DormsAdapter) mDormSpinner.getAdapter();
                    // The list is replaced rather than appended to, and dorms with an isActive of
                    // 0 are dropped. For example, five returned dorms with two inactive leave
                    // three entries.
                    adapter.dorms = new ArrayList<>(dorms.size());
                    for (Dorm d : dorms) {
                        if (d.getIsActive() != 0) {
                            adapter.dorms.add(d);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Runs only now because the saved dorm id can be matched only against loaded
                    // entries.
                    updateDeliveryAddressFields();
                    mRoomEditText.setEnabled(true);
                    mDormSpinner.setEnabled(true);
                }
            }

            @Override
            public void failure(String message, boolean networkError) {
                // On failure the inputs stay disabled and the spinner stays empty, so a later
                // onStart retries the load.
                if (!stopped) {
                    mProgressBar.setVisibility(View.GONE);
                    AppUtil.showErrorDialog(message, CampusDeliveryOptionActivity.this);
                }
            }
        });
    }

    /**
     * The form is valid for pickup, or when a dorm position exists and the room is non-empty.
     * Because && binds tighter than ||, the dorm and room checks only matter for delivery. With no
     * dorms the spinner reports position -1.
     */
    private void validateData() {
        boolean validated = mDeliveryOptionsGroup.getCheckedRadioButtonId() == R.id.order_option_pickup ||
                mDormSpinner.getSelectedItemPosition() > -1 &&
                        !TextUtils.isEmpty(mRoomEditText.getText());

        mSaveButton.setEnabled(validated);
    }

    /**
     * Item ids are list positions, not dorm ids. The dorm list is replaced wholesale by loadDorms.
     */
    private class DormsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        private final int textColor;

        private List<Dorm> dorms = new ArrayList<>();

        private DormsAdapter(int textColor) {
            super();
            this.inflater = getLayoutInflater();
            this.textColor = textColor;
        }

        @Override
        public int getCount() {
            return dorms.size();
        }

        @Override
        public Object getItem(int position) {
            return dorms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep the text color applied when they were first inflated, so only
            // the text is reset here.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) this.inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                view.setTextColor(textColor);
            }
            view.setText(dorms.get(position).getName());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) this.inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            view.setText(dorms.get(position).getName());
            return view;
        }
    }

    /**
     * Starts as true, and onStart clears it. loadDorms callbacks check it before touching views.
     */
    private boolean stopped = true;

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;

        // Fetching only while the adapter is empty avoids a reload each time the activity returns
        // to the foreground.
        if (mDormSpinner.getAdapter().getCount() == 0) {
            Venue stadium = (Venue) getIntent().getParcelableExtra("stadium");

            loadDorms(stadium.getId());
        }
    }

    private void initActionBar() {
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.title_checkout_select_delivery_option);
        setupActionBarButtonColorsIfTheyExist();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The service's binder must implement RouteTravelTimeCalculator for this cast to succeed.
        timeTravelCalculator = (RouteTravelTimeCalculator)service;
        tryUpdateTimeTravelInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        //nothing to do here;
    }

    /**
     * Called from both the location callback and the service connection, so whichever arrives
     * second triggers the request.
     */
    private void tryUpdateTimeTravelInfo(){
        if (userLocation != null && timeTravelCalculator != null) {
            // Copying the user's location keeps its other fields, and only the latitude and
            // longitude are then replaced with the counter's campus coordinates.
            final Location dormLocation = new Location(userLocation);
            dormLocation.setLatitude(cartInfo.getCounter().getCampus_info().getLatitude());
            dormLocation.setLongitude(cartInfo.getCounter().getCampus_info().getLongitude());
            timeTravelCalculator.requestTimeTravel(userLocation, dormLocation,new RouteTravelTimeCalculator.Callback() {
                @Override
                public void onTimeTravelObtained(final CharSequence timeTravel) {
                    ((TextView)findViewById(R.id.restaurant_distance)).setText(timeTravel);
                }
            });
        }
    }
}
