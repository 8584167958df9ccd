/*
 * Hosts an EventFragment that lists events and keeps the fragment's latest list for the activity.
 * The list comes from saved state on recreation, otherwise from the launching intent, and is
 * handed to a new fragment as its "event" argument. The fragment reports list changes back through
 * onEventList, and the activity saves that list on rotation. Location permission results and
 * activity results are forwarded to the fragment, which must exist by then.
 */
package com.valtetro.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtetro.android.data.Event;
import com.valtetro.android.fragments.EventFragment;

import java.util.ArrayList;

public class EventsActivity extends HomeActivity implements EventFragment.UpdateEventListListener{

    private EventFragment eventFragment;

    /**
     * Shared with the fragment: read in onCreate, replaced by onEventList and written back to
     * saved state; it may be null.
     */
    private ArrayList<Event> mEventList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtil.isClientApp(this) || mMenuProxy == null){
            setContentView(R.layout.activity_events);
        } else {
            mMenuProxy.setContentViewWithNavigation(this,R.layout.activity_events);
        }
        initActionBar();
        Bundle data = getIntent().getExtras();
        // Saved state is checked before the intent extras, so a recreated activity keeps the list
        // the fragment last reported, not the one it was launched with.
        if (savedInstanceState != null) {
            mEventList = savedInstanceState.getParcelableArrayList("event");
        } else if (data != null) {
            mEventList = data.getParcelableArrayList("event");
        }
        initActionBarTitle();
        // The fragment manager restores the fragment itself after recreation; reusing it by the
        // tag that showEventFragment sets avoids stacking a second fragment in the container.
        EventFragment restored = savedInstanceState == null ? null : (EventFragment) getSupportFragmentManager()
                .findFragmentByTag(EventFragment.class.getSimpleName());
        if (restored != null) {
            eventFragment = restored;
            showActionBarLogo();
        } else {
            showEventFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("event", mEventList);
    }

    @Override
    protected void onLocationPermissionResult(boolean permissionGranted) {
        if (permissionGranted){
            // With permission the no-argument fetch is used; without it the two-argument overload
            // is called with nulls.
            eventFragment.getEvents();
        } else {
            eventFragment.getEvents(null,null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed to the fragment before super. eventFragment is always set in onCreate, so it
        // is non-null here.
        eventFragment.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initActionBarTitle(){
        // A menu proxy shows the app logo, a back proxy shows the events title, and with neither
        // the action bar title is left alone.
        if (mMenuProxy != null){
            actionBarSetupHelper.showAppLogo();
        } else if (mOnBackProxy != null){
            actionBarSetupHelper.setActionBarTitle(R.string.events);
        }
    }

    @Override
    public void onEventList(ArrayList<Event> eventList) {
        mEventList = eventList;
    }

    /**
     * Replaces whatever is in the container and tags the fragment with its class's simple name,
     * the tag that onCreate looks up after recreation.
     */
    protected void showEventFragment() {
        showActionBarLogo();
        eventFragment = new EventFragment();
        Bundle eventSelected = new Bundle();
        eventSelected.putParcelableArrayList("event", mEventList);
        eventFragment.setArguments(eventSelected);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.simple_fragment, eventFragment, EventFragment.class.getSimpleName());
        ft.commit();
    }
}
