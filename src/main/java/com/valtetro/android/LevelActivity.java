package com.valtetro.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Level;
import com.valtetro.android.data.LevelParent;
import com.valtetro.android.data.RowNew;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.SeatNew;
import com.valtetro.android.data.SectionNew;
import com.valtetro.android.data.SectionSeatRowParent;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.PickLevelFragment;
import com.valtetro.android.fragments.PickSeatFragment;
import com.valtetro.android.fragments.ProgressFragment;
import com.valtetro.android.rest.ActivityStateAwareRestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the levels of the chosen venue, then the sections, rows and seats of the picked level.
 */
public class LevelActivity extends BaseActivity implements PickLevelFragment.OnLevelSelectedListener, PickSeatFragment.OnSeatSelectedListener {

    /**
     * onActivityResult finds the levels fragment by this tag.
     */
    public static final String TAG_LEVELS_FRAGMENT = "levelsFragment";
    private static final String TAG_SEATS_FRAGMENT = "seatsFragment";

    private PickLevelFragment pickLevelFragment;
    private PickSeatFragment pickSeatFragment;

    private Venue mStadium;
    private Level mLevel;
    private SeatInfo seatInfo;
    private ProgressFragment mPg;
    /**
     * The running call and its callback are kept so onStart can clone and re-enqueue a call that
     * onStop cancelled. Only one request is tracked; each new load overwrites both fields.
     */
    private Call currentRequest = null;
    private Callback currentCallback = null;
    private Counter mCounter;

    // boolean to know if we came from checkout
    private boolean mCheckout = false;
    /**
     * Request codes for CountersActivity; onActivityResult branches on them. REGULAR_REQUEST_CODE
     * is 1, the same number the home result code uses, but the two are compared against different
     * arguments.
     */
    public static final int CHECKOUT_REQUEST_CODE = 0;
    public static final int REGULAR_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.level_screen);

        // getLevels and getSectionSeatRow read mStadium.getId() without a null check, so the
        // "stadium" extra is required even though initScreen checks for null.
        mStadium = getIntent().getParcelableExtra("stadium");
        mCounter = getIntent().getParcelableExtra("counter");
        // Decides in onSeatSelected whether to go on to counters normally or return the seat to
        // checkout.
        mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);

        initScreen();
        setViewColorsFromColorConfigurator();
        initActionBar();
        // Initially load the levels of the chosen stadium.
        getLevels();
    }

    /**
     * Set the view colors that were provided to us in a Color Configurator
     */
    private void setViewColorsFromColorConfigurator() {
        findViewById(R.id.rootLevel).setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBackgroundColor());

        TextView tvDate = ((TextView) findViewById(R.id.date));
        tvDate.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());

        TextView tvEventName = ((TextView) findViewById(R.id.event_name));
        tvEventName.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());

        TextView tvLevelName = ((TextView) findViewById(R.id.stadium_name));
        tvLevelName.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());

        // sets the Color Configurator View any background color, either from json or global background color
        findViewById(R.id.fragment_content_frame).setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor());
    }

    /**
     * Called when they choose a level
     */
    @Override
    public void onLevelSelected(int chosenLevelPosition, Level chosenLevel) {
        // mLevel must be set before the section request, which reads its id, and before
        // onSeatSelected, which reads its name and id.
        mLevel = chosenLevel;
        // false means a fresh level pick loads sections without highlighting the saved seat.
        getSectionSeatRow(false);
    }

    @Override
    public void onSeatSelected(SectionNew section, RowNew row, SeatNew seat) {

        // Also kept in the field so onActivityResult can compare it against the saved seat.
        seatInfo = new SeatInfo(seat.getSeatId(),
                this.mLevel.getName(),
                section.getSectionName(),
                row.getRowName(),
                seat.getSeatName(),
                null, null, null, null, // categories
                mLevel, section, row, seat, // objects
                mLevel.getId(), section.getSectionId(), row.getRowId()); // id's

        seatInfo.setVenueId(mStadium.getId());

        if (!mCheckout) {
            // go to counters activity
            Intent intent = new Intent(LevelActivity.this, CountersActivity.class);
            intent.putExtra("stadium", mStadium);
            // Saved only on the regular path; onActivityResult for REGULAR_REQUEST_CODE reads it
            // back and dereferences it.
            AppUtil.saveSeatInfo(this, seatInfo);
            intent.putExtra("seat_info", seatInfo);
            startActivityForResult(intent, REGULAR_REQUEST_CODE);
        }
        else {
            // go back to checkout with seat info and counter
            Intent intent = new Intent(LevelActivity.this, CountersActivity.class);
            intent.putExtra("stadium", mStadium);
            intent.putExtra("seat_info", seatInfo);
            // The counter from the incoming intent is forwarded so checkout gets it back along
            // with the new seat.
            intent.putExtra("counter", mCounter);
            // set checkout in process
            intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", mCheckout);
            startActivityForResult(intent, CHECKOUT_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    private void initActionBar() {
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTransparent();

        // set the colors of the ACTION BAR BUTTONS from the Color Configurator
        setupActionBarButtonColorsIfTheyExist();
    }

    private void initScreen() {
        if (mStadium != null) {
            if (mStadium.getImageUrl() != null) {
                MImageLoader.displayImage(this, mStadium.getImageUrl(), (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
            }
            else {
                MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
            }
            ((TextView) findViewById(R.id.stadium_name)).setText(mStadium.getName());
            if (mStadium.getEvent() != null) {
                findViewById(R.id.event_name).setVisibility(View.VISIBLE);
                findViewById(R.id.date).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.event_name)).setText(mStadium.getEvent());
                ((TextView) findViewById(R.id.date)).setText(mStadium.getDate());
            }
            else {
                findViewById(R.id.event_name).setVisibility(View.GONE);
                findViewById(R.id.date).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the result of the counters activity, both when coming from checkout
     * and when they went back without finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHECKOUT_REQUEST_CODE) {
            // The checkout result is passed up to whoever started this activity, and this screen
            // closes.
            if (resultCode == RESULT_OK && data != null) {
                SeatInfo seatInfo = data.getParcelableExtra("seat_info");
                Counter mCounter = data.getParcelableExtra("counter");
                data.putExtra("seat_info", seatInfo);
                data.putExtra("counter", mCounter);

                setResult(RESULT_OK, data);
                finish();
            }
            else {
                // do this if result is not okay for some reason or data is null for some reason
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else if (requestCode == REGULAR_REQUEST_CODE) {
            // result code 1 means the home screen was requested
            if (resultCode == 1) {
                /// need to propagate home button to main activity
                setResult(1);
                finish();
            }
            else {
                // Read the SeatInfo from SharedPreferences.
                SeatInfo seatInfo = AppUtil.getSavedSeatInfo(this);

                // If the user is currently viewing seats of a level other then the once they last chose, retrieve information for their chosen seat
                // and highlight it in the wheel and the list. That way they wouldn't have to navigate through the wheel to find out which seat they chose.

                // Whenever the user chooses a seat, we save it to SharedPrefs.
                // So anything in the SharedPrefs probably indicates they chose the seat so we wouldn't want to over-write it,
                // but highlight it for our convenience.

                // first reset the levels wheel
                PickLevelFragment levelFrag = (PickLevelFragment) getSupportFragmentManager().findFragmentByTag(TAG_LEVELS_FRAGMENT);
                // The saved seat is dereferenced below without a null check, so it must have been
                // saved in onSeatSelected before CountersActivity started.
                if (levelFrag != null) {
                    levelFrag.selectLevel(seatInfo.getLevel_id());
                }

                // changing levels should trigger getting new sections and setting that data here
                // we do this check so in case a different level was chosen, we refresh the sections
                if (mLevel.getId() != seatInfo.getLevel_id()) {
                    // The current level object is updated in place so the request below and any
                    // later SeatInfo use the saved level.
                    mLevel.setId(seatInfo.getLevel_id());
                    mLevel.setName(seatInfo.getLevelName());

                    // now get the sections, and when we get back then we will set the sections in the wheel
                    getSectionSeatRow(true);
                }
                // we are refreshing sections, but we have chosen another section (other then was loaded from current level)
                //  OR we changed rows or seats, so when we go back if the saved seat info differs from what we have here,
                // we need to highlight the new saved seat info.
                else {
                    // this.seatInfo is the seat last picked in this activity; the local one is
                    // what was saved. Highlighting happens only when section, row or seat differ,
                    // and not at all if nothing was picked here yet.
                    if (this.seatInfo != null && (this.seatInfo.getSection_id() != seatInfo.getSection_id() || this.seatInfo.getRow_id() != seatInfo.getRow_id() || this.seatInfo.getSeatId() != seatInfo.getSeatId())) {
                        PickSeatFragment pickSeatFrag = (PickSeatFragment) getSupportFragmentManager().findFragmentByTag(LevelActivity.TAG_SEATS_FRAGMENT);
                        if (pickSeatFrag != null) {
                            pickSeatFrag.selectSectionRowAndSeat(seatInfo.getSection_id(), seatInfo.getRow_id(), seatInfo.getSeatId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets all the levels for the chosen stadium.
     */
    private void getLevels() {
        // Every outcome below hides it again before showing anything else.
        showProgressFragment();

        currentRequest = RestClient.getVenueApi(this).getLevels(String.valueOf(mStadium.getId()), AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken());

        // Stored in the field so onStart can attach it to a cloned call.
        currentCallback = new ActivityStateAwareRestCallback<LevelParent>(this) {

            @Override
            public void failure(String error, boolean fromServer) {
                // A call that onStop cancelled is kept, so onStart runs it again.
                if (currentRequest != null && !currentRequest.isCanceled()) currentRequest = null;
                hideProgressFragment();
                // With offline items cached for this venue, a failure hands over to the offline
                // main activity instead of showing an error.
                if (AppetizeSession.getInstance(LevelActivity.this).isOfflineItemsAvailable(mStadium.getId())) {
                    AppetizeSession.getInstance(LevelActivity.this).launchMainActivityOffline(LevelActivity.this);
                    finish();
                }
                else {
                    AppUtil.showErrorDialog(error, LevelActivity.this, new AppUtil.DialogListener() {
                        @Override
                        public void onOkClick() {
                            // Retry re-runs the whole level load, including a new progress
                            // fragment.
                            getLevels();
                        }

                        @Override
                        public void onCancelClick() {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void success(LevelParent levelParent, Response response) {
                currentRequest = null;
                hideProgressFragment();

                ArrayList<Level> levels = levelParent.getLevels();
                // With no levels there is nothing to pick, so the screen closes once the alert is
                // dismissed.
                if (levels == null || levels.isEmpty()) {
                    AppUtil.showAlertWithOkButton("There are no levels for this venue!", LevelActivity.this, new AppUtil.DialogOKListener() {
                        @Override
                        public void onOkClick() {
                            finish();
                        }
                    });
                }
                else {

                    // We got the levels, add the LevelsFragment to the activity. Then actually start populating them
                    pickLevelFragment = PickLevelFragment.newInstance(levels, levelParent.getLevel_title());
                    pickLevelFragment.setOnLevelChosenListener(LevelActivity.this);
                    // replace clears the container, so only the wheel remains in the frame.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_content_frame, pickLevelFragment, TAG_LEVELS_FRAGMENT)
                            .commit();
                }
            }
        };
        currentRequest.enqueue(currentCallback);
    }

    /**
     * Shows the progress fragment while loading.
     */
    private void showProgressFragment() {
        mPg = new ProgressFragment();

        // show the progress fragment while loading, it should be on top of everything while loading.
        // its id is already set to FrameLayout of the parent, so once its shown it will be on top of everything
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_content_frame, mPg)
                .commit();
    }


    /**
     * Hides the progress fragment that was shown while loading
     */
    private void hideProgressFragment() {
        // The fragment is removed only if it is visible; the reference is cleared either way.
        if (mPg != null && mPg.isVisible())
            getSupportFragmentManager().beginTransaction().remove(mPg).commit();

        mPg = null;
    }

    /**
     * gets sections for this level
     */
    private void getSectionSeatRow(final boolean setSeatsFromSeatInfo) {
        showProgressFragment();

        // Requests sections for mLevel's id, which onActivityResult may have just changed.
        currentRequest = RestClient.getVenueApi(this).getSectionSeatRow(String.valueOf(mStadium.getId()), String.valueOf(mLevel.getId()), AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken());

        currentCallback = new ActivityStateAwareRestCallback<SectionSeatRowParent>(this) {

            @Override
            public void failure(String error, boolean fromServer) {

                if (currentRequest != null && !currentRequest.isCanceled()) currentRequest = null;
                hideProgressFragment();

                if (AppetizeSession.getInstance(LevelActivity.this).getAppetizeSettings().getAppetizeLogEnabled())
                    Log.d("APPETIZE_SDK_LOG", "Get sections, row, seat failed");

                if (AppetizeSession.getInstance(LevelActivity.this).isOfflineItemsAvailable(mStadium.getId())) {
                    AppetizeSession.getInstance(LevelActivity.this).launchMainActivityOffline(LevelActivity.this);
                    finish();
                }
                else {
                    AppUtil.showErrorDialog(error, LevelActivity.this, new AppUtil.DialogListener() {
                        @Override
                        public void onOkClick() {
                            // A retry passes the same flag, so after a failed level switch the
                            // retried load still sets the sections and highlights the saved seat.
                            getSectionSeatRow(setSeatsFromSeatInfo);
                        }

                        @Override
                        public void onCancelClick() {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void success(SectionSeatRowParent parent, Response response) {
                currentRequest = null;
                hideProgressFragment();
                ArrayList<SectionNew> sections = parent.getSections();

                if (AppetizeSession.getInstance(LevelActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                    if (sections != null && sections.size() > 0)
                        Log.d("APPETIZE_SDK_LOG", "Parsed " + sections.size() + " Sections");
                    else
                        Log.d("APPETIZE_SDK_LOG", "No Sections Parsed");
                }

                // With no sections the current fragment stays and only a toast appears.
                if (sections == null || sections.isEmpty()) {

                    Toast.makeText(LevelActivity.this, "There are no seats available for this level. ", Toast.LENGTH_LONG).show();

                }
                else {
                    // Show the seats fragment for the first time
                    pickSeatFragment = (PickSeatFragment) getSupportFragmentManager().findFragmentByTag(TAG_SEATS_FRAGMENT);
                    // An existing seats fragment is kept as is. newInstance supplies sections only
                    // the first time; after that a new level's sections reach it only through
                    // setSections, when setSeatsFromSeatInfo is true.
                    if (pickSeatFragment == null) {
                        pickSeatFragment = PickSeatFragment.newInstance(sections, parent.getSection_title(), parent.getRow_title(), parent.getSeat_title());
                        pickSeatFragment.setOnSeatSelectedListener(LevelActivity.this);

                        // Added to the back stack so Back returns to the levels wheel. The four
                        // animations are enter, exit, pop-enter and pop-exit.
                        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                                .replace(R.id.fragment_content_frame, pickSeatFragment, TAG_SEATS_FRAGMENT)
                                .commit();
                    }

                    // if we have switched levels we need to set the sections in the wheels
                    if (setSeatsFromSeatInfo) {

                        SeatInfo seatInfo = AppUtil.getSavedSeatInfo(LevelActivity.this);
                        // Sections are set before selecting so the saved ids are looked up in the
                        // new level's data.
                        pickSeatFragment.setSections(sections);
                        pickSeatFragment.selectSectionRowAndSeat(seatInfo.getSection_id(), seatInfo.getRow_id(), seatInfo.getSeatId());
                    }
                }
            }
        };
        currentRequest.enqueue(currentCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // if the request exists, but it was canceled, then clone it so its another request and run it
        // we do this because the request gets canceled on onStop and a canceled call can't be enqueued again
        // we reuse this same currentRequest in different places, but only 1 can be executing at a time
        if (currentRequest != null && currentRequest.isCanceled()) {
            currentRequest = currentRequest.clone();
            // its already got a callback from the old instance, re-use that
            currentRequest.enqueue(currentCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, which clones and re-enqueues any call cancelled here.
        if (currentRequest != null && !currentRequest.isCanceled())
            currentRequest.cancel();
    }
}
