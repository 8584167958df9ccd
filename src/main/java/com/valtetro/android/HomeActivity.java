package com.valtetro.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.fragments.EventFragment;
import com.valtetro.android.util.MyLocation;

/**
 * The module's home: the left menu and the top bar shared by the venues and events screens.
 * Started on its own (by LauncherActivity) it lists the events passed in the "event" extra.
 * Location permission answers are handed to onLocationPermissionResult.
 */
public class HomeActivity extends MenuBaseActivity {

    private EventFragment mEventFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The venues and events screens set up their own content.
        if (getClass() == HomeActivity.class) {
            setContentView(R.layout.activity_events);
            initActionBar();
            showActionBarLogo();
            showEvents();
        }
    }

    private void showEvents() {
        mEventFragment = new EventFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("event", getIntent().getParcelableArrayListExtra("event"));
        mEventFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.simple_fragment, mEventFragment, EventFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * The left button: the menu in the client app, otherwise whatever the host's proxies ask
     * for; with neither proxy the bar is hidden.
     */
    protected void initActionBar() {
        getSlidingMenu().setMode(SlidingMenu.LEFT);
        if (AppUtil.isClientApp(this)) {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            actionBarSetupHelper.showHamburgerMenu();
        } else {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            if (mMenuProxy != null) {
                actionBarSetupHelper.showHamburgerMenu();
                actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMenuProxy.handleNavigationDrawer(HomeActivity.this);
                    }
                });
            } else if (mOnBackProxy != null) {
                actionBarSetupHelper.showClose();
                mOnBackProxy.setupActionBar(actionBarSetupHelper);
                actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnBackProxy.onNavigationPress(HomeActivity.this);
                    }
                });
            } else {
                findViewById(R.id.actionBar).setVisibility(View.GONE);
            }
        }
        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * Loads the logo the configuration names into the bar; whether the logo or a title shows is
     * left as the screen set it.
     */
    protected void showActionBarLogo() {
        actionBarSetupHelper.loadConfiguredLogo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MyLocation.LOCATION_PERMISSION_GRANT_REQUEST_CODE) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            onLocationPermissionResult(granted);
        }
    }

    /**
     * Without the permission the events are loaded without a location.
     */
    protected void onLocationPermissionResult(boolean permissionGranted) {
        if (mEventFragment != null) {
            if (permissionGranted) {
                mEventFragment.getEvents();
            } else {
                mEventFragment.getEvents(null, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mEventFragment != null) {
            mEventFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onLogout() {
    }

    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        mCartInfo = cartInfo;
    }

    @Override
    public void closeSlidingMenu() {
        if (getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().toggle();
        }
    }

    /**
     * Leaving the home screen for good ends the beacon advertising the left menu started.
     */
    @Override
    protected void stopAdavertisingBeacon() {
        if (isFinishing() && SharedPreferencesUtil.getSharedPreferencesBoolean(this, "is_beacon_advertising", false)) {
            ClientBeaconManager.getBeaconManager(this).stopBeacon();
            SharedPreferencesUtil.putSharedPreferencesBoolean(this, "is_beacon_advertising", false);
        }
    }
}
