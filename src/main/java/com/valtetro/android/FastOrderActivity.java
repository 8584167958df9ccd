/*
 * Shows a quick-order list of alcoholic drink items for one counter, lets the user change per-item
 * counts, and checks the resulting cart out in one tap. Items, venue, counter and seat arrive as
 * intent extras. The list is filtered on create and again after each pull-to-refresh, and the
 * nested adapter binds each row's count and add and remove buttons. Count changes go through
 * addToCart and changeTotal, which update both the item's in-cart count and the cart controller,
 * then refresh the total label. Checkout leads to the login screen, the payment screen or a
 * saved-card prompt, and always asks for a phone number before the controller submits the order.
 */
package com.valtetro.android;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CheckoutEventDescriptor;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;
import com.squareup.picasso.Callback;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FastOrderActivity extends BaseActivity implements DialogUtil.OnRequestPermissionListener {

    /**
     * Request code for the payment screen started by showCreditCardScreen; onActivityResult
     * matches on it to resume checkout with the card the screen returns.
     */
    public static final int ADD_PAYMENT_RESPONSE = 0x23;


    /**
     * Shared cart state; the controller wraps this same object, and it is passed as an extra to
     * the payment and confirmation screens and in the completion broadcast.
     */
    private CartInfo mCartInfo;

    /**
     * After initViews this holds only the filtered quick-order items, or null when none match;
     * every adapter method and row listener indexes into it by list position.
     */
    private ArrayList<Item> mAllItems;
    private CartCheckoutController cartController;

    private Venue mStadium;
    private Counter mCounter;
    private SeatInfo mSeatInfo;

    private ListView mList;
    private ImageView mBanerImage;
    private LinearLayout mInstantOrderButton;
    private TextView mInstantOrderText;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Button mLogoutButton;
    private TextView mTotalLabel;
    private ProgressBar mBannerImageSpinner;
    private Dialog mPg;
    private ImageView mFlashIcon;
    private FastItemAdapter mAdapter;

    /**
     * Request code for the phone-state permission; onRequestPermissionsResult acts only on this
     * code.
     */
    private static final int REQUEST_READ_PHONE_STATE = 77;
    /**
     * Set by onRequestPermission and cleared once its result is delivered, so each permission
     * request answers exactly one listener.
     */
    private DialogUtil.OnRequestPhoneNumberPermissionResultListener mOnRequestPhoneNumberPermissionResultListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras must be read before the cart is built because CartInfo takes the venue, counter
        // and seat; views come last because initViews filters mAllItems and reads mCounter for the
        // banner.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_order);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAllItems = extras.getParcelableArrayList("item");
            mStadium = extras.getParcelable("stadium");
            mCounter = extras.getParcelable("counter");
            mSeatInfo = extras.getParcelable("seat_info");
        }
        // Starts the cart with no tip chosen and a zero tip amount.
        mCartInfo = new CartInfo(CartInfo.Tip.NOT_SELECTED, 0.0, mStadium, mCounter, mSeatInfo);
        cartController = new CartCheckoutController(this, mCartInfo);
        initViews();
    }

    private void initActionBar() {
        actionBarSetupHelper.showAppLogo();
        actionBarSetupHelper.showBack();
        setupActionBarButtonColorsIfTheyExist();
    }

    @Override
    public void onBackPressed() {
        // A non-empty cart makes Back ask for confirmation; OK finishes the screen and drops the
        // cart, Cancel leaves everything as it is, and an empty cart goes back normally.
        if ((mCartInfo != null) && (mCartInfo.getCartItems().size() > 0)) {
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
    }

    private void initColorsFromColorConigurator() {
        // Applies the quick-order colors from the session's color configurator; mFlashIcon and
        // mInstantOrderText must already be bound, so initViews calls this after its findViewById
        // calls.
        findViewById(R.id.main_layout).setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getQuickOrder().getQuickOrderBackgroundColor());
        ((TextView) findViewById(R.id.total_text)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getQuickOrder().getQuickOrderTotalTextColor());
        Drawable flash;
        // The themed getDrawable overload is used from LOLLIPOP_MR1 up; older releases take the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            flash = getResources().getDrawable(R.drawable.flash);
        } else {
            flash = getResources().getDrawable(R.drawable.flash, null);
        }
        // Tints the flash icon with the same basic button text color given to the instant-order
        // text, so icon and label match on the checkout button.
        flash.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor()));
        mFlashIcon.setImageDrawable(flash);
        mInstantOrderText.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
    }

    private void initViews() {
        mList = (ListView) findViewById(R.id.fast_item_list);
        mInstantOrderButton = (LinearLayout) findViewById(R.id.btn_instant_order);
        mLogoutButton = (Button) findViewById(R.id.btn_logout);
        mTotalLabel = (TextView) findViewById(R.id.total_text);
        mBanerImage = (ImageView) findViewById(R.id.banner_logo);
        mBannerImageSpinner = (ProgressBar) findViewById(R.id.spinner);
        mFlashIcon = (ImageView) findViewById(R.id.flash_icon);
        mInstantOrderText = (TextView) findViewById(R.id.instant_order_text);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Action bar and colors are applied only after every view field above is bound, since both
        // read those fields.
        initActionBar();
        initColorsFromColorConigurator();


        // Replaces the unfiltered extras list with the quick-order subset before the adapter is
        // created, so getCount and getView only ever see filtered items.
        mAllItems = filterForQuickOrderView();
        mAdapter = new FastItemAdapter();
        mList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        getSlidingMenu().setMode(1);
        getSlidingMenu().setTouchModeAbove(2);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                AppUtil.getItems(FastOrderActivity.this, true, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
                    @Override
                    public void onSuccess(ArrayList<Item> aItems) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        refreshItemsSuccess(aItems);
                    }

                    @Override
                    public void onFailure(String aErrorMessage) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        refreshItemsFailure(aErrorMessage);
                    }
                });
            }
        });

        mInstantOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                instantCheckout();
            }
        });


        mLogoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After sign-out, the logout button and total label are rebuilt from the user data
                // now stored, so the billed-card suffix follows the current user.
                AppetizeSession.getInstance(FastOrderActivity.this).signoutCurrentUser();
                updateLogoutButton();
                updateTotalText();
            }
        });

        // Each button gets its own rounded GradientDrawable: one in the logout color and one in
        // the cart checkout color, both with the default corner radius.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(AppetizeSession.getInstance(this).getColorConfigurator().getQuickOrder().getQuickOrderLogoutButtonColor());
        gd.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_default));
        mLogoutButton.setBackgroundDrawable(gd);

        gd = new GradientDrawable();
        gd.setColor(AppetizeSession.getInstance(this).getColorConfigurator().getCart().getCheckoutButtonColor());
        gd.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_default));
        mInstantOrderButton.setBackgroundDrawable(gd);

        // The spinner stays visible until the image loader's callback hides it, whether the
        // counter's quick-order image loads or the default background is used.
        mBannerImageSpinner.setVisibility(View.VISIBLE);
        MImageLoader.displayImage(this, mCounter.getQuick_order_image(), mBanerImage, R.drawable.account_info_background, new MImageLoader.HideOnFinishCallback(mBannerImageSpinner));

        // Sets the initial visibility of the logout button and the total label to match the
        // current login state and the still-empty cart.
        updateLogoutButton();
        updateTotalText();
    }

    private void refreshItemsSuccess(ArrayList<Item> aItems) {
        // Keeps the list on screen so its counts can be carried over; mAllItems must be set to the
        // fresh items before filtering, because filterForQuickOrderView reads that field rather
        // than a parameter.
        ArrayList<Item> shownItems = mAllItems;
        mAllItems = aItems;
        mAllItems = filterForQuickOrderView();
        // The refreshed items keep the counts that the cart holds for them.
        if (shownItems != null && mAllItems != null) {
            for (Item item : mAllItems) {
                for (Item shownItem : shownItems) {
                    // Items are matched by id, so an item with two in the cart keeps showing two
                    // after the refresh even though it is a new object; items that are new or were
                    // not shown start with the count from the server data.
                    if (shownItem.getId() == item.getId()) {
                        item.setInCart(shownItem.getInCart());
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void refreshItemsFailure(String aErrorMessage) {
        DialogUtil.showErrorDialog(this, aErrorMessage);
    }

    private void showSavedCreditCardDialog() {
        // Offers the user's saved card: Yes checks out with the stored card, No opens the payment
        // screen to enter a different one.
        DialogUtil.showSavedCreditCardDialog(FastOrderActivity.this, new User(this).getCreditCard(), new DialogUtil.SavedCreditCardDialogHandler() {
            @Override
            public void onYes() {
                checkoutWithStoredCard();
            }

            @Override
            public void onNo() {
                showCreditCardScreen();
            }
        });
    }

    /**
     * Keeps only items whose type is DRINK in any letter case, with the alcohol flag equal to 1
     * and the additional-requirement flag equal to 0. The list is created lazily, so the result is
     * null when no item qualifies; callers and getCount must allow for that.
     */
    private ArrayList<Item> filterForQuickOrderView() {
        ArrayList<Item> filteredItems = null;
        for (Item item : mAllItems) {
            if (item.getType().equalsIgnoreCase("DRINK") && (item.getIs_alcohol() == 1) && (item.getRequire_additional() == 0)) {
                if (filteredItems == null) {
                    filteredItems = new ArrayList<>();
                }
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }


    private void instantCheckout() {
        checkoutBasedOnUserStatus();
    }


    /**
     * Chooses the checkout entry point: a signed-in user with a usable saved card is offered that
     * card, a signed-in user without one goes to the payment screen, and anyone else goes to
     * login. Both of those screens resume checkout through onActivityResult.
     */
    private void checkoutBasedOnUserStatus() {
        boolean isUserLoggedIn = User.isUserLoggedIn(this);

        // If the user is signed in, check to see if credit card information is available for use
        if (isUserLoggedIn) {

            // Check if credit data information is valid
            boolean isCreditDataValid = isCreditDataValid();
            if (isCreditDataValid) {
                showSavedCreditCardDialog();
            } else {
                showCreditCardScreen();
            }
        }
        // If the user is not signed in, show the login/signup screen
        else {
            showLoginSignupScreen();
        }
    }


    private void checkout(final String cardNumber, final String expirationDate) {
        // The progress dialog is kept in mPg so both callbacks can dismiss it, and only while it
        // is still showing.
        mPg = ProgressDialog.show(FastOrderActivity.this, getString(R.string.please_wait));

        // A null card number means the stored card is used, so the card type is left null;
        // otherwise it is derived from the number, and also stays null when the type lookup
        // returns nothing.
        String cardType = null;
        if (cardNumber != null) {
            AppUtil.CreditCardType type = AppUtil.CreditCardType.getCardType(cardNumber);
            cardType = type != null ? type.toString() : null;
        }
        final User user = new User(this);

        cartController.checkout(this, cardNumber, expirationDate, cardType, new CartInfo.CartResponseHandler() {
            @Override
            public void onSuccess() {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                // The checkout observer is notified before the cart is cleared below, because it
                // reads the cart total for the event.
                setCheckoutObserver();
                SharedPreferencesUtil.putSharedPreferencesString(FastOrderActivity.this, "promo_code", "");
                Intent intent = new Intent(FastOrderActivity.this, ConfirmationActivity.class);
                // A newly entered card is saved on the user in masked form, keeping only its last
                // four digits; a number ending in 1234 is stored as XXXX1234. A stored-card
                // checkout passes null and leaves the saved card as it is.
                if (cardNumber != null && cardNumber.length() > 0) {

                    AppUtil.CreditCardType type = AppUtil.CreditCardType.getCardType(cardNumber);
                    user.setCard_type(type != null ? type.toString() : null);
                    user.setCreditCard("XXXX" + cardNumber.substring(cardNumber.length() - 4));
                }
                if (expirationDate != null && expirationDate.length() > 0) {
                    user.setExpiration_date(expirationDate);
                }

                // The email and mobile kept in the session, including a mobile entered in the
                // phone-number dialog, are copied onto the user before it is saved and handed to
                // the confirmation screen.
                String userEmail = AppetizeSession.getInstance(FastOrderActivity.this).getUserInfoStoringType(FastOrderActivity.this, AppetizeSession.UserInfoStoringTypes.UserEmailStoringType);
                String userMobile = AppetizeSession.getInstance(FastOrderActivity.this).getUserInfoStoringType(FastOrderActivity.this, AppetizeSession.UserInfoStoringTypes.UserMobileStoringType);

                if (userEmail != null && userEmail.length() > 0) {
                    user.setSecondaryEmail(userEmail);
                }
                if (userMobile != null && userMobile.length() > 0) {
                    user.setMobile(userMobile);
                }
                user.save(FastOrderActivity.this);
                intent.putExtra("stadium", mStadium);
                intent.putExtra("counter", mCounter);
                intent.putExtra("seat_info", mSeatInfo);
                intent.putExtra("cart_info", mCartInfo);
                // The order summary and cart info are added to the intent before the broadcast and
                // clearCart calls below clear the cart.
                intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY", cartController.getOrderSummary());

                intent.putExtra("USER", user);
                startActivity(intent);
                sendCheckoutCompleteBroadcast();
                clearCart();
            }

            @Override
            public void onFailure(Throwable throwable, String reason) {

                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                // Confirming the error dialog retries the whole path through checkoutWithCard, so
                // the phone-number dialog is shown again before the next attempt; cancelling does
                // nothing and leaves the cart as it is.
                DialogUtil.showErrorDialog(FastOrderActivity.this, reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkoutWithCard(cardNumber, expirationDate);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
            }
        });
    }

    private void checkoutWithStoredCard() {
        // Null card number and expiration date tell checkout to bill the card already saved on the
        // user.
        checkoutWithCard(null, null);
    }

    private void checkoutWithCard(final String cardNumber, final String expirationDate) {
        // Every checkout passes through this phone-number dialog; this activity is also handed
        // over as the permission listener so the dialog can request phone state. A non-empty entry
        // is stored as the session's mobile, and checkout runs whether or not anything was
        // entered.
        DialogUtil.showPhoneNumberStoringDialog(this, new DialogUtil.CustomerPhoneNumberDialogHandler() {
            @Override
            public void onDialogClosed(String aInsertedText) {
                if ((aInsertedText != null) && (aInsertedText.length() > 0)) {
                    AppetizeSession.getInstance(FastOrderActivity.this).setUserInfoStoringType(FastOrderActivity.this, AppetizeSession.UserInfoStoringTypes.UserMobileStoringType, aInsertedText);
                }
                checkout(cardNumber, expirationDate);
            }
        }, this);
    }


    private void clearCart() {
        // Resets every listed item's count to zero so the rows match the emptied cart, then clears
        // the controller and refreshes the total, which disables the instant-order button.
        for (Item item : mAllItems) {
            item.setInCart(0);
        }

        cartController.clearCart();
        updateTotalText();
        mAdapter.notifyDataSetChanged();
    }

    private void showCreditCardScreen() {
        Intent intent = new Intent(this, PaymentProfileActivity.class);
        intent.putExtra("stadium", mStadium);
        intent.putExtra("counter", mCounter);
        intent.putExtra("seat_info", mSeatInfo);
        intent.putExtra("cart_info", mCartInfo);
        // Marks the payment screen as part of a checkout in progress; its result comes back under
        // ADD_PAYMENT_RESPONSE.
        intent.putExtra("com.appetizeapp.android.intent_get_card", false);
        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        startActivityForResult(intent, ADD_PAYMENT_RESPONSE);
    }

    private void showLoginSignupScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The login screen gets the venue id and the checkout-in-progress flag; its result returns
        // under request code 3001.
        intent.putExtra("venue_id", mStadium.getId());
        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        startActivityForResult(intent, 3001);
    }

    private void setCheckoutObserver() {
        // Send an Appetize Checkout Event if an observer was set
        AppetizeSession appetizeSession = AppetizeSession.getInstance(this);
        CheckoutObserver checkoutObserver = appetizeSession.getCheckoutObserver();
        // Runs only when an observer has been registered with the session; it receives the cart
        // total, the user id, the counter id and the checkout time.
        if (checkoutObserver != null) {
            User user = new User(this);
            CheckoutEventDescriptor checkoutEventDescriptor = new CheckoutEventDescriptor();
            checkoutEventDescriptor.setTotalAmount(cartController.getTotal().doubleValue());
            checkoutEventDescriptor.setUserId(Long.valueOf(user.getId()));
            checkoutEventDescriptor.setVendorId(mCounter.getId());

            // Set the checkout time
            Date date = new Date();

            // We use the ISO 8601 timestamp in the following format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Formatting in UTC is what makes the literal Z suffix in the pattern correct.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDate = sdf.format(date);

            checkoutEventDescriptor.setTimestamp(currentDate);

            checkoutObserver.appetizeCheckoutDidOccur(checkoutEventDescriptor);
        }
    }

    private void sendCheckoutCompleteBroadcast() {
        // Clears the controller's cart, and clears the stored user when its user type is 1, before
        // telling local receivers that checkout is complete.
        cartController.clearCart();
        User user = new User(this);
        if (user.getUserType() == 1) {
            user.clear(this);
        }

        Intent intent = new Intent("com.appetizeapp.android.checkout_complete");
        intent.putExtra("cart_info", mCartInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result resumes checkout; a cancelled login or payment screen leaves the
        // user on this list with the cart unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3001) {
                updateTotalText();
                updateLogoutButton();
                // After login, the label and logout button are refreshed for the new user, and
                // checkout starts over so the saved-card check is made again.
                instantCheckout();
            } else if (requestCode == ADD_PAYMENT_RESPONSE) {
                String cardNumber = data.getStringExtra("creditCard");
                String expirationDate = data.getStringExtra("expiration_date");

                updateTotalText();
                updateLogoutButton();
                // Continues with the card returned by the payment screen; its number and
                // expiration date are passed on to checkout.
                checkoutWithCard(cardNumber, expirationDate);
            }
        }
    }


    @Override
    public void onRequestPermission(DialogUtil.OnRequestPhoneNumberPermissionResultListener listener) {
        mOnRequestPhoneNumberPermissionResultListener = listener;
        // The listener is stored first because the permission result arrives later, in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                REQUEST_READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                if (mOnRequestPhoneNumberPermissionResultListener != null) {
                    // Reads the current permission state rather than grantResults. When granted,
                    // the listener gets the device's line-1 number; when denied, it gets an empty
                    // string, so it is always answered.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String mPhoneNumber = tMgr.getLine1Number();
                        mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber(mPhoneNumber);
                    } else {
                        mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber("");
                    }
                    // Clearing the listener stops a later result for the same request code from
                    // answering a dialog that has already been handled.
                    mOnRequestPhoneNumberPermissionResultListener = null;
                    break;
                }
            }
        }
    }


    /**
     * Binds each filtered item to a row with its icon, price, in-cart count and add and remove
     * buttons. The six drawables are built and tinted once in the constructor and shared by all
     * rows.
     */
    private class FastItemAdapter extends BaseAdapter {
        private final Drawable mDrawableAddButton;
        private final Drawable mDrawableAddButtonBackground;
        private final Drawable mDrawableRemoveDisabled;
        private final Drawable mDrawableRemoveDisabledBackground;
        private final Drawable mDrawableRemoveEnabled;
        private final Drawable mDrawableRemoveEnabledBackground;

        public FastItemAdapter() {
            ColorFilter colorFilter;

            // Every drawable is tinted with a color from the session's quick-order colors: the add
            // button and its background with the add color, and the remove icon and background in
            // two sets, one for the disabled state and one for the enabled state.
            colorFilter = AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderAddButtonColor());
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableAddButton = getResources().getDrawable(R.drawable.ic_list_add, null);
            } else {
                mDrawableAddButton = getResources().getDrawable(R.drawable.ic_list_add);
            }
            mDrawableAddButton.setColorFilter(colorFilter);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableAddButtonBackground = getResources().getDrawable(R.drawable.add_background_fast_beer, null);
            } else {
                mDrawableAddButtonBackground = getResources().getDrawable(R.drawable.add_background_fast_beer);
            }
            mDrawableAddButtonBackground.setColorFilter(colorFilter);

            colorFilter = AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderRemoveButtonDisabledColor());
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveDisabled = getResources().getDrawable(R.drawable.minus_red, null);
            } else {
                mDrawableRemoveDisabled = getResources().getDrawable(R.drawable.minus_red);
            }

            mDrawableRemoveDisabled.setColorFilter(colorFilter);
            colorFilter = AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderRemoveButtonDisabledColor());
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveDisabledBackground = getResources().getDrawable(R.drawable.remove_background_fast_beer, null);
            } else {
                mDrawableRemoveDisabledBackground = getResources().getDrawable(R.drawable.remove_background_fast_beer);
            }
            mDrawableRemoveDisabledBackground.setColorFilter(colorFilter);
            colorFilter = AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderRemoveButtonEnabledColor());
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveEnabled = getResources().getDrawable(R.drawable.minus, null);
            } else {
                mDrawableRemoveEnabled = getResources().getDrawable(R.drawable.minus);
            }
            mDrawableRemoveEnabled.setColorFilter(colorFilter);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mDrawableRemoveEnabledBackground = getResources().getDrawable(R.drawable.add_background_fast_beer, null);
            } else {
                mDrawableRemoveEnabledBackground = getResources().getDrawable(R.drawable.add_background_fast_beer);
            }
            mDrawableRemoveEnabledBackground.setColorFilter(colorFilter);
        }


        @Override
        public int getCount() {
            // A null list, which filterForQuickOrderView returns when nothing qualifies, shows as
            // an empty list instead of failing.
            return (mAllItems != null) ? mAllItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mAllItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; they are only stable until mAllItems is replaced by a
            // refresh.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a newly inflated row gets its background color, add icon and holder; a recycled
            // row already carries them in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(FastOrderActivity.this)
                        .inflate(R.layout.fast_item_row, parent, false);
                convertView.setBackgroundColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderCellBackgroundColor());

                holder = new ViewHolder(convertView);
                holder.btnAdd.setImageDrawable(mDrawableAddButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder finalHolder = holder;

            // Listeners are set again on every bind because recycled rows move between positions;
            // each one captures the position being bound now.
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCart(mAllItems.get(position));
                    // Only the remove button is updated right away; changeTotal also notifies the
                    // adapter, so the count text is redrawn on the next bind.
                    updateButtonState(position, finalHolder.btnRemove);
                }
            });

            holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTotal(false, mAllItems.get(position));
                    updateButtonState(position, finalHolder.btnRemove);
                }
            });

            // Prices always use an English-locale dollar format with two decimals; a cost of 3.5
            // shows as $3.50.
            holder.itemPrice.setText(String.format(Locale.ENGLISH, "$%.2f", mAllItems.get(position).getCost()));
            holder.itemCount.setText(String.valueOf(mAllItems.get(position).getInCart()));
            holder.itemCount.setTextColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderItemCountAndPriceColor());
            holder.itemPrice.setTextColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderItemCountAndPriceColor());
            holder.divider.setBackgroundColor(AppetizeSession.getInstance(FastOrderActivity.this).getColorConfigurator().getQuickOrder().getQuickOrderCellDividerColor());

            // The divider is hidden on the last row only, so no line is drawn below the final
            // item.
            if (position != mAllItems.size() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            updateButtonState(position, holder.btnRemove);

            holder.spinner.setVisibility(View.VISIBLE);
            // Each row's spinner is shown again on bind and hidden when the icon either loads or
            // fails and the default icon is used instead.
            MImageLoader.displayIconForItem(FastOrderActivity.this, holder.image, mAllItems.get(position), R.drawable.icon_default, new Callback() {
                @Override
                public void onSuccess() {
                    finalHolder.spinner.setVisibility(View.GONE);
                }

                public void onError() {
                    finalHolder.spinner.setVisibility(View.GONE);
                }
            });
            return convertView;
        }

        private void updateButtonState(int position, ImageButton imageButton) {
            // The remove button is enabled only while the item's count is above zero; at zero it
            // is disabled and shows the disabled icon and background.
            if (mAllItems.get(position).getInCart() > 0) {
                imageButton.setEnabled(true);
                imageButton.setImageDrawable(mDrawableRemoveEnabled);
                // setBackground exists only from API level 16, so older releases use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    imageButton.setBackgroundDrawable(mDrawableRemoveEnabledBackground);
                } else {
                    imageButton.setBackground(mDrawableRemoveEnabledBackground);
                }
            } else {
                imageButton.setEnabled(false);
                imageButton.setImageDrawable(mDrawableRemoveDisabled);
                if (Build.VERSION.SDK_INT < 16) {
                    imageButton.setBackgroundDrawable(mDrawableRemoveDisabledBackground);
                } else {
                    imageButton.setBackground(mDrawableRemoveDisabledBackground);
                }
            }
        }


        /**
         * Holds the row's child views found once at inflation, so later binds skip repeated
         * findViewById calls.
         */
        public class ViewHolder {
            final ImageButton btnAdd;
            final ImageButton btnRemove;
            final TextView itemCount;
            final ImageView image;
            final TextView itemPrice;
            final View divider;
            final ProgressBar spinner;

            public ViewHolder(View container) {
                btnAdd = (ImageButton) container.findViewById(R.id.btn_add);
                btnRemove = (ImageButton) container.findViewById(R.id.btn_remove);
                itemCount = (TextView) container.findViewById(R.id.item_count);
                image = (ImageView) container.findViewById(R.id.item_image);
                itemPrice = (TextView) container.findViewById(R.id.item_price);
                divider = container.findViewById(R.id.divider);
                spinner = (ProgressBar) container.findViewById(R.id.spinner);
            }
        }
    }


    private void addToCart(final Item item) {
        // Sold-out items are refused first. Items that are neither alcoholic nor MIXER_BUILT are
        // added directly. The others need the adult check and the counter's drink limit; because
        // the filter keeps only alcoholic drinks, every tap from this list reaches that check.
        if (item.get_sold_out() == 1) {
            Toast.makeText(this, R.string.item_soldout, Toast.LENGTH_SHORT).show();
        } else if (!"MIXER_BUILT".equals(item.getType()) && item.getIs_alcohol() != 1) {
            changeTotal(true, item);
        } else if (AppUtil.isAdult(this)) {
            if (!AppUtil.isDrinkLimitReached(this, mCounter, mCartInfo)) {
                changeTotal(true, item);
            } else {
                DialogUtil.showDrinkLimitDialog(FastOrderActivity.this, mCounter, mCartInfo);
            }
        } else {
            // A user not yet confirmed as an adult sees the alcohol restriction dialog; the item
            // is added only if its button is pressed and the consent is saved.
            DialogUtil.showAlcoholRestrictionDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppUtil.saveConsent(FastOrderActivity.this)) {
                        changeTotal(true, item);
                    }
                }
            });
        }
    }

    private void changeTotal(boolean isAdd, Item item) {

        // The new count is worked out first and written to the field only when it is accepted, so
        // a refused add leaves the count unchanged.
        int newValue = item.inCart;
        if (isAdd) {
            newValue += 1;
        } else {
            newValue -= 1;
        }
        if (isAdd) {
            // Adds apply only to items whose status is 1; any other status shows the unavailable
            // message and changes neither the count nor the cart.
            if (item.getStatus() == 1) {
                item.inCart = newValue;
                onAddItem(new ItemCart(item, 1.0, null, null, null));
            } else {
                Toast.makeText(this, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Removal never lets the count go below zero: a count of 2 becomes 1, and a count of 0
            // would go to -1 and is kept at 0. A single unit is still passed to the controller for
            // removal in either case.
            if (newValue <= 0) {
                item.inCart = 0;
            } else {
                item.inCart = newValue;
            }
            onRemoveItem(new ItemCart(item, 1.0, null, null, null));
        }
        // Every change redraws the list, so count text and button states always follow the item's
        // count.
        mAdapter.notifyDataSetChanged();
    }


    private void onAddItem(ItemCart aItemCart) {
        cartController.addCartItem(aItemCart);
        updateTotalText();
    }

    private void onRemoveItem(ItemCart aItemCart) {
        cartController.removeCartItem(aItemCart);
        updateTotalText();
    }

    private boolean isCreditDataValid() {
        User user = new User(this);
        // Needs a non-empty card type and a saved card string of at least four characters, which
        // keeps the last-four substring in getTotalText within range.
        return ((user.getCard_type() != null) && (user.getCard_type().length() > 0) && (user.getCreditCard() != null) && (user.getCreditCard().length() >= 4));
    }


    /**
     * Builds the label from the cart total, adding the fee wording only when the counter's fee
     * flag is 1 and the controller reports fees above zero. With a saved card it appends the card
     * type and its last four characters: a total of 12.5 shows as Total of 12.50 followed by the
     * billing phrase, the card type and those four characters.
     */
    private String getTotalText() {
        BigDecimal total = cartController.getTotal();
        User user = new User(this);
        String cardText = null;

        if (isCreditDataValid()) {
            cardText = user.getCard_type() + " " + user.getCreditCard().substring(user.getCreditCard().length() - 4);
        }
        String totalText;
        if ((mCounter != null) && (mCounter.getFee() == 1) && (cartController.getFees().compareTo(BigDecimal.ZERO) > 0)) {
            totalText = String.format("Total with fee of %.2f", total);
        } else {
            totalText = String.format("Total of %.2f", total);
        }
        if ((cardText != null) && (cardText.length() > 0)) {
            return totalText + " will be billed instantly to " + cardText;
        }
        else {
            return totalText;
        }
    }

    /**
     * The logout button is shown only while a user is signed in.
     */
    private void updateLogoutButton() {
        if (User.isUserLoggedIn(this)) {
            mLogoutButton.setVisibility(View.VISIBLE);
        } else {
            mLogoutButton.setVisibility(View.GONE);
        }
    }

    private void updateTotalText() {

        // A zero total disables the instant-order button and hides the label; INVISIBLE keeps its
        // space in the layout so the screen does not shift as the cart fills and empties.
        if (cartController.getTotal().compareTo(BigDecimal.ZERO) > 0) {
            mInstantOrderButton.setEnabled(true);
            mTotalLabel.setVisibility(View.VISIBLE);
            mTotalLabel.setText(getTotalText());
        } else {
            mInstantOrderButton.setEnabled(false);
            mTotalLabel.setVisibility(View.INVISIBLE);
        }
    }

}
