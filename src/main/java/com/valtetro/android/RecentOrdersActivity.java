/*
 * Shows a user's current and past orders behind two action-bar tabs, swapping a fresh list
 * fragment into one container on each tab press. Each list fragment receives the "stadium" venue
 * from the intent in its arguments. The fragments report lists and positions back through listener
 * callbacks, which this activity only caches in fields. Choosing a past order stacks a detail
 * fragment on top with a back-stack entry. The content view and the action bar's left button
 * depend on whether the app is the client app and on which menu or back proxy exists.
 */
package com.valtetro.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CurrentOrdersFragment;
import com.valtetro.android.fragments.PastOrdersFragment;
import com.valtetro.android.fragments.ShowPastOrderDetailFragment;
import com.valtetro.android.proxy.ActionBarSettings;

import java.util.ArrayList;

/**
 * Implements the fragments' listener interfaces so that CurrentOrdersFragment and
 * PastOrdersFragment can report lists, positions and detail requests to this activity.
 */
public class RecentOrdersActivity extends MenuBaseActivity implements CurrentOrdersFragment.UpdateListener,
        PastOrdersFragment.ShowPastOrderDetailListener,
        ActionBarSettings {

    private Venue mStadium;

    private User mUser;
    /**
     * Holds the last position reported by onUpdatePos.
     */
    private int mPos = 0;
    private boolean mIsUpdateThreadRunning = false;

    // Orders
    private ArrayList<Order> mCurrentOrdersList, mPastOrdersList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client app, or a missing menu proxy, gets the plain layout; otherwise the menu proxy
        // wraps the layout with its navigation.
        if (AppUtil.isClientApp(this) || mMenuProxy == null) {
            setContentView(R.layout.recent_orders_screen);
        } else {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.recent_orders_screen);
        }

        // The venue is kept here and passed into each list fragment's arguments.
        mStadium = getIntent().getParcelableExtra("stadium");
        initActionBar();

    }

    private void initActionBar() {
        getSlidingMenu().setMode(1);
        getSlidingMenu().setTouchModeAbove(2);

        // The client app replaces the sliding menu mode and touch mode set just above.
        if (AppUtil.isClientApp(this)) {
            getSlidingMenu().setMode(0);
            getSlidingMenu().setTouchModeAbove(1);
        }

        initViewsColorsFromColorConfigurator();

        actionBarSetupHelper.showHamburgerMenu();

        findViewById(R.id.actionbar_tabs_layout).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_first)).setText(getString(R.string.current_orders));
        ((Button) findViewById(R.id.btn_second)).setText(getString(R.string.past_orders));
        // The first tab and its separator start selected, matching the current-orders fragment
        // shown at the end of this method.
        findViewById(R.id.btn_first).setSelected(true);
        findViewById(R.id.sep01).setSelected(true);
        findViewById(R.id.btn_first_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tab press sets selection on both buttons and both separators so that only
                // the active tab's selectors show, then swaps in that tab's fragment.
                findViewById(R.id.btn_first).setSelected(true);
                findViewById(R.id.btn_second).setSelected(false);
                findViewById(R.id.sep01).setSelected(true);
                findViewById(R.id.sep02).setSelected(false);
                showCurrentOrdersFragment();
            }
        });
        findViewById(R.id.btn_second_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.btn_first).setSelected(false);
                findViewById(R.id.btn_second).setSelected(true);

                findViewById(R.id.sep01).setSelected(false);
                findViewById(R.id.sep02).setSelected(true);

                showRecentOrdersFragment();
            }
        });
        // Current orders are shown first.
        showCurrentOrdersFragment();

        // Proxy-driven action bar setup runs only outside the client app.
        if (!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }
        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * Uses the session's color configurator; one selected/deselected pair from the order detail
     * colors serves both tab buttons and both separators.
     */
    private void initViewsColorsFromColorConfigurator() {

        AppUtil.setBtnTextColorDrawable(
                (Button) findViewById(R.id.btn_first),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorSelected(),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorDeselected());
        AppUtil.setBtnTextColorDrawable(
                (Button) findViewById(R.id.btn_second),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorSelected(),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorDeselected());


        AppUtil.setBtnDrawableForView(findViewById(R.id.sep01),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorSelected(),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorDeselected());

        AppUtil.setBtnDrawableForView(findViewById(R.id.sep02),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorSelected(),
                AppetizeSession.getInstance(this).getColorConfigurator().getOrderDetail().getPastOrderDetailsTextColorDeselected());
    }

    /**
     * Precedence: a menu proxy gives a hamburger button that opens its drawer, a back proxy gives
     * a close button that it handles, and with neither the toolbar is hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuProxy.handleNavigationDrawer(RecentOrdersActivity.this);
                }
            });
        } else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);

            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(RecentOrdersActivity.this);
                }
            });
        }else{
            Toolbar toolbar = (Toolbar)findViewById(R.id.actionBar);
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Same tab styling as initViewsColorsFromColorConfigurator but with colors taken from theme
     * attributes; here the separators use the divider color when deselected.
     */
    private void initSelectorsForViews() {

        AppUtil.setBtnTextColorDrawable(
                (Button) findViewById(R.id.btn_first),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorDeSelected));
        AppUtil.setBtnTextColorDrawable(
                (Button) findViewById(R.id.btn_second),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorDeSelected));


        AppUtil.setBtnDrawableForView(findViewById(R.id.sep01),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsDividerColorDeSelected));

        AppUtil.setBtnDrawableForView(findViewById(R.id.sep02),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected),
                AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsDividerColorDeSelected));
    }

    /**
     * Each call builds a new fragment and replaces the container's content, so a list's state is
     * not kept between tab switches.
     */
    private void showCurrentOrdersFragment() {
        CurrentOrdersFragment fragment = new CurrentOrdersFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("stadium", mStadium);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.simple_fragment, fragment);
        transaction.commit();
    }

    /**
     * The past-orders counterpart of showCurrentOrdersFragment, with the same replace behavior.
     */
    private void showRecentOrdersFragment() {
        PastOrdersFragment fragment = new PastOrdersFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("stadium", mStadium);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.simple_fragment, fragment);
        transaction.commit();

    }

    /**
     * These title and image setters, the login, logout, cart and seat hooks and the beacon hook
     * ignore their input here.
     */
    @Override
    public void setActionBarTitle(String title) {

    }

    @Override
    public void setActionBarImageResource(int resId) {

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
    protected void stopAdavertisingBeacon() {

    }

    /**
     * Stores the cart info without updating any view.
     */
    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        this.mCartInfo = cartInfo;
    }

    /**
     * These three callbacks only keep the latest list or position reported by the fragments.
     */
    @Override
    public void onUpdateCurrentOrderList(ArrayList<Order> orderList) {
        this.mCurrentOrdersList = orderList;
    }

    @Override
    public void onUpdatePos(int pos) {
        this.mPos = pos;
    }

    @Override
    public void onUpdatePastOrderList(ArrayList<Order> orderList) {
        this.mPastOrdersList = orderList;
    }

    /**
     * add, rather than replace, keeps the list fragment under the detail. The back-stack entry
     * named after the class lets Back pop the detail. commitAllowingStateLoss lets the commit go
     * ahead even after the activity state is saved, in which case the change may be lost when the
     * activity is restored.
     */
    @Override
    public void onShowPastOrderDetail(ArrayList<Order> orderList, int pos) {

        ShowPastOrderDetailFragment fragment = new ShowPastOrderDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("past_order_list", orderList);
        bundle.putInt("pos", pos);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.simple_fragment, fragment, ShowPastOrderDetailFragment.class.getSimpleName());
        transaction.addToBackStack(ShowPastOrderDetailFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void closeSlidingMenu() {
        // Toggles only when the secondary menu is open, so a closed menu is not opened by this
        // call.
        if (getSlidingMenu().isSecondaryMenuShowing()) getSlidingMenu().toggle();
    }

    @Override
    public void setActionBarTitleFontSize(float size) {

    }

    @Override
    public void setActionBarTitleFontFromAssets(String fontName) {

    }

}
