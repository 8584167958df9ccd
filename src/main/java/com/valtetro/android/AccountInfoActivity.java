/*
 * Shows and edits the signed-in user's account screen: name, email, profile photo, password, promo
 * code and a list of saved payment methods. onCreate sets up the action bar, which also fetches
 * the payment profile from the server. Then, only for a logged-in user, it wires the views and
 * checks the launch intent for a promo code. Each server call is an asynchronous Retrofit request
 * whose RestCallback dismisses a progress dialog and then either updates and saves mUser and
 * refreshes views, or shows an error. Promo codes pass through getActivePromoList, optionally
 * redeemPromoBeforeAdding, then addPromoCode, sharing mPg and mPromoToBeAdded. Results from the
 * card, campus card and image screens come back through onActivityResult, which rebuilds the list
 * or uploads the photo.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CreditCardInfo;
import com.valtetro.android.data.PromoItem;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;
import com.kbeanie.imagechooser.api.ImageChooserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

public class AccountInfoActivity extends MenuBaseActivity implements
        ActionBarSettings {

    /**
     * Request code for the image chooser; showImageChooserActivity passes the literal 1001, so the
     * two values must stay equal for onActivityResult to recognise the result.
     */
    private static final int CHANGE_IMAGE = 1001;
    /**
     * Progress dialog shared by the promo chain and updateCreditCardData; callers reuse it when it
     * is already showing instead of stacking a second one, and each terminal callback dismisses
     * it.
     */
    private Dialog mPg;
    /**
     * Path of the image picked in the chooser; set in onActivityResult and reset to null once the
     * upload succeeds.
     */
    private String mSelectedImagePath = null;
    /**
     * Request codes for the credit card and campus card screens, matched in onActivityResult to
     * decide whether the payment list must be rebuilt.
     */
    private static final int ACTION_ADD_CREDIT_CARD = 1043;
    private static final int ACTION_ADD_CAMPUS_CARD = 1044;
    /**
     * Keys of the per-method maps built by loadPaymentMethods and stored as button tags; TYPE
     * holds one of the two values below, NAME the card number or campus card id, IMAGE a drawable
     * resource id.
     */
    private static final String PAYMENT_METHOD_IMAGE = "PAYMENT_METHOD_IMAGE";
    private static final String PAYMENT_METHOD_TYPE = "PAYMENT_METHOD_TYPE";
    private static final String PAYMENT_METHOD_NAME = "PAYMENT_METHOD_NAME";
    private static final String PAYMENT_METHOD_CREDIT_CARD = "CREDIT_CARD";
    private static final String PAYMENT_METHOD_CAMPUS_CARD = "CAMPUS_CARD";
    /**
     * Promo code waiting to be sent, filled from the deep link or the promo dialog. addPromoCode
     * reads it only after one or two network round trips, so it must keep its value until that
     * chain ends.
     */
    private String mPromoToBeAdded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set directly for client app builds or when there is no menu proxy;
        // otherwise the proxy wraps it in its navigation layout. Either way the view ids used
        // below must be inflated before initActionBar runs.
        super.onCreate(savedInstanceState);

        if (AppUtil.isClientApp(this)
                || mMenuProxy == null) {
            setContentView(R.layout.account_info);
        } else {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.account_info);
        }

        // Runs before the login check, but updateCreditCardData inside it checks login on its own,
        // so a signed-out user triggers no request.
        initActionBar();

        if (User.isUserLoggedIn(this)) {
            initScreen();

            // Runs after initScreen, because the promo flow may write the accepted code into the
            // promo_code view that initScreen has prepared.
            fetchPromoCodeFromIntent();
        } else {
            // Hide screen content with user data since the user isn't logged in
            findViewById(R.id.name).setVisibility(View.INVISIBLE);
            // The alert's OK button closes the activity, so a signed-out user never reaches any of
            // the edit handlers.
            findViewById(R.id.email).setVisibility(View.INVISIBLE);
            AppUtil.showAlertWithOkButton(
                    getString(R.string.please_sign_in_to_edit_settings),
                    this,
                    new AppUtil.DialogOKListener() {
                        @Override
                        public void onOkClick() {
                            finish();
                        }
                    });
        }
    }

    /**
     * Handles a deep link only when the activity was started with ACTION_VIEW and a data URI; for
     * example, a URI whose query is promocode=ABC sets mPromoToBeAdded to "ABC" and starts the
     * promo chain.
     */
    private void fetchPromoCodeFromIntent() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                mPromoToBeAdded = data.getQueryParameter("promocode");
                if (mPromoToBeAdded != null && mPromoToBeAdded.length() > 0) {
                    // The user id must parse as a number greater than zero; otherwise the user is
                    // told to sign in and the activity closes.
                    if ((mUser != null && mUser.getId() != null && Long.valueOf(mUser.getId()) > 0)) {
                        // A null dialog is passed because a deep link has no edit dialog to close
                        // on success.
                        getActivePromoList(null);
                    } else {
                        AppUtil.showAlertWithOkButton(getString(R.string.please_sign_in_for_promo), this,
                                new AppUtil.DialogOKListener() {
                                    @Override
                                    public void onOkClick() {
                                        finish();
                                    }
                                });

                    }
                } else {
                    // Reached when the link has no promocode parameter or the parameter is empty.
                    Toast.makeText(this, "Promo not found in link!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows mPg if it is not already up, then fetches the user's active promos. A non-empty list
     * is redeemed first and the new code added afterwards; an empty or null list goes straight to
     * addPromoCode. On the success path mPg stays open, and the later steps dismiss it.
     */
    private void getActivePromoList(final Dialog dialog) {
        if (mPg == null || !mPg.isShowing()) {
            mPg = ProgressDialog.show(this,
                    getString(R.string.loading));
        }

        Call<ArrayList<PromoItem>> getActivePromoListCall = RestClient
                .getUserApi(this)
                .getActivePromoList(
                        mUser.getId(),
                        false,
                        AppetizeSession.getInstance(this)
                                .getAppetizeSettings().getAPIToken());
        getActivePromoListCall.enqueue(new RestCallback<ArrayList<PromoItem>>() {
            @Override
            public void failure(String message, boolean requestAgain) {
                // A transport or HTTP failure ends the chain here, so the progress dialog is
                // closed before the error is shown; the edit dialog, if any, stays open for
                // another attempt.
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                AppUtil.showErrorDialog(message, AccountInfoActivity.this);
            }

            @Override
            public void success(ArrayList<PromoItem> promoList, retrofit2.Response<ArrayList<PromoItem>> response) {
                if (promoList != null && promoList.size() > 0) {
                    redeemPromoBeforeAdding(promoList, dialog);
                } else {
                    addPromoCode(dialog);
                }
            }
        });
    }

    /**
     * Redeems only the first promo in the list (index 0), identified by its promo id, before the
     * new code is added. Any further active promos are left untouched.
     */
    private void redeemPromoBeforeAdding(final ArrayList<PromoItem> promoList, final Dialog dialog) {
        Call<Success> redeemActivePromoCall = RestClient.getUserApi(this).redeemActivePromo(mUser.getId(),
                String.valueOf(promoList.get(0).getPromo_id()),
                AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken());

        redeemActivePromoCall.enqueue(new RestCallback<Success>() {
            @Override
            public void failure(String message, boolean requestAgain) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                AppUtil.showErrorDialog(message, AccountInfoActivity.this);
            }

            @Override
            public void success(Success object, retrofit2.Response<Success> response) {
                // addPromoCode runs only after the server confirms the redeem; a reported failure
                // closes mPg, shows the server's error text and leaves the new code unsent.
                if (object.isSuccess()) {
                    addPromoCode(dialog);
                } else {
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }
                    AppUtil.showErrorDialog(object.getError(), AccountInfoActivity.this);
                }
            }
        });
    }

    private void initActionBar() {
        // Sets the sliding menu's mode and touch mode; client app builds then overwrite both with
        // different values.
        getSlidingMenu().setMode(1);
        getSlidingMenu().setTouchModeAbove(2);
        if (AppUtil.isClientApp(this)) {
            getSlidingMenu().setMode(0);
            getSlidingMenu().setTouchModeAbove(1);
        }
        actionBarSetupHelper.showAppLogo();

        actionBarSetupHelper.showHamburgerMenu();

        // The cart total is written into the action bar's cart view only when cart info is
        // present; otherwise that view keeps its layout text.
        if (mCartInfo != null) {
            BigDecimal totalPrice = cartController.getTotal();
            String cartTotalOrTime = Money.FORMAT_PRICE.format(totalPrice);
            ((TextView) findViewById(R.id.btn_actionbar_cart))
                    .setText(cartTotalOrTime);
        }

        // Client app builds skip the proxy-based setup and keep the plain hamburger menu
        // configured above.
        if (!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }

        // Refreshes the saved card from the server every time the action bar is built, which also
        // rebuilds the payment method list when the request succeeds.
        updateCreditCardData();
    }

    /**
     * Picks the left action bar button from whichever proxy is present: the menu proxy opens the
     * navigation drawer, the back proxy shows a close button and handles navigation, and with
     * neither the whole toolbar is hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper
                    .setLeftMenuClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMenuProxy.handleNavigationDrawer(AccountInfoActivity.this);
                        }
                    });
        } else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper
                    .setLeftMenuClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnBackProxy.onNavigationPress(AccountInfoActivity.this);
                        }
                    });
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills name, email and photo from mUser, builds the payment list and attaches the click
     * handlers. It assumes a logged-in user, because every handler reads mUser.
     */
    private void initScreen() {
        final TextView name_text = ((TextView) findViewById(R.id.name));
        name_text.setText(mUser.getName());
        final TextView email_text = ((TextView) findViewById(R.id.email));
        email_text.setText(mUser.getEmail());
        initPaymentMethodsList();

        name_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showEditBoxDialog(AccountInfoActivity.this,
                        getString(R.string.edit_name), getString(R.string.name),
                        getString(R.string.save),
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                        mUser.getName(),
                        new DialogUtil.EditBoxDialogHandler() {

                            @Override
                            public void onSave(Dialog dlg, String new_name) {
                                // Only the name changes here; the current email is sent alongside
                                // it, since editProfile always submits both fields.
                                showPasswordDialog(dlg, new_name, mUser.getEmail());
                            }
                        }
                );
            }
        });
        email_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showEditBoxDialog(AccountInfoActivity.this,
                        getString(R.string.edit_email),
                        getString(R.string.email_address),
                        getString(R.string.save),
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        mUser.getEmail(),
                        new DialogUtil.EditBoxDialogHandler() {

                            @Override
                            public void onSave(Dialog dlg, String new_email) {
                                // Mirrors the name handler: the current name is resent unchanged
                                // with the new email.
                                showPasswordDialog(dlg, mUser.getName(), new_email);
                            }
                        }
                );
            }
        });

        // The email row is hidden only when a Facebook authentication handler is configured and
        // the user is flagged by isFacebookUser; the same test also hides the change password
        // button further down.
        if (AppetizeSession.getInstance(this).getFacebookAuthenticationHandler() != null
                && mUser.isFacebookUser()) {
            email_text.setVisibility(View.GONE);
        } else {
            email_text.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.promo_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showEditBoxDialog(AccountInfoActivity.this,
                        getString(R.string.add_promo_code), "Add Promo Code",
                        getString(R.string.confirm_code), InputType.TYPE_CLASS_TEXT, null,
                        new DialogUtil.EditBoxDialogHandler() {

                            @Override
                            public void onSave(Dialog dlg, String promo_code) {
                                // The code is stored before validation, because getActivePromoList
                                // and addPromoCode read it from the field rather than from a
                                // parameter.
                                mPromoToBeAdded = promo_code;
                                validatePromoCode(dlg);
                            }
                        }
                );
            }
        });

        Button btn_change_pass = (Button) findViewById(R.id.btn_change_password);
        btn_change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil
                        .showChangePasswordDialog(AccountInfoActivity.this,
                                new DialogUtil.ChangePasswordDialogHandler() {

                                    @Override
                                    public void onChangePassword(Dialog dlg,
                                                                 String old_password,
                                                                 String new_password) {
                                        changePassword(dlg, old_password,
                                                new_password);
                                    }
                                }
                        );
            }
        });
        LinearLayout layout_btn = (LinearLayout) findViewById(R.id.layout_btn);
        Button btn_logout = (Button) findViewById(R.id.btn_logout);

        if (AppetizeSession.getInstance(this).getFacebookAuthenticationHandler() != null
                && mUser.isFacebookUser()) {
            // With the change password button gone, the logout button gets fixed dimensions from
            // resources and the button row is centred so the single button does not sit off to one
            // side.
            btn_change_pass.setVisibility(View.GONE);
            btn_logout
                    .setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(
                            R.dimen.activity_account_info_button_max_width),
                            getResources().getDimensionPixelOffset(
                                    R.dimen.activity_account_info_button_height)));
            layout_btn.setGravity(Gravity.CENTER);
        }

        findViewById(R.id.user_image).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageChooserActivity();

                    }
                }
        );
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout comes from the base class; finish then closes this screen so signed-out
                // data is not left visible.
                logout();
                finish();
            }
        });

        String profile_photo = mUser.getProfile_photo();
        ImageView user_image = ((ImageView) findViewById(R.id.user_image));
        // A null or empty photo URL shows the placeholder directly instead of starting a load.
        if (profile_photo != null && profile_photo.length() > 0) {
            MImageLoader.displayImage(this, profile_photo, user_image,
                    R.drawable.profile_image_placeholder);
        } else {
            user_image.setImageResource(R.drawable.profile_image_placeholder);
        }
    }

    /**
     * Clears and rebuilds the payment method buttons, so it can be called again after any card
     * change. The first button is "Add new" and has no tag; cardButtonOnClickListener relies on
     * that null tag to tell it apart from the card buttons.
     */
    private void initPaymentMethodsList() {
        ViewGroup layoutPaymentMethods = (ViewGroup) findViewById(R.id.layout_payment_methods);
        layoutPaymentMethods.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        Button addButton = (Button)inflater.inflate(R.layout.account_info_payment_method_button,
                layoutPaymentMethods, false);
        // Gives the add button the fixed id android.R.id.button1, so the card buttons inflated
        // below carry whatever id the layout gives them.
        addButton.setId(android.R.id.button1);
        addButton.setText(R.string.add_new);
        addButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_user_info,  0, 0, 0);
        addButton.setOnClickListener(cardButtonOnClickListener);
        layoutPaymentMethods.addView(addButton);
        // Campus card icons are read from storage and decoded on background threads. Each decoded
        // drawable is posted back through runOnUiThread, because views may only be touched on the
        // main thread.
        ExecutorService executorService = Executors.newCachedThreadPool();
        for (final Map<String, Object> paymentMethodData : loadPaymentMethods()) {
            final Button button = (Button)inflater.inflate(R.layout.account_info_payment_method_button,
                    layoutPaymentMethods, false);
            button.setOnClickListener(cardButtonOnClickListener);
            button.setText(paymentMethodData.get(PAYMENT_METHOD_NAME).toString());
            // Every button first shows the resource icon from the map; campus cards may later have
            // it replaced by their stored icon.
            button.setCompoundDrawablesWithIntrinsicBounds(((Integer)paymentMethodData.get(PAYMENT_METHOD_IMAGE)). intValue(), 0, 0, 0);
            if (PAYMENT_METHOD_CAMPUS_CARD.equals(paymentMethodData.get(PAYMENT_METHOD_TYPE))) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] iconData = CampusCardsStorage.readCampusCardIcon(AccountInfoActivity.this,
                                CampusCardsStorage.readCampusCardDataForId(
                                        AccountInfoActivity.this, mUser.getId(),
                                        (String)paymentMethodData.get(PAYMENT_METHOD_NAME))).getIconData();
                        // When no icon bytes are stored, the generic credit card drawable set
                        // above stays in place.
                        if (iconData != null) {
                            final BitmapDrawable drawable = new BitmapDrawable(getResources(),
                                    BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                }
                            });
                        }
                    }
                });
            }
            // The map is attached as the tag so the shared click listener can read the method type
            // and name without any per-button state.
            button.setTag(paymentMethodData);
            layoutPaymentMethods.addView(button);
        }
    }

    /**
     * Builds at most one credit card entry, placed first, followed by one entry per campus card
     * id. Returns an empty list for a signed-out user.
     */
    private List<Map<String, Object>> loadPaymentMethods() {
        List<Map<String, Object>> paymentMethodInfoList = new ArrayList<Map<String, Object>>();
        if (User.isUserLoggedIn(this)) {
            // A card is listed only when mUser holds a non-empty card number; its icon comes from
            // the stored card type.
            if (mUser.getCreditCard() != null && mUser.getCreditCard().length() > 0) {
                Map<String, Object> creditCardData = new HashMap<String, Object>();
                creditCardData.put(PAYMENT_METHOD_TYPE, PAYMENT_METHOD_CREDIT_CARD);
                creditCardData.put(PAYMENT_METHOD_NAME, mUser.getCreditCard());
                creditCardData.put(PAYMENT_METHOD_IMAGE,
                    AppUtil.CreditCardType.getIconForCardType(AppUtil.CreditCardType.forName(mUser.getCard_type())));
                paymentMethodInfoList.add(creditCardData);
            }
            // Copying into a TreeSet sorts the campus cards by the wrapper's natural order and
            // drops entries that compare as equal, so the button order is stable between rebuilds.
            Set<CampusCardsStorage.CampusCardDataWrapper> campusCardDataSet = new TreeSet<CampusCardsStorage.CampusCardDataWrapper>(
                    CampusCardsStorage.getCampusCardIdsForUser(this, mUser.getId()));
            for (CampusCardsStorage.CampusCardDataWrapper campusCardData : campusCardDataSet) {
                Map<String, Object> campusCard = new HashMap<String, Object>();
                campusCard.put(PAYMENT_METHOD_TYPE, PAYMENT_METHOD_CAMPUS_CARD);
                campusCard.put(PAYMENT_METHOD_NAME, campusCardData.getCardId());
                // Campus cards start with a generic icon here; initPaymentMethodsList swaps in the
                // stored icon when one exists.
                campusCard.put(PAYMENT_METHOD_IMAGE, R.drawable.credit_card);
                paymentMethodInfoList.add(campusCard);
            }
        }
        return paymentMethodInfoList;
    }
    
    /**
     * Opens the payment profile screen with the current stadium, seat, counter and cart passed
     * along. The result comes back under ACTION_ADD_CREDIT_CARD, and overridePendingTransition(0,
     * 0) turns off the transition animation.
     */
    private void showCreditCardEditScreen(String cardId) {
        Intent intent = new Intent(this, PaymentProfileActivity.class);
        intent.putExtra("stadium", mStadium);
        intent.putExtra("seat_info", mSeatInfo);
        intent.putExtra("counter", mCounter);
        intent.putExtra("cart_info", mCartInfo);
        intent.putExtra("com.appetizeapp.android.intent_get_card", false);
        startActivityForResult(intent, ACTION_ADD_CREDIT_CARD);
        overridePendingTransition(0, 0);        
    }
    
    private void showCampusCardEditScreen(String cardId) {
        Intent intent = new Intent(this, EditCampusCardActivity.class);
        // A null or empty id starts the campus card screen without the card extra; a listed card's
        // id is passed so that card is the one opened.
        if (!TextUtils.isEmpty(cardId)) {
            intent.putExtra("EditCampusCardActivity.EXTRA_CAMPUS_CARD", cardId);
        }
        startActivityForResult(intent, ACTION_ADD_CAMPUS_CARD);
        overridePendingTransition(0, 0);        
    }
    
    private void updateCreditCardData() {
        if (User.isUserLoggedIn(this)) {
            // Reuses mPg when it is already visible, for example when a promo request is still
            // running.
            if (mPg == null || (mPg != null && !mPg.isShowing())) {
                mPg = ProgressDialog.show(this, "Please wait");
            }
            // The venue id comes from the current stadium when one is set; otherwise it falls back
            // to the venue identifier in the session settings.
            long venue_identifier = mStadium != null ? mStadium.getId()
                    : AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier();
            
            Call<CreditCardInfo> getPaymentProfileCall = RestClient.getUserApi(this).getPaymentProfile(mUser.getId(),
                    String.valueOf(venue_identifier), 
                    AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken());
            getPaymentProfileCall.enqueue(new RestCallback<CreditCardInfo>() {
                
                @Override
                public void failure(String message, boolean requestAgain) {
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }
                    DialogUtil.showErrorDialog(AccountInfoActivity.this, message);
                }
                
                @Override
                public void success(CreditCardInfo object, Response response) {
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }

                        CreditCardInfo creditCardInfo = object;
                        if (creditCardInfo != null) {
                            // Each field is copied only when the server returns a non-empty value,
                            // so a blank response never erases a card that is already stored
                            // locally.
                            if (creditCardInfo.getCardNumber() != null
                                    && creditCardInfo.getCardNumber().length() > 0) {
                                mUser.setCreditCard(creditCardInfo.getCardNumber());
                            }
                                
                            if (creditCardInfo.getExpirationDate() != null
                                    && creditCardInfo.getExpirationDate().length() > 0) {
                                mUser.setExpiration_date(creditCardInfo.getExpirationDate());
                            }

                            if (creditCardInfo.getCardType() != null
                                    && creditCardInfo.getCardType().length() > 0) {
                                mUser.setCard_type(creditCardInfo.getCardType());
                            }
                            // The user is saved before the list is rebuilt, because
                            // loadPaymentMethods reads the card from mUser.
                            mUser.save(AccountInfoActivity.this);
                            initPaymentMethodsList();
                        }
                }
            });
        }
    }

    /**
     * Rejects an empty code locally with a toast, without any request and without closing the
     * dialog.
     */
    private void validatePromoCode(final Dialog dialog) {
        if (mPromoToBeAdded != null && mPromoToBeAdded.length() > 0) {
            getActivePromoList(dialog);
        } else {
            Toast.makeText(this, "Promo code can not be empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Final step of the promo chain. On success it closes the edit dialog when there is one, saves
     * the code under the shared preference key "promo_code" and shows it in the promo_code view. A
     * server-reported failure shows its error and keeps the dialog open.
     */
    private void addPromoCode(final Dialog dialog) {
        Call<Success> addPromoCall = RestClient.getUserApi(this).addPromoCode(String.valueOf(mUser.getId()),
                mPromoToBeAdded,
                AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken());

        addPromoCall.enqueue(new RestCallback<Success>() {
            @Override
            public void failure(String message, boolean requestAgain) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                AppUtil.showErrorDialog(message, AccountInfoActivity.this);
            }

            @Override
            public void success(Success object, Response response) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }

                if (object.isSuccess()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    SharedPreferencesUtil.putSharedPreferencesString(AccountInfoActivity.this, "promo_code", mPromoToBeAdded);
                    TextView promoCodeText = ((TextView) findViewById(R.id.promo_code));
                    promoCodeText.setText(mPromoToBeAdded);
                } else {
                    AppUtil.showErrorDialog(object.getError(), AccountInfoActivity.this);
                }
            }
        });
    }

    private void showImageChooserActivity() {
        Intent intent = new Intent(this, ImageChooserActivity.class);
        // Uses 1001, the value of CHANGE_IMAGE; onActivityResult reads the picked path from the
        // result's "intent_image_thumbnail_path" extra.
        startActivityForResult(intent, 1001);
    }

    /**
     * Gets a password through askForPassword, then submits the profile edit. For a user flagged by
     * isFacebookUser with a non-empty new email, AppUtil.md5 of that email concatenated with
     * itself is passed as the fifth editProfile argument; otherwise null is passed.
     */
    private void showPasswordDialog(Dialog dlg, final String new_name, final String new_email) {
        askForPassword(new DialogUtil.AskPasswordDialogHandler() {

            @Override
            public void onPassword(String password) {
                if (mUser.isFacebookUser() && (new_email != null && new_email.length() > 0)) {
                    editProfile(dlg, new_name, new_email,
                            password,
                            AppUtil.md5(new_email + new_email));
                } else {
                    editProfile(dlg, new_name, new_email,
                            password,
                            null);
                }
            }
        });
    }

    /**
     * A user flagged by isFacebookUser is never prompted: the password is AppUtil.md5 of the
     * current email concatenated with itself, and the handler runs at once, on the calling thread.
     * Everyone else gets the password dialog.
     */
    private void askForPassword(DialogUtil.AskPasswordDialogHandler handler) {
        if (mUser.isFacebookUser()) {
            handler.onPassword(AppUtil.md5(mUser.getEmail() + mUser.getEmail()));
        } else {

            DialogUtil.askPasswordDialog(this, handler);
        }
    }

    /**
     * Same as the overload above, but there is no edit dialog to close, and the retry listener is
     * forwarded so a failed request can be retried through it.
     */
    private void showPasswordDialog(final String new_name, final String new_email, final OnRetryClickListener onRetryClickListener) {
        askForPassword(new DialogUtil.AskPasswordDialogHandler() {

            @Override
            public void onPassword(String password) {
                if (mUser.isFacebookUser() && (new_email != null && new_email.length() > 0)) {
                    editProfile(null, new_name, new_email,
                            password,
                            AppUtil.md5(new_email + new_email), onRetryClickListener);
                } else {
                    editProfile(null, new_name, new_email, password, null, onRetryClickListener);
                }

            }
        });

    }

    /**
     * Convenience overloads that fill the missing fifth and sixth arguments with null.
     */
    private void editProfile(final Dialog dialog, final String new_name, final String new_email,
                             final String password) {
        editProfile(dialog, new_name, new_email, password, null, null);
    }

    private void editProfile(final Dialog dialog, final String new_name, final String new_email,
                             final String password, String encodedImage) {
        editProfile(dialog, new_name, new_email, password, encodedImage, null);
    }

    private void editProfile(final Dialog dialog, final String new_name, final String new_email,
                             final String password, String encodedImage, final OnRetryClickListener onRetryClickListener) {
        // Uses its own progress dialog, not mPg, so a profile edit does not depend on the promo or
        // card requests and is not closed by them.
        final Dialog dlg = ProgressDialog.show(this, getString(R.string.please_wait));
        final ImageView user_image = (ImageView) findViewById(R.id.user_image);
        Call<Success> editProfileCall = RestClient.getUserApi(this).editProfile(mUser.getId(),
                new_name, new_email, password, encodedImage,
                AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken());
        
        editProfileCall.enqueue(new RestCallback<Success>() {
            
            @Override
            public void failure(String message, boolean requestAgain) {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }

                DialogUtil.showErrorDialog(AccountInfoActivity.this, message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The error dialog's button retries the request: it calls the caller's
                        // listener when one was given, otherwise it resends through the
                        // four-argument overload, which sends null as the fifth value.
                        if (onRetryClickListener != null) {
                            onRetryClickListener.onRetryClick();
                        } else {
                            editProfile(dialog, new_name, new_email, password);
                        }
                    }
                }, null);
            }
            
            @Override
            public void success(Success object, Response response) {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                // On a server-reported failure mUser and the views stay unchanged and the edit
                // dialog stays open.
                if (!object.isSuccess()) {
                    AppUtil.showErrorDialog(object.getError(), AccountInfoActivity.this);
                    return;
                }
                    // The new values are saved locally only after the server accepts them, and
                    // only then are both text views updated to match.
                    mUser.setName(new_name);
                    mUser.setEmail(new_email);
                    mUser.save(AccountInfoActivity.this);

                    ((TextView) findViewById(R.id.email)).setText(new_email);
                    ((TextView) findViewById(R.id.name)).setText(new_name);
                    Toast.makeText(AccountInfoActivity.this,
                            getString(R.string.profile_updated),
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }

            }
        });
    }

    /**
     * Sends the old and new password with its own progress dialog. The dialog argument must be
     * non-null, because the success callback dismisses it unconditionally.
     */
    private void changePassword(final Dialog dialog,
                                final String old_password, final String new_password) {
        final Dialog dlg = ProgressDialog.show(this, getString(R.string.please_wait));
        Call<Object> changePassword = RestClient.getUserApi(this).changePassword(
                mUser.getId(), old_password, new_password,
                AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()
        );

        changePassword.enqueue(new RestCallback<Object>() {
            
            @Override
            public void failure(String message, boolean requestAgain) {
                dlg.dismiss();
                DialogUtil.showErrorDialog(AccountInfoActivity.this, message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // Retrying resends the same pair of passwords, so the user does
                                // not need to type them again.
                                changePassword(dialog, old_password,
                                        new_password);
                            }
                        }, null);
            }
            
            @Override
            public void success(Object object, Response response) {
                    dlg.dismiss();
                    dialog.dismiss();
                    Toast.makeText(AccountInfoActivity.this,
                            getString(R.string.password_changed),
                            Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Obtains a password, then downsamples the picked image to about 200 by 200, compresses it as
     * JPEG at quality 75 and sends it as Base64 together with the current name and email.
     * Base64.DEFAULT inserts line breaks into the encoded text.
     */
    private void sendProfilePhoto(final String selectedImagePath) {
        askForPassword(new DialogUtil.AskPasswordDialogHandler() {
            @Override
            public void onPassword(String password) {
                final Dialog dlg = ProgressDialog.show(AccountInfoActivity.this, getString(R.string.please_wait));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                File imgFile = new File(selectedImagePath);
                // getBitmapFromFile returns null when the file cannot be read, and the next line
                // compresses whatever it returns.
                Bitmap bitmap = getBitmapFromFile(imgFile, 200, 200);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                String encodedImage = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                Call<Success> updatePhoto = RestClient.getUserApi(AccountInfoActivity.this).updatePhoto(
                        mUser.getId(), mUser.getName(),
                        mUser.getEmail(), password,
                        encodedImage,
                        AppetizeSession.getInstance(AccountInfoActivity.this).getAppetizeSettings()
                                .getAPIToken());

                updatePhoto.enqueue(new RestCallback<Success>() {
                    @Override
                    public void failure(String message, boolean requestAgain) {
                        if (dlg != null && dlg.isShowing()) {
                            dlg.dismiss();
                        }
                        DialogUtil.showErrorDialog(AccountInfoActivity.this, message,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int which) {
                                        // Retrying reruns the whole method, so a user who is not
                                        // flagged by isFacebookUser is asked for the password
                                        // again and the image is encoded again.
                                        sendProfilePhoto(selectedImagePath);
                                    }
                                }, null
                        );
                    }

                    @Override
                    public void success(Success object, Response response) {
                        if (dlg != null && dlg.isShowing()) {
                            dlg.dismiss();
                        }
                            // The stored photo URL changes only when the server returns one; the
                            // user is saved in either case and the image view reloads from mUser.
                            if (object.getProfile_url() != null) {
                                mUser.setProfile_photo(object.getProfile_url());
                            }
                            mUser.save(AccountInfoActivity.this);

                            mSelectedImagePath = null;
                            MImageLoader.displayImage(AccountInfoActivity.this,
                                    mUser.getProfile_photo(),
                                    (ImageView) findViewById(R.id.user_image),
                                    R.drawable.user_stub);

                            Toast.makeText(AccountInfoActivity.this,
                                    getString(R.string.profile_updated),
                                    Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Decodes a <code>Bitmap</code> from a <code>File</code>, downsampled by a power of two
     * so that it is not much larger than the requested size.
     */
    private Bitmap getBitmapFromFile(File file, int width, int height) {

        // down sizing image as it throws OutOfMemory Exception for larger
        // images
        try {
            // The first pass sets inJustDecodeBounds, so it only reads the image's outWidth and
            // outHeight and allocates no pixels.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            int scale = 1;
            // Doubles the sample size while halving once more would still meet both targets. For a
            // 1000 by 800 file and 200 by 200: scale 1 passes (500, 400), scale 2 passes (250,
            // 200), scale 4 fails at 125, so the result is decoded at 250 by 200.
            while ((o.outWidth / scale / 2 >= width && o.outHeight / scale / 2 >= height)) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            Bitmap bitmap;
            // A second stream is opened because the first one was consumed by the bounds pass.
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }
            return bitmap;
        } catch (IOException e) {
        }
        // Reached when either stream fails to open or read; the IOException is swallowed and
        // callers receive null.
        return null;
    }

    @Override
    protected void onLogout() {
        // Closing without animation keeps a logged-out user from returning to this screen's data.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {
        // Both cart callbacks only store the new cart; the action bar total is written once in
        // initActionBar and is not refreshed here.
        mCartInfo = cartInfo;
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        mCartInfo = cartInfo;
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
        mSeatInfo = seatInfo;
    }

    @Override
    protected void onLogin() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_IMAGE) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK result is expected to carry a data intent. A null path skips the
                // upload, and the field is still overwritten with it.
                final String selectedImagePath = data.getStringExtra("intent_image_thumbnail_path");
                mSelectedImagePath = selectedImagePath;
                if(selectedImagePath != null) {
                    sendProfilePhoto(selectedImagePath);
                }
            }
        }
        if (requestCode == ACTION_ADD_CREDIT_CARD && resultCode == RESULT_OK) {
            // The card screen returns no data, so mUser is replaced with a new User built from
            // this activity before the list is rebuilt from it.
            mUser = new User(AccountInfoActivity.this);
            initPaymentMethodsList();
        }

        if (requestCode == ACTION_ADD_CAMPUS_CARD &&
                (resultCode == RESULT_OK || resultCode == 1)) {
            initPaymentMethodsList();
        }
        // Called last and for every request code, so the base class still sees results this
        // activity also handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing transition runs without animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void closeSlidingMenu() {
        // Toggles only when the secondary menu is open; calling toggle otherwise would open it
        // instead of closing it.
        if(getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().toggle();
        }
    }

    /**
     * The ActionBarSettings title and image setters are accepted and ignored, so callers cannot
     * change this screen's action bar through them.
     */
    @Override
    public void setActionBarTitle(String title) {

    }

    @Override
    public void setActionBarImageResource(int resId) {

    }

    @Override
    public void setActionBarTitleFontSize(float size) {

    }

    @Override
    public void setActionBarTitleFontFromAssets(String path) {
    }

    @Override
    protected void stopAdavertisingBeacon() {
    }

    private final View.OnClickListener cardButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null tag marks the "Add new" button; every card button carries the map from
            // loadPaymentMethods.
            Map<String, Object> cardData = (Map<String, Object>)v.getTag();
            if (cardData == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountInfoActivity.this);
                builder.setTitle(R.string.add_payment_method);
                // Without a saved credit card, option 0 opens the credit card screen and any other
                // option opens the campus card screen.
                builder.setItems(R.array.new_payment_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showCreditCardEditScreen(null);
                        } else {
                            showCampusCardEditScreen(null);
                        }
                    }
                });
                // With a credit card already saved, the items are replaced by the second array and
                // every choice opens the campus card screen, so at most one credit card can be
                // added.
                if (!TextUtils.isEmpty(mUser.getCreditCard())) {
                    builder.setItems(R.array.new_payment_options_no_credit_card, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showCampusCardEditScreen(null);
                        }
                    });
                }
                builder.show();
            } else {
                // Routes by the stored type: credit card entries open the payment profile screen,
                // and all others open the campus card screen with their id.
                if (cardData.get(PAYMENT_METHOD_TYPE).equals(PAYMENT_METHOD_CREDIT_CARD)) {
                    showCreditCardEditScreen(cardData.get(PAYMENT_METHOD_NAME).toString());
                } else {
                    showCampusCardEditScreen(cardData.get(PAYMENT_METHOD_NAME).toString());
                }
            }
        }
    };

    /**
     * Interface to handle callback when user clicks on retry button in error dialog.
     */
    public interface OnRetryClickListener {

        /**
         * Called by editProfile's error-dialog button in place of the default resend when a
         * listener has been passed in.
         */
        void onRetryClick();
    }
}
