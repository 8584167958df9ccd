/*
 * Hosts the ordering menu screen: a header with a venue image and a carousel of featured items, a
 * tab bar that switches between a food and drink list, a build-a-drink flow and merchandise, and a
 * cart shown in the sliding menu's secondary pane. Items are fetched through AppUtil.getItems, and
 * refreshItemsSuccess stores them in mAllItems, tallies per-type counts onto mStadium, rebuilds
 * the tabs and then reopens the current tab or picks a first screen. Each tab is a fragment placed
 * in R.id.simple_fragment under its class simple name. Later cart, seat and item updates find the
 * live tab by that tag and push mAllItems and mCartInfo into it. The nested ItemPresenter drives
 * the carousel; onCreate builds it, and onStart and onStop start and stop it.
 */
package com.valtetro.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Image;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.fragments.BuildDrinkFragment;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.fragments.ItemsRefreshable;
import com.valtetro.android.fragments.MenuFragment;
import com.valtetro.android.fragments.MerchFragment;
import com.valtetro.android.fragments.OnRefreshItemsListener;
import com.valtetro.android.fragments.PickGarnishFragment;
import com.valtetro.android.fragments.PickMixerFragment;
import com.valtetro.android.fragments.SelectMixerFragment;
import com.valtetro.android.graphics.drawable.CircularProgressIndicatorDrawable;
import com.valtetro.android.graphics.drawable.RoundRectangularProgressIndicatorDrawable;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callback interfaces that its fragments and dialogs use to reach it: build-drink
 * navigation, mixer and garnish selection, cart add and remove, action-bar settings,
 * phone-permission requests and item refresh.
 */
public class MainActivity extends MenuBaseActivity implements BuildDrinkFragment.BuildDrinkDetailListner,
        SelectMixerFragment.SwitchDrinkScreenListner, MenuFragment.AddRemoveItemListener, ActionBarSettings,
        DialogUtil.OnRequestPermissionListener, ItemsRefreshable {

    private static final String TAG = "MainActivity";
    /**
     * Tab last chosen through selectBtnMenuLayout, and null until a tab is first selected.
     * refreshItemsTabs reads it to reopen the same tab after a reload.
     */
    private MenuScreenType currentMenuScreenType;
    /**
     * default is false
     */
    private boolean isSelected;
    /**
     * Unselected and selected icon for each tab button, tinted from the color configurator during
     * initActionBar. selectBtnMenuLayout swaps between each pair, so these stay null until
     * initActionBar has run.
     */
    private Drawable mMenuIconNormalMenu, mMenuIconSelectedMenu;
    private Drawable mMenuIconNormalDrink, mMenuIconSelectedDrink;
    private Drawable mMenuIconNormalMerch, mMenuIconSelectedMerch;
    /**
     * Carousel driver. initRevolvingImage replaces it, after stopping the old one, each time it
     * finds featured items, and leaves it null when there are none, which is why onStart and
     * onStop check for null.
     */
    private ItemPresenter itemPresenter;
    /**
     * Request code for ItemDetailsActivity. onActivityResult only merges results that carry this
     * code.
     */
    public static final int ITEM_DETAILS = 1023;
    /**
     * Holds at most one pending phone-number request. A second onRequestPermission before the
     * result arrives replaces the first, and the field is cleared once the request is answered.
     */
    private DialogUtil.OnRequestPhoneNumberPermissionResultListener mOnRequestPhoneNumberPermissionResultListener;
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private static final int REQUEST_READ_PHONE_STATE = 32;
    private Dialog mPg;
    /**
     * Reacts to the checkout-complete local broadcast by closing the cart pane if it is open and
     * choosing the first screen again from the current items. It is registered only between
     * onStart and onStop, so a broadcast sent while the activity is stopped is not received.
     */
    private final BroadcastReceiver mBroadcastReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.appetizeapp.android.checkout_complete".equals(intent.getAction())) {
                if (getSlidingMenu().isSecondaryMenuShowing()) {
                    getSlidingMenu().toggle(true);
                }
                selectFirstScreen(mAllItems);
            }
        }
    };

    /**
     * The steps run in a fixed order. The layout must exist before initActionBar looks up views,
     * and initActionBar loads the tab icons before showFoodScreen selects a tab. The carousel is
     * only built here and is started later in onStart. Client apps, and the case with no menu
     * proxy, get the bare layout; otherwise the proxy wraps the layout in its navigation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtil.isClientApp(this) || mMenuProxy == null) {
            setContentView(R.layout.main);
        } else {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.main);
        }

        if (User.isUserLoggedIn(this)) {
            fetchActivePromoForCurrentUser();
        }

        initActionBar();
        initRevolvingImage();
        showFoodScreen();
    }

    /**
     * Sets tab visibility from the current items, then opens the first screen. It is called only
     * from onCreate.
     */
    private void showFoodScreen() {
        initializeTabs();
        selectFirstScreen(mAllItems);
    }

    /**
     * Restarting the presenter here resets both image views and continues the rotation from the
     * next item in order, so returning from the background resumes the cycle rather than the exact
     * frame that was showing.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register mBroadcastReceiver to receive checkout-complete broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.appetizeapp.android.checkout_complete"));
        if (itemPresenter != null) itemPresenter.startPresentation();
    }

    /**
     * stopPresentation only raises a flag. A countdown or flip that is already running still
     * completes and may flip once more, after which loadHiddenImage returns early and no further
     * cycle starts.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (itemPresenter != null) itemPresenter.stopPresentation();
    }

    /**
     * Keeps the user on the same tab across a reload when that kind of item still exists, and
     * otherwise falls back to selectFirstScreen. For example, if the merch tab is open and the
     * reload returns no merch, the first condition fails and the first screen is chosen again. A
     * null currentMenuScreenType matches no branch and also falls through to selectFirstScreen.
     */
    private void refreshItemsTabs() {

        initializeTabs();

        if (MenuScreenType.MERCH_MENU == currentMenuScreenType && AppUtil.isMerchOnItemList(mAllItems)) {
            selectBtnMenuLayout(MenuScreenType.MERCH_MENU);
            showMerchFragment();
        } else if (MenuScreenType.FOOD_MENU == currentMenuScreenType && AppUtil.isFoodOrDrinkOrAlcoholOrMealsOnTheList(mAllItems)) {
            selectBtnMenuLayout(MenuScreenType.FOOD_MENU);
            showMenuFragment();
        } else if (MenuScreenType.BUILD_DRINK_MENU == currentMenuScreenType && AppUtil.isMixerOrMixerBuiltOnItemList(mAllItems)) {
            selectBtnMenuLayout(MenuScreenType.BUILD_DRINK_MENU);
            showBuildDrinkFragment();
        } else
            selectFirstScreen(mAllItems);
    }

    /**
     * Failure path of refreshItems. OK retries the whole fetch, so repeated failures keep
     * reopening this dialog until the user cancels. Cancel only closes the cart pane, and
     * mAllItems keeps the previous list because this path never touches it.
     */
    private void refreshItemsFailure(String err) {
        if (AppetizeSession.getInstance(this).getAppetizeSettings().getAppetizeLogEnabled())
            Log.d("APPETIZE_SDK_LOG", "Get items failed");

        AppUtil.showErrorDialog(err, MainActivity.this, new AppUtil.DialogListener() {
            @Override
            public void onOkClick() {
                refreshItems();
            }

            @Override
            public void onCancelClick() {
                if(getSlidingMenu().isSecondaryMenuShowing()) {
                    getSlidingMenu().toggle(true);
                }
            }
        });
    }

    /**
     * Success path of refreshItems. It replaces mAllItems, closes the cart pane and stores
     * per-type counts on mStadium. It then saves the list for offline use if enabled, rebuilds the
     * tabs, and pushes the new list to every attached fragment that listens for refreshes. The
     * counts are stored before refreshItemsTabs runs because selectFirstScreenWithConditions reads
     * them from mStadium rather than from the list.
     */
    private void refreshItemsSuccess(ArrayList<Item> items) {

        mAllItems = items;
        if (AppetizeSession.getInstance(this).getAppetizeSettings().getAppetizeLogEnabled()) {
            if (mAllItems != null && mAllItems.size() > 0) {
                Log.d("APPETIZE_SDK_LOG", "Parsed " + items.size() + " Items");

                showItemsPerTypeLogs(mAllItems);
            } else {
                Log.d("APPETIZE_SDK_LOG", "No Items Parsed");
            }
        }

        if (getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().toggle(true);
        }

        // Counting rules: alcohol counts every item with is_alcohol == 1 whatever its type, while
        // drink counts only non-alcoholic DRINK items, so an alcoholic drink is counted once, as
        // alcohol. Example: FOOD, DRINK with is_alcohol 1, DRINK with is_alcohol 0 and MIXER give
        // food 1, drink 1, alcohol 1, mixer 1, merch 0 and bundle 0. Types are matched
        // case-sensitively.
        int count_alcohol = 0;
        int count_mixer = 0;
        int count_food = 0;
        int count_drink = 0;
        int count_merch = 0;
        int count_bundle = 0;

        for (int i = 0; i < mAllItems.size(); i++) {

            // Caches the add-on list size on each item, using 0 when the list is null.
            if (mAllItems.get(i).getAdditional_items() != null) {
                mAllItems.get(i).setAdditionalItemCount(mAllItems.get(i).getAdditional_items().size());
            } else {
                mAllItems.get(i).setAdditionalItemCount(0);
            }

            if (mAllItems.get(i).getIs_alcohol() == 1)
                count_alcohol++;

            if ("MIXER".equals(mAllItems.get(i).getType()))
                count_mixer++;

            if ("FOOD".equals(mAllItems.get(i).getType()))
                count_food++;

            if ("DRINK".equals(mAllItems.get(i).getType()) && mAllItems.get(i).getIs_alcohol() != 1)
                count_drink++;

            if ("MERCH".equals(mAllItems.get(i).getType()))
                count_merch++;

            if ("BUNDLE".equals(mAllItems.get(i).getType()))
                count_bundle++;
        }

        // The alcohol count is only logged. mStadium receives the other five counts.
        Log.d(TAG, "Alcoholic Drinks: " + count_alcohol);


        mStadium.setMixerCount(count_mixer);
        mStadium.setFoodCount(count_food);
        mStadium.setDrinkCount(count_drink);
        mStadium.setMerchCount(count_merch);
        mStadium.setBundle_count(count_bundle);
        //On success, save items local if Offline Mode enabled
        if(AppetizeSession.getInstance(this).getAppetizeSettings().getItemsOfflineModeEnabled()) {
            // A seat id of -1 is passed when no seat has been chosen.
            AppUtil.saveItemsList(this, mAllItems, mStadium.getId(), mCounter.getId(), mSeatInfo != null ? mSeatInfo.getSeatId() : -1L);
            if (AppetizeSession.getInstance(this).getAppetizeSettings().getItemsImagesOfflinePreDownloadEnabled()) {
                // Image pre-download happens only when offline saving is also on. It runs over an
                // array built from mAllItems, so later changes to which items the list holds do
                // not reach the download.
                Item[] itemsRefreshedArray = mAllItems.toArray(new Item[mAllItems.size()]);
                BackgroundImageDownloader imageDownloader = new BackgroundImageDownloader(this);
                imageDownloader.execute(itemsRefreshedArray);
            }
        }

        refreshItemsTabs();

        //Refresh items to all fragments attached
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Goes beyond the current tab: any attached, non-null fragment that implements
        // OnRefreshItemsListener receives the new stadium and list.
        if(fragments!=null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded() && fragment instanceof OnRefreshItemsListener) {
                    ((OnRefreshItemsListener) fragment).onRefreshItems(mStadium, mAllItems);
                }
            }
        }
    }

    /**
     * Fetches items for the current stadium, counter and seat, and routes the outcome to
     * refreshItemsSuccess or refreshItemsFailure. The retry button of the failure dialog also
     * comes back through this method.
     */
    @Override
    public void refreshItems() {
        AppUtil.getItems(MainActivity.this, true, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
            @Override
            public void onSuccess(ArrayList<Item> items) {
                refreshItemsSuccess(items);
            }

            @Override
            public void onFailure(String err) {
                refreshItemsFailure(err);
            }
        });
    }

    /**
     * Stores the listener before asking, so that onRequestPermissionsResult can answer it when the
     * system dialog's result arrives later.
     */
    @Override
    public void onRequestPermission(DialogUtil.OnRequestPhoneNumberPermissionResultListener onRequestPhoneNumberPermissionResultListener) {
        mOnRequestPhoneNumberPermissionResultListener = onRequestPhoneNumberPermissionResultListener;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
    }

    /**
     * Checks the permission itself rather than reading grantResults. It then answers the stored
     * listener once, with the line-1 number when granted or an empty string otherwise, and clears
     * it. A result that arrives with no stored listener is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                if(mOnRequestPhoneNumberPermissionResultListener != null)
                {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager telephonyManager =((TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE ));
                        // The number is passed on exactly as TelephonyManager returns it, which
                        // can be null when the device holds none.
                        String phoneNumber = telephonyManager.getLine1Number();
                        mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber(phoneNumber);
                    } else {
                        mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber("");
                    }
                    mOnRequestPhoneNumberPermissionResultListener = null;
                }

                break;
        }
    }

    /**
     * Logging-only twin of the tally in refreshItemsSuccess, using the same counting rules. It
     * also sets each item's additional-item count, which the caller then sets again in its own
     * loop. BUNDLE items are reported under the meals label.
     */
    private void showItemsPerTypeLogs(ArrayList<Item> items) {

        int count_alcohol = 0;
        int count_mixer = 0;
        int count_food = 0;
        int count_drink = 0;
        int count_merch = 0;
        int count_bundle = 0;

        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).getAdditional_items() != null) {
                items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
            } else {
                items.get(i).setAdditionalItemCount(0);
            }

            if (items.get(i).getIs_alcohol() == 1)
                count_alcohol++;

            if ("MIXER".equals(items.get(i).getType()))
                count_mixer++;

            if ("FOOD".equals(items.get(i).getType()))
                count_food++;

            if ("DRINK".equals(items.get(i).getType()) && items.get(i).getIs_alcohol() != 1)
                count_drink++;

            if ("MERCH".equals(items.get(i).getType()))
                count_merch++;

            if ("BUNDLE".equals(items.get(i).getType()))
                count_bundle++;
        }

        Log.d("APPETIZE_SDK_LOG", "Parsed " + count_food + " Food Items");
        Log.d("APPETIZE_SDK_LOG", "Parsed " + count_drink + " Drink Items");
        Log.d("APPETIZE_SDK_LOG", "Parsed " + count_alcohol + " Alcohol Items");
        Log.d("APPETIZE_SDK_LOG", "Parsed " + count_mixer + " Mixer Items");
        Log.d("APPETIZE_SDK_LOG", "Parsed " + count_merch + " Merch Items");
        Log.d("APPETIZE_SDK_LOG", "Parsed " + count_bundle + " Meals Items");
    }

    /**
     * Chooses the opening tab. A counter with vendor type 1 only ever shows merch. For any other
     * counter, the first_screen value steers the choice, matched case-insensitively, and each
     * named tab is used only if matching items exist. Example: first_screen "MIXER" with no mixers
     * but some food skips the mixer branch and opens the food tab through the later condition.
     */
    private void selectFirstScreen(ArrayList<Item> items) {

        if (mCounter != null && mCounter.getVendor_type() == 1) {
            if (items != null && items.size() > 0 && isMerchOnTheList(items)) {
                selectBtnMenuLayout(MenuScreenType.MERCH_MENU);
                showMerchFragment();
            } else {
                // With nothing to show for this vendor type, the activity closes once the user
                // dismisses the alert.
                AppUtil.showAlertWithOkButton(
                        getString(R.string.appetize_vendor_type_server_no_vendors_error_text),
                        this, new AppUtil.DialogOKListener() {
                            @Override
                            public void onOkClick() {
                                finish();
                            }
                        }
                );
            }
        } else {
            // A null first_screen hands the choice to the count-based order in
            // selectFirstScreenWithConditions.
            if(mCounter.getFirst_screen() == null) {
                selectFirstScreenWithConditions(items);
            } else if ("MERCH".equalsIgnoreCase(mCounter.getFirst_screen()) && AppUtil.isMerchOnItemList(mAllItems)) {
                selectBtnMenuLayout(MenuScreenType.MERCH_MENU);
                showMerchFragment();
            } else if ("MIXER".equalsIgnoreCase(mCounter.getFirst_screen()) && AppUtil.isMixerOrMixerBuiltOnItemList(mAllItems)) {
                selectBtnMenuLayout(MenuScreenType.BUILD_DRINK_MENU);
                showBuildDrinkFragment();
            } else if (mCounter.getFirst_screen().length() == 0 || AppUtil.isFoodOrDrinkOrAlcoholOrMealsOnTheList(mAllItems)) {
                selectBtnMenuLayout(MenuScreenType.FOOD_MENU);
                showMenuFragment();
            } else {
                // Reached when first_screen names a tab whose items are missing and no food-type
                // item exists either. The activity ends after OK.
                AppUtil.showAlertWithOkButton(
                        getString(R.string.appetize_vendor_type_server_no_vendors_error_text),
                        this, new AppUtil.DialogOKListener() {
                            @Override
                            public void onOkClick() {
                                finish();
                            }
                        }
                );
            }
        }
    }

    /**
     * Priority order is food or drink, then merch, then mixer. It uses the counts that
     * refreshItemsSuccess stored on mStadium, not the list argument. When all three counts are
     * zero, no tab is selected and no fragment is shown. Example: food 0, drink 0, merch 2 and
     * mixer 5 opens merch.
     */
    private void selectFirstScreenWithConditions(ArrayList<Item> mAllItems) {
        if (mStadium.getFoodCount() > 0 || mStadium.getDrinkCount() > 0) {
            selectBtnMenuLayout(MenuScreenType.FOOD_MENU);
            showMenuFragment();
        } else if (mStadium.getMerchCount() > 0) {
            selectBtnMenuLayout(MenuScreenType.MERCH_MENU);
            showMerchFragment();
        } else if (mStadium.getMixerCount() > 0) {
            selectBtnMenuLayout(MenuScreenType.BUILD_DRINK_MENU);
            showBuildDrinkFragment();
        }
    }

    /**
     * Shows one button per kind of item present and sizes the bar through the weight sum, which
     * starts at 3 and drops by one for each hidden button. With food and mixers but no merch, the
     * weight is 2 and the two buttons share the row. With only one kind, the weight is 1 and the
     * whole bar is hidden, since there is nothing to switch between. A null item list hides the
     * bar, and a null mStadium leaves every view as it was.
     */
    private void initializeTabs() {
        if (mStadium != null) {
            if (mAllItems != null) {
                boolean haveMenu = isFoodOrDrinkOrAlcoholOrMealsOnTheList();
                boolean haveMerch = isMerchOnTheList(mAllItems);
                boolean haveMixer = isMixerOrMixerBuiltOnTheList();

                float weight = 3;

                View b = findViewById(R.id.btn_menu_layout);
                if (haveMenu) {
                    b.setVisibility(View.VISIBLE);
                    // Listeners are set again on each call. setOnClickListener replaces the
                    // previous listener, so repeated rebuilds do not stack handlers.
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectBtnMenuLayout(MenuScreenType.FOOD_MENU);
                            showMenuFragment();
                        }
                    });
                } else {
                    weight -= 1;
                    b.setVisibility(View.GONE);
                }

                b = findViewById(R.id.btn_drink_layout);
                if (haveMixer) {
                    b.setVisibility(View.VISIBLE);

                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectBtnMenuLayout(MenuScreenType.BUILD_DRINK_MENU);

                            showBuildDrinkFragment();
                        }
                    });
                } else {
                    weight -= 1;
                    b.setVisibility(View.GONE);
                }

                b = findViewById(R.id.btn_merch);
                if (haveMerch) {
                    b.setVisibility(View.VISIBLE);

                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectBtnMenuLayout(MenuScreenType.MERCH_MENU);

                            showMerchFragment();
                        }
                    });
                } else {
                    weight -= 1;
                    b.setVisibility(View.GONE);
                }

                LinearLayout btnLayout = (LinearLayout) findViewById(R.id.btn_layout);
                btnLayout.setWeightSum(weight);

                if ((int) weight <= 1) {
                    findViewById(R.id.btn_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.btn_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The header image prefers the counter's image URL, then the stadium's, and otherwise gets a
     * null URL with the stub placeholder. The carousel is built only when featuredItems finds
     * something. Otherwise its container is made INVISIBLE, which keeps its space in the layout.
     */
    private void initRevolvingImage() {

        if (mCounter != null && mCounter.getImage_url() != null && mCounter.getImage_url().length() > 0) {
            MImageLoader.displayImage(this, mCounter.getImage_url(), (ImageView) findViewById(R.id.venue_image), R.drawable.event_stub);
        } else if (mStadium != null && mStadium.getImageUrl() != null && mStadium.getImageUrl().length() > 0) {
            MImageLoader.displayImage(this, mStadium.getImageUrl(), (ImageView) findViewById(R.id.venue_image), R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.venue_image), R.drawable.event_stub);
        }
        View revolvingView = findViewById(R.id.revolving_imageview);
        if (revolvingView != null) {
            List<Item> items = featuredItems(mAllItems);
            Log.d("********", "***********InitViews: " + items.size());
            if (items != null && items.size() > 0) {
                revolvingView.setVisibility(View.VISIBLE);
                // Both image views share one listener. It opens details for the Item that the
                // presenter stored as the tapped view's tag, so a tap opens whatever item that
                // view currently shows.
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemDetailsView((Item) v.getTag());
                    }
                };
                ImageView itemImage1 = (ImageView) findViewById(R.id.imageView1);
                ImageView itemImage2 = (ImageView) findViewById(R.id.imageView2);
                itemImage1.setOnClickListener(l);
                itemImage2.setOnClickListener(l);
                // The previous presenter is stopped before it is replaced, so it schedules no
                // further cycles. The new one is not started here; onStart starts it.
                if (itemPresenter != null) itemPresenter.stopPresentation();
                itemPresenter = new ItemPresenter(this,
                        items,
                        (ImageView) findViewById(R.id.imageView1), (ImageView) findViewById(R.id.imageView2),
                        (ImageView) findViewById(R.id.progressBar));

            } else {
                revolvingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Passes the full menu context plus the tapped item. The result comes back to onActivityResult
     * under ITEM_DETAILS, and overridePendingTransition(0, 0) removes the window transition.
     */
    private void showItemDetailsView(Item item) {
        Intent itemIntent = new Intent(MainActivity.this, ItemDetailsActivity.class);
        itemIntent.putExtra("counter", mCounter);
        itemIntent.putExtra("stadium", mStadium);
        itemIntent.putExtra("seat_info", mSeatInfo);
        itemIntent.putParcelableArrayListExtra("item", mAllItems);
        itemIntent.putExtra("clicked_item", item);
        itemIntent.putExtra("cart_info", mCartInfo);
        startActivityForResult(itemIntent, ITEM_DETAILS);
        overridePendingTransition(0, 0);
    }

    /**
     * Each tab method replaces whatever is in R.id.simple_fragment, overlays added there included,
     * so afterwards only the new tab is attached to that container. Its tag is the class simple
     * name, which the update methods use to find it. commitAllowingStateLoss lets the switch
     * happen even after state has been saved, though the change can then be lost if the activity
     * is restored.
     */
    private void showMenuFragment() {
        Fragment f = new MenuFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("item", mAllItems);
        b.putParcelable("counter", mCounter);
        b.putParcelable("stadium", mStadium);
        b.putParcelable("seat_info", mSeatInfo);
        b.putParcelable("cart_info", mCartInfo);
        f.setArguments(b);
        getSupportFragmentManager().beginTransaction().replace(R.id.simple_fragment, f, MenuFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Same arguments as the food tab, under the BuildDrinkFragment tag.
     */
    private void showBuildDrinkFragment() {
        Fragment f = new BuildDrinkFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("item", mAllItems);
        b.putParcelable("counter", mCounter);
        b.putParcelable("stadium", mStadium);
        b.putParcelable("seat_info", mSeatInfo);
        b.putParcelable("cart_info", mCartInfo);
        f.setArguments(b);
        getSupportFragmentManager().beginTransaction().replace(R.id.simple_fragment, f, BuildDrinkFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Same arguments again, under the MerchFragment tag.
     */
    private void showMerchFragment() {
        Fragment f = new MerchFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("item", mAllItems);
        b.putParcelable("counter", mCounter);
        b.putParcelable("stadium", mStadium);
        b.putParcelable("seat_info", mSeatInfo);
        b.putParcelable("cart_info", mCartInfo);
        f.setArguments(b);
        getSupportFragmentManager().beginTransaction().replace(R.id.simple_fragment, f, MerchFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Records the tab, then marks only the matching button and its separator as selected and gives
     * that button the tinted selected icon; the other two get the normal icon and are deselected.
     * It does not change fragments, so callers pair it with a show method. NONE matches no button,
     * so it deselects all three.
     */
    public void selectBtnMenuLayout(MenuScreenType i) {
        this.currentMenuScreenType = i;
        findViewById(R.id.btn_menu).setSelected(i == MenuScreenType.FOOD_MENU);
        ((Button) findViewById(R.id.btn_menu)).setCompoundDrawablesWithIntrinsicBounds(null, i == MenuScreenType.FOOD_MENU ? mMenuIconSelectedMenu : mMenuIconNormalMenu, null, null);

        findViewById(R.id.sep11).setSelected(i == MenuScreenType.FOOD_MENU);

        findViewById(R.id.btn_drink).setSelected(i == MenuScreenType.BUILD_DRINK_MENU);
        ((Button) findViewById(R.id.btn_drink)).setCompoundDrawablesWithIntrinsicBounds(null, i == MenuScreenType.BUILD_DRINK_MENU ? mMenuIconSelectedDrink : mMenuIconNormalDrink, null, null);

        findViewById(R.id.sep12).setSelected(i == MenuScreenType.BUILD_DRINK_MENU);

        findViewById(R.id.btn_merch).setSelected(i == MenuScreenType.MERCH_MENU);
        ((Button) findViewById(R.id.btn_merch)).setCompoundDrawablesWithIntrinsicBounds(null, i == MenuScreenType.MERCH_MENU ? mMenuIconSelectedMerch : mMenuIconNormalMerch, null, null);

        findViewById(R.id.sep13).setSelected(i == MenuScreenType.MERCH_MENU);
    }

    /**
     * Sets up the logo, hamburger and cart items, the cart button and the tab icons. The cart
     * button tells an existing CartFragment to refresh its login and checkout buttons and its
     * label before the secondary pane opens, so the pane shows current state.
     */
    private void initActionBar() {
        getSlidingMenu().setTouchModeAbove(1);
        actionBarSetupHelper.showAppLogo();
        actionBarSetupHelper.showHamburgerMenu();
        actionBarSetupHelper.showCart();

        findViewById(R.id.btn_actionbar_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());

                if(fragment != null) {
                    CartFragment currentFragment = (CartFragment) fragment;
                    currentFragment.updateLoginCheckoutButtons();
                    currentFragment.updateThanksUsingAmexLabel();
                }

                getSlidingMenu().showSecondaryMenu(true);
            }
        });

        // Non-client apps take their left button from a proxy; client apps keep the helper's
        // defaults.
        if(!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }

        setColorFromColorConfigurator();
        setupActionBarButtonColorsIfTheyExist();
    }

    private void setColorFromColorConfigurator(){
        setColorsFromColorConfiguratorForTopButtons();
    }

    /**
     * Loads the icons for all three tabs. This must run before selectBtnMenuLayout, which applies
     * them.
     */
    private void setColorsFromColorConfiguratorForTopButtons() {
        setColorsFromColorConfiguratorForMenuButton();
        setColorsFromColorConfiguratorForBuildDrinkButton();
        setColorsFromColorConfiguratorForMerchButton();
    }

    /**
     * Loads both merch icons, using the two-argument getDrawable from LOLLIPOP_MR1 on, and tints
     * them with the configured unselected and selected colors. The unselected merch icon is tinted
     * with a MULTIPLY filter directly rather than through AppUtil.getColorFilterWithColor. The
     * separator sep13 and the button text get the same color pair for their selected and normal
     * states.
     */
    private void setColorsFromColorConfiguratorForMerchButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMenuIconNormalMerch = (getResources().getDrawable(R.drawable.merch, null));
        } else {
            mMenuIconNormalMerch = (getResources().getDrawable(R.drawable.merch));
        }
        mMenuIconNormalMerch.setColorFilter(AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor(), PorterDuff.Mode.MULTIPLY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMenuIconSelectedMerch = (getResources().getDrawable(R.drawable.merch_selected, null));
        } else {
            mMenuIconSelectedMerch = (getResources().getDrawable(R.drawable.merch_selected));
        }
        mMenuIconSelectedMerch.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor()));
        AppUtil.setBtnDrawableForView(findViewById(R.id.sep13), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor(), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor());
        AppUtil.setBtnTextColorDrawable((Button)findViewById(R.id.btn_merch), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor(), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor());
    }

    /**
     * Same pattern for the food tab: normal and selected icons, then separator sep11 and the menu
     * button's text colors.
     */
    private void setColorsFromColorConfiguratorForMenuButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMenuIconNormalMenu = (getResources().getDrawable(R.drawable.menu_icon, null));
        } else {
            mMenuIconNormalMenu = (getResources().getDrawable(R.drawable.menu_icon));
        }
        mMenuIconNormalMenu.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMenuIconSelectedMenu = (getResources().getDrawable(R.drawable.menu_icon_selected, null));
        } else {
            mMenuIconSelectedMenu = (getResources().getDrawable(R.drawable.menu_icon_selected));
        }
        mMenuIconSelectedMenu.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor()));
        AppUtil.setBtnDrawableForView(findViewById(R.id.sep11), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor(), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor());
        AppUtil.setBtnTextColorDrawable((Button)findViewById(R.id.btn_menu), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor(), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor());
    }

    /**
     * Same pattern for the build-drink tab, with separator sep12.
     */
    private void setColorsFromColorConfiguratorForBuildDrinkButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMenuIconNormalDrink = (getResources().getDrawable(R.drawable.build_icon, null));
        } else {
            mMenuIconNormalDrink = (getResources().getDrawable(R.drawable.build_icon));
        }
        mMenuIconNormalDrink.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMenuIconSelectedDrink = (getResources().getDrawable(R.drawable.build_icon_selected, null));
        } else {
            mMenuIconSelectedDrink = (getResources().getDrawable(R.drawable.build_icon_selected));
        }
        mMenuIconSelectedDrink.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor()));
        AppUtil.setBtnDrawableForView(findViewById(R.id.sep12), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor(), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor());
        AppUtil.setBtnTextColorDrawable((Button)findViewById(R.id.btn_drink), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconSelectedColor(), AppetizeSession.getInstance(this).getColorConfigurator().getItems().getMenuTypeIconUnselectedColor());
    }

    /**
     * Three modes. A menu proxy turns the left button into a drawer toggle. A back proxy shows a
     * close button that first checks the cart. With neither, the toolbar is hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.mMenuProxy.handleNavigationDrawer(MainActivity.this);
                }
            });
        } else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkItesmAreInCart();
                }
            });
        } else {
            ((Toolbar) findViewById(R.id.actionBar)).setVisibility(View.GONE);
        }
    }

    /**
     * With no cart, or an empty one, the back proxy handles navigation. Otherwise the user must
     * confirm leaving, and OK finishes the activity directly instead of going through the proxy;
     * Cancel keeps everything as it is.
     */
    private void checkItesmAreInCart() {
        if (mCartInfo == null || mCartInfo.getCartItems().size() <= 0) {
            mOnBackProxy.onNavigationPress(MainActivity.this);
        } else {
            AppUtil.showAlertDialog(getString(R.string.items_in_the_cart), this, new AppUtil.DialogListener() {

                @Override
                public void onOkClick() {
                    finish();
                }

                @Override
                public void onCancelClick() {

                }
            });
        }
    }

    /**
     * Keeps the items marked show_in_browse that have at least one image, in list order. Null or
     * empty input gives an empty list, never null, so the caller can call size() on the result
     * before any check.
     */
    private ArrayList<Item> featuredItems(ArrayList<Item> items) {
        ArrayList<Item> filteredItems = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isShow_in_browse() && items.get(i).getImages() != null && items.get(i).getImages().size() > 0) {
                    filteredItems.add(items.get(i));
                }
            }
        }
        return filteredItems;
    }

    /**
     * Adds the mixer selection screen over the build-drink tab rather than replacing it, and
     * records it on the back stack, so back removes it and reveals the tab underneath. The chosen
     * mixer and the candidate mixers travel as extra arguments.
     */
    @Override
    public void showBuildDrinkListener(Item selectedMixer,
                                       ArrayList<Item> pickMixers) {
        Fragment fragment = new SelectMixerFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("item", mAllItems);
        args.putParcelable("counter", mCounter);
        args.putParcelable("stadium", mStadium);
        args.putParcelable("seat_info", mSeatInfo);
        args.putParcelable("cart_info", mCartInfo);
        args.putParcelable("selected_item", selectedMixer);
        args.putParcelableArrayList("mixer_item", pickMixers);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.simple_fragment, fragment, SelectMixerFragment.class.getSimpleName());
        transaction.addToBackStack(SelectMixerFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * The mixer picker goes into R.id.full_fragment, a separate container from the tabs, and is
     * removed by back like the selection screen.
     */
    @Override
    public void pickMixerScreen(ArrayList<Item> mixerItem) {
        Fragment fragment = new PickMixerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("item", mAllItems);
        args.putParcelable("counter", mCounter);
        args.putParcelable("stadium", mStadium);
        args.putParcelable("seat_info", mSeatInfo);
        args.putParcelable("cart_info", mCartInfo);
        args.putParcelableArrayList("mixer_item", mixerItem);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.full_fragment, fragment, PickMixerFragment.class.getSimpleName());
        transaction.addToBackStack(PickMixerFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Garnish picker: passes the unselected options of one type and those already chosen, placed
     * in the full-screen container with its own back-stack entry.
     */
    @Override
    public void pickGarnishScreen(ArrayList<AdditionalItem> additionalItemsOfType, ArrayList<AdditionalItem> alreadySelectedAdditionalItems) {
        Fragment fragment = new PickGarnishFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("item", mAllItems);
        args.putParcelable("counter", mCounter);
        args.putParcelable("stadium", mStadium);
        args.putParcelable("seat_info", mSeatInfo);
        args.putParcelable("cart_info", mCartInfo);
        args.putParcelableArrayList("unselected_additional_items", additionalItemsOfType);
        args.putParcelableArrayList("selected_additional_items", alreadySelectedAdditionalItems);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.full_fragment, fragment, PickGarnishFragment.class.getSimpleName());
        transaction.addToBackStack(PickGarnishFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Forwards a picked mixer to the open selection screen, found by tag. If that screen is gone,
     * the pick is dropped.
     */
    @Override
    public void showSelectedMixer(Item selectedMixer) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SelectMixerFragment.class.getSimpleName());
        if (fragment != null) {
            SelectMixerFragment f = (SelectMixerFragment) fragment;
            f.showSelectedMixer(selectedMixer);
        }
    }

    /**
     * Same forwarding for the garnish choice of one type.
     */
    @Override
    public void showSelectedGarnishes(AdditionalItem type, ArrayList<AdditionalItem> unSelectedGarnishes, ArrayList<AdditionalItem> selectedGarnishes) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SelectMixerFragment.class.getSimpleName());
        if (fragment != null) {
            SelectMixerFragment f = (SelectMixerFragment) fragment;
            f.showSelectedGarnishes(type, unSelectedGarnishes,selectedGarnishes);
        }
    }

    /**
     * Cart changes reach the cart only through a CartFragment found by tag. When none is attached,
     * the change is ignored here.
     */
    @Override
    public void onAddItem(ItemCart itemCart) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        if (fragment != null) {
            CartFragment f = (CartFragment) fragment;
            f.onAddItemToCart(itemCart);
        }
    }

    /**
     * Removal is forwarded the same way and dropped when no CartFragment is attached.
     */
    @Override
    public void onRemoveItem(ItemCart itemCart) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        if (fragment != null) {
            CartFragment f = (CartFragment) fragment;
            f.onRemoveItemFromCart(itemCart);
        }
    }

    /**
     * Mixer cart entries use their own CartFragment entry point, under the same rule.
     */
    @Override
    public void onAddMixerItem(ItemCart mixerItemCart) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        if (fragment != null) {
            CartFragment f = (CartFragment) fragment;
            f.onAddMixerItemtoCart(mixerItemCart);
        }
    }

    /**
     * Only client apps rebuild the left menu on logout.
     */
    @Override
    protected void onLogout() {
        if(AppUtil.isClientApp(this)) {
            initLeftMenu();
        }
    }

    @Override
    protected void onLogin() {
    }

    /**
     * Merges an item edited in the details screen. The first list entry with the same id is
     * replaced by the returned copy, the returned cart entry is added through onAddItem, and the
     * visible tab is refreshed. Tabs are probed in the order menu, merch, build drink, and since
     * they share one container only one can be found. If no entry has the id, the list stays
     * unchanged but the cart entry is still added. Every result, matched or not, is passed to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ITEM_DETAILS) {
            if (data != null && resultCode == RESULT_OK) {
                Item item = data.getParcelableExtra("single_item");
                ItemCart selectedCartItem = data.getParcelableExtra("item_cart");

                for (int i = 0; i < mAllItems.size(); i++) {
                    //Update in list.
                    if (mAllItems.get(i).getId() == item.getId()) {
                        mAllItems.set(i, item);
                        break;
                    }

                }

                onAddItem(selectedCartItem);

                Fragment fragment = getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getSimpleName());
                if (fragment != null) {
                    ((MenuFragment) fragment).updateValues(mCartInfo, mAllItems);
                } else {
                    fragment = getSupportFragmentManager().findFragmentByTag(MerchFragment.class.getSimpleName());
                    if (fragment != null) {
                        ((MerchFragment) fragment).updateValues(mCartInfo, mAllItems);
                    } else {
                        fragment = getSupportFragmentManager().findFragmentByTag(BuildDrinkFragment.class.getSimpleName());
                        if (fragment != null) {
                            ((BuildDrinkFragment) fragment).updateValues(mCartInfo, mAllItems);
                        }
                    }
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the mixer selection screen is open, it gets its own back handling first and super then
     * pops it off the back stack. While a tab is showing and the cart has items, the user must
     * confirm, and OK finishes the activity. An empty cart or any other state gets the default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SelectMixerFragment.class.getSimpleName());
        if (fragment != null) {
            SelectMixerFragment f = (SelectMixerFragment) fragment;
            f.onBackPressed();
            super.onBackPressed();
        } else {
            if (this instanceof MainActivity) {
                if (getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getSimpleName()) != null
                        || getSupportFragmentManager().findFragmentByTag(MerchFragment.class.getSimpleName()) != null
                        || getSupportFragmentManager().findFragmentByTag(BuildDrinkFragment.class.getSimpleName()) != null) {
                    if (mCartInfo != null && mCartInfo.getCartItems().size() > 0) {
                        AppUtil.showAlertDialog(getString(R.string.items_in_the_cart), this, new AppUtil.DialogListener() {

                            @Override
                            public void onOkClick() {
                                finish();
                            }

                            @Override
                            public void onCancelClick() {
                            }
                        });
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The cart button doubles as the total display, and the string is shown as given.
     */
    @Override
    public void updateActionBarTotal(String total) {
        ((TextView) findViewById(R.id.btn_actionbar_cart)).setText("" + total);
    }

    /**
     * Rebuilds each item's in-cart count from mCartInfo, then pushes the list and cart to the
     * visible tab. Each item takes the count of the first cart entry with the same id. Example:
     * cart entries for id 7 with 2 and id 9 with 1 leave item 7 at 2, item 9 at 1 and every other
     * item at 0. The work grows with items times cart entries.
     */
    @Override
    public void onUpdateCartInfo(CartInfo cartInfo) {

        // clear existing cart counts
        for (int i = 0; i < mAllItems.size(); i++) {
            mAllItems.get(i).setInCart(0);
        }

        //update only items in the cart
        if (mCartInfo.getCartItems() != null && mCartInfo.getCartItems().size() > 0) {
            for (int i = 0; i < mAllItems.size(); i++) {
                for (int j = 0; j < mCartInfo.getCartItems().size(); j++) {
                    if (mAllItems.get(i).getId() == mCartInfo.getCartItems().get(j).item.getId()) {
                        mAllItems.get(i).setInCart(mCartInfo.getCartItems().get(j).getInCart());
                        break;
                    }
                }
            }
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getSimpleName());
        if (fragment != null) {
            ((MenuFragment) fragment).updateValues(mCartInfo, mAllItems);
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(MerchFragment.class.getSimpleName());
            if (fragment != null) {
                ((MerchFragment) fragment).updateValues(mCartInfo, mAllItems);
            } else {
                fragment = getSupportFragmentManager().findFragmentByTag(BuildDrinkFragment.class.getSimpleName());
                if (fragment != null) {
                    ((BuildDrinkFragment) fragment).updateValues(mCartInfo, mAllItems);
                }
            }
        }
    }

    /**
     * Pushes only the cart to the visible tab and leaves the per-item counts as they are.
     */
    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getSimpleName());
        if (fragment != null) {
            ((MenuFragment) fragment).updateCartInfo(mCartInfo);
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(MerchFragment.class.getSimpleName());
            if (fragment != null) {
                ((MerchFragment) fragment).updateCartInfo(mCartInfo);
            } else {
                fragment = getSupportFragmentManager().findFragmentByTag(BuildDrinkFragment.class.getSimpleName());
                if (fragment != null) {
                    ((BuildDrinkFragment) fragment).updateCartInfo(mCartInfo);
                }
            }
        }
    }

    /**
     * Pushes a new seat to the visible tab only; overlays such as the pickers are not told.
     */
    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getSimpleName());
        if (fragment != null) {
            ((MenuFragment) fragment).updateSeat(seatInfo);
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(MerchFragment.class.getSimpleName());
            if (fragment != null) {
                ((MerchFragment) fragment).updateSeat(seatInfo);
            } else {
                fragment = getSupportFragmentManager().findFragmentByTag(BuildDrinkFragment.class.getSimpleName());
                if (fragment != null) {
                    ((BuildDrinkFragment) fragment).updateSeat(seatInfo);
                }
            }
        }
    }

    /**
     * Only stores the user; no view is refreshed.
     */
    @Override
    public void updateUser(User user) {
        mUser = user;
    }

    /**
     * Closes the cart pane if it is open, calling toggle() without the animation flag that the
     * other closing calls pass.
     */
    @Override
    public void closeSlidingMenu() {
        if (getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().toggle();
        }
    }

    /**
     * Identifies a tab. NONE matches no tab button.
     */
    public enum MenuScreenType {
        FOOD_MENU, BUILD_DRINK_MENU, MERCH_MENU, NONE
    }

    public interface Predicate<T> {
        boolean apply(T type);
    }

    /**
     * Cycles featured item images through two stacked ImageViews. Each cycle starts a progress
     * countdown and, at the same time, loads the next item into the hidden view. The flip runs
     * only after both have finished, with whichever ends last triggering it. After a flip the two
     * views swap roles and the next cycle begins. The inherited listener methods receive the
     * events of the flip AnimatorSet.
     */
    private static class ItemPresenter extends AnimatorListenerAdapter {

        /**
         * Animates the progress drawable's level from 0 to 10000, the full range of a Drawable
         * level, over the configured duration. Its end is one of the two triggers for a flip.
         */
        private final ObjectAnimator progressAnimator;
        private final Animator flipIn;
        private final Animator flipOut;
        private final Context context;
        private final ImageView imageView1;
        private final ImageView imageView2;
        private final List<Item> items;
        /**
         * Index of the item that getNextItem returns next. It wraps to 0 and is never reset by
         * startPresentation.
         */
        private int currentIndex = 0;
        /**
         * True from the start of a hidden-image load until its success callback, and it holds back
         * any flip in the meantime.
         */
        private boolean loadingImage;
        /**
         * True while the countdown runs; set and cleared by the progress animator's listener.
         */
        private boolean inProgress = false;
        /**
         * Starts true, so nothing cycles before startPresentation.
         */
        private boolean stopped = true;
        private final Callback showNextCallback;
        private final Transformation imageTransformation;

        public ItemPresenter(Context context, List<Item> items,
                              ImageView imageView1, ImageView imageView2, ImageView progress) {
            this.context = context;
            this.items = items;
            this.imageView1 = imageView1;
            this.imageView2 = imageView2;
            showNextCallback = new Callback() {
                // Success clears the loading flag and tries to flip. The flip still waits if the
                // countdown is running.
                @Override
                public void onSuccess() {
                    loadingImage = false;
                    startShowNextAnimation();
                }

                // A failed load moves straight on to the next item without restarting the
                // countdown. loadingImage stays true, so no flip happens until some image loads;
                // if every image fails, this keeps cycling through the items until stopped.
                public void onError() {
                    if (stopped) return;
                    loadNextHiddenImage();
                }
            };
            // Flip-in is aimed at the hidden view and flip-out at the visible one each time a flip
            // starts.
            flipIn = AnimatorInflater.loadAnimator(context, R.animator.flip_left_in);
            flipOut = AnimatorInflater.loadAnimator(context, R.animator.flip_left_out);

            Resources res = context.getResources();

            progressAnimator = ObjectAnimator.ofInt(progress, "imageLevel", 0, 10000);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.setDuration(res.getInteger(R.integer.progress_duration));
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    inProgress = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    inProgress = false;
                    startShowNextAnimation();
                }
            });

            // Below API level 18, the progress view is drawn with a software layer.
            if (Build.VERSION.SDK_INT < 18) {
                progress.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            AppetizeSession appetizeSession = AppetizeSession.getInstance(context);
            // Settings choose the shape: a circular indicator with circle-cropped images, or a
            // rounded-rectangle indicator with images rounded by the same corner radius.
            if (appetizeSession.getAppetizeSettings().getCircularRevolvingImage()) {
                progress.setImageDrawable(new CircularProgressIndicatorDrawable(appetizeSession.getColorConfigurator().getItems().getRevolvingImageTimeColor(),
                        res.getDimensionPixelOffset(R.dimen.item_presentation_frame_offset),
                        appetizeSession.getColorConfigurator().getItems().getRevolvingImageTimeElapsedColor()));
                imageTransformation = new MImageLoader.CircleTransformation();
            } else {
                progress.setImageDrawable(new RoundRectangularProgressIndicatorDrawable(appetizeSession.getColorConfigurator().getItems().getRevolvingImageTimeColor(),
                        res.getDimensionPixelOffset(R.dimen.item_presentation_frame_offset),
                        res.getDimensionPixelOffset(R.dimen.item_presentation_frame_corner_radius),
                        appetizeSession.getColorConfigurator().getItems().getRevolvingImageTimeElapsedColor()));
                imageTransformation = new MImageLoader.RoundRectTransformation(res.getDimensionPixelOffset(R.dimen.item_presentation_frame_corner_radius));
            }
        }

        /**
         * Called both from the image success callback and from the end of the countdown, and the
         * guard lets only the later of the two start the flip. Example: the countdown ends while
         * the image is still loading, so inProgress is false but loadingImage is true and nothing
         * happens; the load then succeeds and the flip starts. A new AnimatorSet is built each
         * time, with this presenter as its listener.
         */
        private void startShowNextAnimation() {
            //Hidden image is still loading
            //Or progress is not completed yet, ignore
            if (loadingImage || inProgress) return;
            flipIn.setTarget(hiddenView);
            flipOut.setTarget(visibleView);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(this);
            animatorSet.playTogether(flipIn, flipOut);
            animatorSet.start();
        }

        /**
         * Current roles of the two views. startPresentation sets them, and they swap after every
         * flip.
         */
        private ImageView hiddenView;
        private ImageView visibleView;

        /**
         * Resets view state so imageView1 is shown flat and opaque and imageView2 is hidden, even
         * if an earlier run left them swapped or mid-flip. The first item goes to the visible view
         * without a callback, so its load does not count toward a flip; the countdown waits on the
         * second load. Because currentIndex is kept, a restart continues the rotation. The item
         * list must not be empty.
         */
        public void startPresentation() {
            //Mark as presentation started
            stopped = false;
            //Start with first visible
            visibleView = imageView1;
            visibleView.setVisibility(View.VISIBLE);
            visibleView.setAlpha(1f);
            visibleView.setRotationY(0f);
            //and hide the second
            hiddenView = imageView2;
            hiddenView.setVisibility(View.INVISIBLE);
            //Load initial image
            final Item item = getNextItem();
            visibleView.setTag(item);

            // The visible view is first set to the placeholder and then given the item's first
            // image when it has one. Featured items always have one, so the second call runs for
            // them.
            MImageLoader.displayImage(context, null, visibleView, R.drawable.progress_circle, null, imageTransformation);
            if (item.getImages() != null && item.getImages().size() > 0) {
                MImageLoader.displayImage(context, item.getImages().get(0).getImage(), visibleView, R.drawable.progress_circle, null, imageTransformation);
            }
            //Load hidden image
            loadHiddenImage();
        }

        /**
         * Starts one cycle: the countdown and the hidden-image load together. loadingImage is set
         * before the load is requested, so a success callback always finds it set. A stopped
         * presenter starts no new cycle.
         */
        private void loadHiddenImage() {
            if (stopped) return;
            progressAnimator.start();
            loadingImage = true;
            loadNextHiddenImage();
        }

        /**
         * Loads the following item into the hidden view and tags the view with it, so a tap after
         * the flip opens the right item. Both branches report back through showNextCallback.
         */
        private void loadNextHiddenImage() {
            Item nextItem = getNextItem();
            hiddenView.setTag(nextItem);

            if (nextItem.getImages() != null && nextItem.getImages().size() > 0) {
                MImageLoader.displayImage(context, nextItem.getImages().get(0).getImage(), hiddenView, R.drawable.progress_circle, showNextCallback, imageTransformation);
            } else {
                MImageLoader.displayImage(context, null, hiddenView, R.drawable.progress_circle, showNextCallback, imageTransformation);
            }
        }

        /**
         * Makes the hidden view visible as the flip begins, so its flip-in can be seen.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            hiddenView.setVisibility(View.VISIBLE);
        }

        /**
         * After the flip, the roles swap, the former visible view is hidden, and the next cycle
         * starts.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            ImageView view = visibleView;
            visibleView = hiddenView;
            hiddenView = view;

            hiddenView.setVisibility(View.INVISIBLE);

            loadHiddenImage();
        }

        /**
         * Round-robin over items: with three items it returns indices 0, 1, 2, 0 and so on. It
         * requires a non-empty list, which initRevolvingImage ensures by building the presenter
         * only when featuredItems returns at least one item.
         */
        private Item getNextItem() {
            Item item = items.get(currentIndex);
            currentIndex++;
            if (currentIndex >= items.size()) {
                currentIndex = 0;
            }
            return item;
        }

        public void stopPresentation() {
            stopped = true;
        }
    }

    /**
     * No beacon work is done here.
     */
    @Override
    protected void stopAdavertisingBeacon() {

    }

    /**
     * The ActionBarSettings calls are accepted and ignored here; initActionBar configures the
     * action bar instead.
     */
    @Override
    public void setActionBarTitle(String title) {
    }

    @Override
    public void setActionBarImageResource(int imageResId) {
    }

    @Override
    public void setActionBarTitleFontSize(float titleTextSize) {
    }

    @Override
    public void setActionBarTitleFontFromAssets(String s) {
    }

    /**
     * After the base teardown, each destroy overwrites the stored promo_code preference with an
     * empty string.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferencesUtil.putSharedPreferencesString(this, "promo_code", "");
    }
}
