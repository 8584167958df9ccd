/*
 * Shows one event or venue and either offers beacon payment at a counter or sends the user on to
 * pick seat levels or vendors. An event passed as "event_selected" takes priority: its detail is
 * fetched over REST and kept in mEventDetail, whose venue then replaces mStadium. A venue passed
 * as "stadium" is used directly. When beacon counter payment is not both enabled and supported,
 * the activity skips its own screen, calls showVenueDetail and finishes. The screen builders rely
 * on that fetch having finished, because initScreen reads mEventDetail to choose the venue.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.EventDetail;
import com.valtetro.android.data.Image;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

public class EventVenueDetailActivity extends MenuBaseActivity implements ActionBarSettings {

    /**
     * Only its event id is read, to request the full detail in getEventDetail.
     */
    private Event mEvent;
    /**
     * Null until the fetch succeeds; once set, initScreen and showVenueDetail take its venue in
     * preference to mStadium.
     */
    private EventDetail mEventDetail;

    /**
     * Progress dialog shown while the event detail request runs; both callbacks dismiss it only if
     * it is still showing.
     */
    private Dialog mPg;

    /**
     * A result code of 1 returned for this request makes this activity also return 1 and finish,
     * passing the result one level further back.
     */
    private static final int REQUEST_PICK_LEVELS = 291;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set directly in the client app or when no menu proxy exists; otherwise the
        // proxy wraps it in its navigation container.
        if (AppUtil.isClientApp(this) || mMenuProxy == null){
            setContentView(R.layout.event_detail);
        } else {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.event_detail);
        }
        mEvent = getIntent().getParcelableExtra("event_selected");
        mStadium = getIntent().getParcelableExtra("stadium");

        initViewsWithColorConfigurators();

        // An event wins over a venue; with neither extra the activity cannot show anything, so it
        // warns and closes.
        if (mEvent != null) {
            getEventDetail();
        } else if (mStadium != null) {
            if (AppetizeSession.getInstance(this).getAppetizeSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(EventVenueDetailActivity.this).isBeaconSupported()) {
                initScreenForVenue();
            } else {
                showVenueDetail();
                // Finishing right after starting the next screen keeps this activity out of the
                // back stack when it would show nothing useful.
                finish();
            }
        } else {
            Toast.makeText(this, "Venue is closed. Please try again later.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * All three header labels take the same stadium info text color from the session's color
     * configurator.
     */
    private void initViewsWithColorConfigurators(){
        ((TextView)findViewById(R.id.date)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        ((TextView)findViewById(R.id.event_name)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        ((TextView)findViewById(R.id.stadium_name)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built in onResume rather than onCreate so the login and menu buttons match the login
        // state each time the screen returns to the front.
        initActionBar();

    }
    private void initActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().show();
        // A user counts as logged in only with a non-null id; the integers passed to the sliding
        // menu are used as they stand.
        if (mUser != null && mUser.getId() != null) {
            findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.VISIBLE);
            getSlidingMenu().setMode(0);
            getSlidingMenu().setTouchModeAbove(1);
        } else {
            if(AppUtil.isClientApp(this)) {
                findViewById(R.id.btn_actionbar_login).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.GONE);
            getSlidingMenu().setTouchModeAbove(2);
        }
        findViewById(R.id.main_root).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        findViewById(R.id.btn_actionbar_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(EventVenueDetailActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.btn_actionbar_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getSlidingMenu().toggle();
            }
        });
        // Runs after the listeners above, so outside the client app the proxy setup can replace
        // the menu button's visibility and click handler.
        if (!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }
        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * A menu proxy takes precedence over a back proxy; with neither, the toolbar is hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null){
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_custom_close).setVisibility(View.GONE);

            findViewById(R.id.btn_actionbar_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuProxy.handleNavigationDrawer(EventVenueDetailActivity.this);
                }
            });
        } else if(mOnBackProxy !=null){
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.GONE);
            findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);
            findViewById(R.id.btn_custom_close).setVisibility(View.VISIBLE);
            mOnBackProxy.setupActionBar(this);
            findViewById(R.id.btn_custom_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(EventVenueDetailActivity.this);
                }
            });
        } else {
            ((Toolbar)findViewById(R.id.actionBar)).setVisibility(View.GONE);
        }
    }

    /**
     * The request is asynchronous; the screen stays behind the progress dialog until one of the
     * two callbacks runs.
     */
    private void getEventDetail() {
        mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        RestClient.getVenueApi(this).getEventDetail(mEvent.getEventId(),
                AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<EventDetail>() {
            @Override
            public void success(EventDetail eventDetail, Response response) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                mEventDetail = eventDetail;

                // The content root is made visible only once data exists to fill it, here and in
                // initScreenForVenue.
                findViewById(R.id.root).setVisibility(View.VISIBLE);

                // The same beacon check as in onCreate: either build the payment screen for the
                // event or forward straight to levels or vendors and close.
                if (AppetizeSession.getInstance(EventVenueDetailActivity.this).getAppetizeSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(EventVenueDetailActivity.this).isBeaconSupported()) {
                    initScreenForEvent();
                } else {
                    showVenueDetail();
                    finish();
                }
            }

            @Override
            public void failure(String response, boolean networkNotAvailable) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                // On failure the activity stays open and only shows the error text it received.
                AppUtil.showErrorDialog(response, EventVenueDetailActivity.this);
            }
        });
    }

    /**
     * Opens the beacon info screen only when the device is not already transmitting; otherwise it
     * just reports that beacons are on.
     */
    private void startBeacon(){
        if(!ClientBeaconManager.getBeaconManager(EventVenueDetailActivity.this).isDeviceTransmitting()) {
            Intent i = new Intent(EventVenueDetailActivity.this, BeaconInfoActivity.class);
            startActivity(i);
        } else {
            Toast.makeText(EventVenueDetailActivity.this, "Beacons has been already enabled.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wires the counter and seat rows for both the event and venue paths, so it must run before
     * either path fills in the header.
     */
    private void initScreen(){

        findViewById(R.id.counter_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counter payment needs the app's own login; when that setting is off the user
                // only gets a message and nothing starts.
                if (AppetizeSession.getInstance(EventVenueDetailActivity.this).getAppetizeSettings().getShouldUseAppetizeLoginOnCheckout()) {
                    if (User.isUserLoggedIn(EventVenueDetailActivity.this)){
                        startBeacon();
                    } else {
                        Intent i = new Intent(EventVenueDetailActivity.this, LoginActivity.class);
                        // Request code 3001 is handled in onActivityResult, which calls
                        // startBeacon on RESULT_OK so payment continues after a successful login.
                        startActivityForResult(i, 3001);
                    }
                } else {
                    Toast.makeText(EventVenueDetailActivity.this, "No user logged in. Please log in to proceed with beacon payments.", Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.seat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVenueDetail();
            }
        });
        // For an event the stadium field is overwritten with the event's venue, so later code sees
        // a single venue source.
        if (mEventDetail != null)
            mStadium = mEventDetail.getVenue();
        if (mStadium != null) {
            // A venue with seatRequired of 1 labels the row for ordering from a seat; any other
            // value labels it for ordering from a vendor.
            if (mStadium.getSeatRequired() == 1) {
                ((TextView) findViewById(R.id.seat_layout_label)).setText(R.string.from_seat);
            } else {
                ((TextView) findViewById(R.id.seat_layout_label)).setText(R.string.from_vendor);
            }
        }
        // Also called on login and logout, so the counter row tracks the beacon settings each
        // time.
        updateBeaconPayment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3001) {
            if (resultCode == RESULT_OK) {
                startBeacon();
            }
        } else if (requestCode == REQUEST_PICK_LEVELS) {
            // The level screen's result is compared with the literal 1, not with RESULT_OK.
            if (resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }
    private void updateBeaconPayment(){
        if (AppetizeSession.getInstance(this).getAppetizeSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(EventVenueDetailActivity.this).isBeaconSupported()){
            findViewById(R.id.counter_layout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.counter_layout).setVisibility(View.GONE);
        }
    }

    private void initScreenForVenue() {

        findViewById(R.id.root).setVisibility(View.VISIBLE);
        initScreen();
        // An empty or missing URL passes null, so the loader falls back to the event_stub
        // drawable.
        if (mStadium.getImageUrl() != null && mStadium.getImageUrl().length() > 0) {
            MImageLoader.displayImage(this, mStadium.getImageUrl(), (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        }

        TextView tvEvent = ((TextView) findViewById(R.id.event_name));
        TextView tvDate = ((TextView) findViewById(R.id.date));
        if (mStadium == null || mStadium.getEvent() == null || mStadium.getEvent().length() <= 0) {
            tvEvent.setVisibility(View.GONE);
            tvDate.setVisibility(View.GONE);
        } else {
            String[] splitted = null;
            if (mStadium.getEvent() != null && mStadium.getEvent().length() > 0)
                splitted = mStadium.getEvent().split("-");
            if (splitted != null) {
                if (splitted.length > 1) {
                    tvEvent.setVisibility(View.VISIBLE);
                    tvEvent.setText(splitted[0]);
                    tvDate.setVisibility(View.VISIBLE);
                    tvDate.setText(splitted[1]);
                } else if (splitted.length > 0) {
                    tvEvent.setVisibility(View.VISIBLE);
                    tvEvent.setText(splitted[0]);
                    tvDate.setVisibility(View.GONE);
                }
            }
        }
        ((TextView) findViewById(R.id.stadium_name)).setText(mStadium.getName());

    }

    private void initScreenForEvent() {

        initScreen();

        // Only the first image in the event's list is shown.
        if (mEventDetail.getImageUrl() != null && mEventDetail.getImageUrl().size() > 0) {
            Image img = mEventDetail.getImageUrl().get(0);
            MImageLoader.displayImage(this, img.getImage(), (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        } else {

            MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        }

        ((TextView) findViewById(R.id.event_name)).setText(mEventDetail.getName());
        ((TextView) findViewById(R.id.stadium_name)).setText(mEventDetail.getVenue().getName());

        // Converts the server's 24-hour timestamp into a 12-hour form followed by the date, for
        // example a time of 18:30:00 becomes "06:30 PM" ahead of month, day and year.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String date = "";
        try {
            Date newDate = input.parse(mEventDetail.getDatetime());
            SimpleDateFormat output = new SimpleDateFormat("hh:mm aa, MMM dd, yyyy", Locale.ENGLISH);
            date = output.format(newDate);
        } catch (ParseException e) {

            // If parsing fails the date stays an empty string, so the date label is cleared rather
            // than showing the raw value.
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        ((TextView) findViewById(R.id.date)).setText(date);
    }

    /**
     * Needs a network connection and a venue that is open (isOpen of 1) with at least one vendor;
     * seat-based venues go to levels for a result, others go to the vendor list.
     */
    private void showVenueDetail() {
        if (AppUtil.isNetworkAvailable(this)) {
            Venue venue = null;
            if (mEventDetail != null) {
                venue = mEventDetail.getVenue();
            } else if (mStadium != null) {
                venue = mStadium;
            }

            if (venue != null && venue.getIsOpen() == 1 && venue.getVendorCount() > 0) {
                if (venue.getSeatRequired() == 1) {
                    showVenueLevels(venue);
                } else {
                    showVendorsForVenue(venue);
                }
            } else {
                // The closed message uses the venue's name, or "Venue" when no venue is known.
                if (venue != null)
                    Toast.makeText(this, getString(R.string.closed, venue.getName()), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, getString(R.string.closed, "Venue"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void showVendorsForVenue(Venue venue) {
        Intent i = new Intent(this, CountersActivity.class);
        i.putExtra("stadium", venue);
        startActivity(i);
    }


    private void showVenueLevels(Venue stadium) {
        Intent i = new Intent(this, LevelActivity.class);
        i.putExtra("stadium", stadium);
        startActivityForResult(i, REQUEST_PICK_LEVELS);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onLogout() {
        initActionBar();
        updateBeaconPayment();
    }

    @Override
    protected void onLogin() {
        initActionBar();
        updateBeaconPayment();
    }

    @Override
    public void closeSlidingMenu() {
        // Toggles only when the secondary menu is open, so calling this never opens a closed menu.
        if (getSlidingMenu().isSecondaryMenuShowing()){
            getSlidingMenu().toggle();
        }

    }

    /**
     * This activity ignores cart, seat, beacon advertising and action bar title callbacks; each of
     * these overrides leaves its body empty.
     */
    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {

    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {

    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {

    }

    @Override
    protected void stopAdavertisingBeacon() {

    }

    @Override
    public void setActionBarTitle(String title) {

    }

    @Override
    public void setActionBarImageResource(int imageResource) {

    }

    @Override
    public void setActionBarTitleFontSize(float textSize) {

    }

    @Override
    public void setActionBarTitleFontFromAssets(String fontPath) {

    }
}
