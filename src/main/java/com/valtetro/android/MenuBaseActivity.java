/*
 * Base activity for menu screens. It holds the current order context (item list, counter, venue,
 * seat, cart and user), reading it from the launching intent, and shows a cart fragment in the
 * right drawer of the sliding menu. When AppUtil.isClientApp is true it also builds a left
 * navigation menu; otherwise it takes a menu proxy and a back proxy from the session and leaves
 * the left side empty. A local broadcast receiver handles login, logout, user-update and beacon
 * start/stop actions and passes each one to the left menu, the cart fragment and the abstract
 * hooks that subclasses implement. The cart fragment writes back into this state through the
 * CartFragmentCallbacks methods.
 */
package com.valtetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.PromoItem;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.proxy.CustomNavigationProxy;
import com.valtetro.android.proxy.MenuProxy;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.Money;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.math.BigDecimal;
import java.util.ArrayList;

import retrofit2.Response;

public abstract class MenuBaseActivity extends BaseActivity implements CartFragment.CartFragmentCallbacks {
    
    public static final int SIGN_UP = 1002;
    public static final int LOGIN = 3001;
    /**
     * Built from mCartInfo in onCreate and rebuilt in updateCartInfo whenever the cart is
     * replaced, so the totals it computes follow the latest cart.
     */
    protected CartCheckoutController cartController;
    
    /**
     * Filled from the intent extras "item", "counter", "stadium", "seat_info" and "cart_info" in
     * onCreate. The same keys are reused when the values go to the cart fragment and to other
     * activities.
     */
    protected ArrayList<Item> mAllItems;
    protected Counter mCounter;
    protected Venue mStadium;
    protected SeatInfo mSeatInfo;
    /**
     * Replaced with a fresh User on the login and user_updated broadcasts, and by updateUser when
     * the cart fragment sends one.
     */
    protected User mUser = null;
    protected CartInfo mCartInfo = null;
    
    /**
     * Set only when AppUtil.isClientApp is false and null otherwise, which is why the receiver
     * checks mMenuProxy for null before calling it.
     */
    protected MenuProxy mMenuProxy;
    protected CustomNavigationProxy mOnBackProxy;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (AppUtil.isClientApp(this)) {
            // The left menu layout must be the behind view before initLeftMenu runs, because
            // initLeftMenu finds its buttons with findViewById.
            setBehindContentView(R.layout.left_menu);
            // Initialize the Left menu
            initLeftMenu();
        } else {
            mMenuProxy = AppetizeSession.getInstance(this).getMenuProxy();
            mOnBackProxy = AppetizeSession.getInstance(this).getOnBackProxy();
            setBehindContentView(R.layout.empty_layout);
        }
        
        // Full-screen touch mode lets a swipe starting anywhere on the content open a drawer.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getSlidingMenu().setBehindOffsetRes(R.dimen.sliding_menu_behind_offset);
        getSlidingMenu().setShadowWidthRes(R.dimen.sliding_menu_shadow_width);

        // Whenever a drawer closes, the cart fragment is told. It is found by the class
        // simple-name tag it was added under in showCartFragmentInRightDrawer.
        getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
            
            @Override
            public void onClose() {
                Fragment fragment= getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
                if(fragment!=null){
                    ((CartFragment)fragment).onCloseCartFragment();
                }
            }
        });
        
        // The inflated drawer becomes the secondary (right) menu before
        // showCartFragmentInRightDrawer runs, since that transaction places the fragment in the
        // right_drawer_layout container.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.right_drawer_layout, null);
        getSlidingMenu().setSecondaryMenu(layout);
        
        // Any extra may be absent, leaving its field null; a missing cart is filled in by
        // initializeCartInfo below.
        mCounter = getIntent().getParcelableExtra("counter");
        mStadium = getIntent().getParcelableExtra("stadium");
        mSeatInfo = getIntent().getParcelableExtra("seat_info");
        mAllItems = getIntent().getParcelableArrayListExtra("item");
        mCartInfo = getIntent().getParcelableExtra("cart_info");
        mUser = new User(this);
       
        // Must run after the extras are read, because the default cart takes mStadium, mCounter
        // and mSeatInfo, and before the controller is built from mCartInfo.
        initializeCartInfo();
        
        cartController = new CartCheckoutController(this, mCartInfo);
        
        // register login, logout, user update and beacon events
        LocalBroadcastManager mBroadCastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.appetizeapp.android.logout");
        filter.addAction("com.appetizeapp.android.login");
        filter.addAction("com.appetizeapp.android.user_updated");
        filter.addAction("com.appetizeapp.android.stop_advertise");
        filter.addAction("com.appetizeapp.android.start_advertise");
        mBroadCastManager.registerReceiver(mBroadcastReceiver, filter);

        // The returned manager is not kept here; later code fetches it again through the same
        // static call each time.
        ClientBeaconManager.getBeaconManager(this);
        
        showCartFragmentInRightDrawer();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager mBroadCastManager = LocalBroadcastManager.getInstance(this);
        mBroadCastManager.unregisterReceiver(mBroadcastReceiver);

        // Subclass hook for ending beacon advertising when this screen is destroyed.
        stopAdavertisingBeacon();
    }
    
    // Creates a default cart when none was passed in with the intent
    private void initializeCartInfo(){
        // With no "cart_info" extra, the new cart starts with the tip NOT_SELECTED and 0.0 as its
        // second argument, plus the venue, counter and seat from the intent.
        if(mCartInfo == null)
            mCartInfo = new CartInfo(CartInfo.Tip.NOT_SELECTED, 0.0, mStadium, mCounter, mSeatInfo);
    }
    

    /**
     * Packs the context into fragment arguments under the intent keys and replaces whatever is in
     * the drawer container. commitAllowingStateLoss still commits after the activity state is
     * saved, where commit would throw IllegalStateException; the transaction can then be lost on
     * restore.
     */
    private void showCartFragmentInRightDrawer() {

        CartFragment cartFragment=new CartFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("item", mAllItems);
        args.putParcelable("stadium", mStadium);
        args.putParcelable("counter", mCounter);
        args.putParcelable("seat_info", mSeatInfo);
        args.putParcelable("cart_info", mCartInfo);
        if(mUser!=null){
            // mUser is assigned in onCreate just before this call, so the user is passed here.
            args.putParcelable("USER", mUser);
        }
        cartFragment.setArguments(args);
        
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.right_drawer_layout, cartFragment, CartFragment.class.getSimpleName())
        .commitAllowingStateLoss();
       
    }
    
    
    /**
     * Called from onCreate and again after login and logout in client builds, so the rows shown
     * follow the stored login state. Calling setOnClickListener again replaces the earlier
     * listeners instead of adding more. The toggle_beacons row is hidden in both branches.
     */
    protected void initLeftMenu() {
        
        if(User.isUserLoggedIn(this)){
            findViewById(R.id.recent_orders).setVisibility(View.VISIBLE);
            findViewById(R.id.view01).setVisibility(View.VISIBLE);
            findViewById(R.id.view02).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
            findViewById(R.id.toggle_beacons).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recent_orders).setVisibility(View.GONE);
            findViewById(R.id.view01).setVisibility(View.GONE);
            findViewById(R.id.view02).setVisibility(View.GONE);
            findViewById(R.id.btn_logout).setVisibility(View.GONE);
            findViewById(R.id.toggle_beacons).setVisibility(View.GONE);
            findViewById(R.id.view099).setVisibility(View.GONE);
        }
        
        
        // If the activity is already the target screen, the menu is toggled closed rather than
        // starting a second copy. CLEAR_TOP with SINGLE_TOP reuses an existing instance in the
        // back stack.
        findViewById(R.id.events_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!(MenuBaseActivity.this instanceof EventsActivity)) {
                    Intent intent = new Intent(MenuBaseActivity.this, EventsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } else {
                    getSlidingMenu().toggle();
                }
            }
        });

        findViewById(R.id.venues_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!(MenuBaseActivity.this instanceof VenuesActivity)) {
                    Intent intent = new Intent(MenuBaseActivity.this, VenuesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } else {
                    getSlidingMenu().toggle();
                }
            }
        });

        findViewById(R.id.recent_orders).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Passes the order context along so the next screen can keep the same cart.
                // overridePendingTransition(0,0) removes the transition animation.
                if (!(MenuBaseActivity.this instanceof RecentOrdersActivity)) {
                    Intent intent = new Intent(MenuBaseActivity.this, RecentOrdersActivity.class);
                    intent.putExtra("stadium", mStadium);
                    intent.putExtra("seat_info", mSeatInfo);
                    intent.putExtra("counter", mCounter);
                    intent.putExtra("cart_info", mCartInfo);
                    startActivity(intent);
                    
                    overridePendingTransition(0,0);
                } else {
                    getSlidingMenu().toggle();
                }
            }
        });
        
        findViewById(R.id.account_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at click time, not cached. A logged-out user goes to
                // LoginActivity with the venue id as a string: id 42 gives "42", and no venue
                // gives "0".
                if(User.isUserLoggedIn(MenuBaseActivity.this)){
                    if (!(MenuBaseActivity.this instanceof AccountInfoActivity)) {
                        Intent intent = new Intent(MenuBaseActivity.this, AccountInfoActivity.class);
                        intent.putExtra("stadium", mStadium);
                        intent.putExtra("seat_info", mSeatInfo);
                        intent.putExtra("counter", mCounter);
                        intent.putExtra("cart_info", mCartInfo);
                        startActivity(intent);
                        
                        overridePendingTransition(0,0);
                    } else {
                        getSlidingMenu().toggle();
                    }
                } else {
					Intent intent = new Intent(MenuBaseActivity.this, LoginActivity.class);
					intent.putExtra("venue_id", mStadium!=null?String.valueOf(mStadium.getId()):"0");
					startActivity(intent);
                }
            }
        });
        
        findViewById(R.id.billing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSupportScreen();
            }
        });

        // Only broadcasts. The cleanup happens in afterLogout when the receiver gets the action,
        // so every screen registered for it reacts, this one included.
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        
        findViewById(R.id.toggle_beacons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	// Advertising state lives in shared preferences under "is_beacon_advertising",
            	// default false. When it is on, advertising stops, the flag and label turn off,
            	// and a stop broadcast updates other screens. When it is off, a start is tried
            	// only if Bluetooth is enabled, and the flag and label are set by the listener in
            	// startBeacon. Either way the menu is toggled at the end, even when Bluetooth is
            	// off and nothing starts.
            	boolean isBeaconAdvertising = SharedPreferencesUtil.getSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", false);
            	if(isBeaconAdvertising){
            		ClientBeaconManager.getBeaconManager(MenuBaseActivity.this).stopBeacon();
            		SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", false);
                    Log.d("MenuBase", "*****on toggle of: stop advertising");
                    ((TextView) findViewById(R.id.beacons_status)).setText("OFF");
                    sendStopBeaconBroadCast();
            	}else{
            		if(ClientBeaconManager.getBeaconManager(MenuBaseActivity.this).isBlueToothEnabled()){
            			if(isBeaconAdvertising == false){
                        	startBeacon();
                        	// Sent right after the start request, not from the success callback in
                        	// startBeacon.
                        	sendStartBeaconBroadCast();
                        }
            		}
            	}
            	getSlidingMenu().toggle();
            }
        });
    }
    
    /**
     * On failure the flag is written false and the label set to OFF. On success "first_time" is
     * written false, the flag true and the label ON.
     */
    private void startBeacon(){
    	ClientBeaconManager.getBeaconManager(MenuBaseActivity.this).startBeacon(new ClientBeaconManager.BeaconListener() {
            
            @Override
            public void onFailedToAdverise(int errorId) {
                Log.d("MenuBase", "*****failed to advertised");
                ((TextView) findViewById(R.id.beacons_status)).setText("OFF");
                SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", false);
            }
            
            @Override
            public void onBeaconStartedAdveritising() {
                Log.d("MenuBase", "*****started advertising");
                SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "first_time", false);
                SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", true);
                ((TextView) findViewById(R.id.beacons_status)).setText("ON");
            }
        });
    }

    private void showSignupScreen() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    private void showSupportScreen() {
        Intent intent = new Intent(this, SupportActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }
    
    protected void showLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    protected void logout(){
    	sendLogoutBroadcast();
    }

    /**
     * This BroadcastReceiver gets notified of login, logout, user updates and beacon advertising changes
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant comes first in each equals call, so an intent with a null action
            // matches no branch instead of throwing.
            String action = intent.getAction();
            if ("com.appetizeapp.android.login".equals(action)) {
                afterLogin();
                
                if(mMenuProxy!=null){
                    mMenuProxy.onLogin(MenuBaseActivity.this);
                }
                
            } 
            else if("com.appetizeapp.android.logout".equals(action)){
                afterLogout();
                if(mMenuProxy!=null){
                    mMenuProxy.onLogout(MenuBaseActivity.this);
                }
            }
            else if ("com.appetizeapp.android.user_updated".equals(action)){
                
                // Rebuilds the user from stored data, then has the cart fragment refresh the user
                // it shows.
                mUser = new User(MenuBaseActivity.this);
                //Updating card in Cart Drawer
                Fragment fragment= getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
                if(fragment!=null){
                    ((CartFragment)fragment).updateUser();
                }
                
            }
            else if ("com.appetizeapp.android.stop_advertise".equals(action)){
                ((TextView) findViewById(R.id.beacons_status)).setText("OFF");
            } else if("com.appetizeapp.android.start_advertise".equals(action)){
                ((TextView) findViewById(R.id.beacons_status)).setText("ON");
            }
        }
    };
    
    private void afterLogin(){
        // mUser is refreshed first because the left menu, the subclass hook, the cart fragment and
        // the promo request all read the logged-in user after it.
        mUser = new User(this);
        if (AppUtil.isClientApp(this)) {
            initLeftMenu();
        }
        //Update fragments here and in other content views
        onLogin();
        
        Fragment fragment= getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        if(fragment!=null){
            ((CartFragment)fragment).onLogin();
        }
        
        fetchActivePromoForCurrentUser();
        
    }
    
    protected abstract void onLogin();
    protected abstract void onLogout();
    protected abstract void onUpdateCartInfo(CartInfo cartInfo);
    protected abstract void onUpdateSeatInfo(SeatInfo seatInfo);
    
    protected void fetchActivePromoForCurrentUser(){
        // Runs as an asynchronous Retrofit call using the user id and the session API token. Only
        // the first promo in the list is stored under "promo_code": for [A, B], A's code is saved.
        // A null or empty list leaves any stored code unchanged, and failures are ignored.
        RestClient.getUserApi(this).getActivePromoList(mUser.getId(), false, AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<ArrayList<PromoItem>>() {

            @Override
            public void success(ArrayList<PromoItem> result, Response<ArrayList<PromoItem>> response) {
                if(result!=null && result.size()>0){
                    Log.d("*********", "PromoCode for this user: "+ result.get(0).getPromo_code());
                    SharedPreferencesUtil.putSharedPreferencesString(MenuBaseActivity.this, "promo_code", result.get(0).getPromo_code());
                }
            }

            @Override
            public void failure(final String errorMessage, boolean isError) {
            }
        });
    }
    
    private void afterLogout(){
        Log.d("***", ""+mUser);
        // Clears the stored user data through the application context before the menu and
        // fragments are redrawn for the logged-out state.
        mUser.clear(getApplicationContext());
        if (AppUtil.isClientApp(this)) {
            initLeftMenu();
        }
        
        onLogout();
        Fragment fragment= getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        if(fragment!=null){
            ((CartFragment)fragment).onLogout();
        }
        
        // If the cart drawer is open after logout, it is closed.
        if(getSlidingMenu().isSecondaryMenuShowing()){
            getSlidingMenu().toggle();
        }
    }
    
    /**
     * LocalBroadcastManager delivers only to receivers registered in this app process, including
     * this activity's own receiver.
     */
    private void sendLogoutBroadcast(){
        Intent intent = new Intent("com.appetizeapp.android.logout");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void sendStopBeaconBroadCast(){
        Intent intent = new Intent("com.appetizeapp.android.stop_advertise");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void sendStartBeaconBroadCast(){
        Intent intent = new Intent("com.appetizeapp.android.start_advertise");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    @Override
    public void updateActionBarTotal(String totalString){
        ((TextView)findViewById(R.id.btn_actionbar_cart)).setText(totalString);
    }
    
    
    @Override
    public void updateCartInfo(CartInfo newCartInfo) {
        this.mCartInfo = newCartInfo;
        cartController = new CartCheckoutController(this, newCartInfo);
        BigDecimal totalInDollarsBD = cartController.getTotal();
        String totalString = Money.FORMAT_PRICE.format(totalInDollarsBD);
        ((TextView)findViewById(R.id.btn_actionbar_cart)).setText(totalString);
        onUpdateCartInfo(newCartInfo);
    }
    
    @Override
    public void updateSeatInfo(SeatInfo newSeatInfo) {
        // Stores the seat first so the subclass hook and the log read the new value.
        this.mSeatInfo = newSeatInfo;
        onUpdateSeatInfo(newSeatInfo);
        Log.d("BaseActivity", ""+mSeatInfo);
    }
    
    /**
     * Returns true at the first item in mAllItems whose type is FOOD, DRINK or BUNDLE, and false
     * when the list is null, empty or has none of them.
     */
    protected boolean isFoodOrDrinkOrAlcoholOrMealsOnTheList(){
        if(mAllItems!=null){
            for (Item item : mAllItems) {
                if(item.getType().equals("FOOD") ||
                        item.getType().equals("DRINK") ||
                        item.getType().equals("BUNDLE")){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks the list passed in, not mAllItems, and returns true at the first MERCH item.
     */
    protected boolean isMerchOnTheList(ArrayList<Item> suggestions){
        if(suggestions!=null){
            for (Item item : suggestions) {
                if(item.getType().equals("MERCH")){
                    return true;
                }
            }
        }
        return false;
    }
    protected boolean isMixerOrMixerBuiltOnTheList(){
        if(mAllItems!=null){
            for (Item item : mAllItems) {
                // && binds tighter than ||, so this matches a MIXER item whose getIs_alcohol() is
                // 1, or any MIXER_BUILT item. A MIXER with getIs_alcohol() of 0 does not match,
                // while a MIXER_BUILT item matches whatever its alcohol flag is.
                if(item.getType().equals("MIXER") && item.getIs_alcohol()==1 || item.getType().equals("MIXER_BUILT")){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void updateUser(User user) {
        // Only the field changes; the left menu and the cart fragment are not refreshed here.
        mUser = user;
    }
    
    @Override
    public void updateCounter(Counter counter) {
        mCounter = counter;
        
    }
    @Override
    public void closeCartDrawer() {
        // Acts only while the right drawer is showing, so toggle(true) animates it closed and
        // never opens a closed drawer.
        if(getSlidingMenu().isSecondaryMenuShowing()){
            getSlidingMenu().toggle(true);
        }
    }
    
    

    protected abstract void stopAdavertisingBeacon();
}
