/*
 * Lets a logged-in user choose one or several stored payment methods, campus cards for the cart's
 * venue and the profile credit card, to cover a cart total, and returns them as PaymentMethods in
 * the result intent. loadCardsData builds a flat list of header, card and add-button rows that the
 * adapter, view holders and tab listener all read and change, with the activity sending the
 * adapter notifications. In multi-select mode updateRemaining sums each checked card's amount in
 * cents against the total to enable confirmation. Authentication, login and add-card screens all
 * report back through onActivityResult.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetro.android.configuration.styles.SegmentedControlStyle;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.User;
import com.valtetro.android.security.SecureStorageManager;
import com.valtetro.android.util.Money;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SelectMultipleCardsActivity extends BaseActivity {
    /**
     * Key for the preselected methods read in onCreate and also for the list put into the result
     * intent.
     */
    public static final String EXTRA_SELECTED_PAYMENT_METHODS = "com.valtetro.android.SelectMultipleCardsActivity.EXTRA_SELECTED_PAYMENT_METHODS";
    /**
     * When true, the tab bar is hidden and only single selection is offered.
     */
    public static final String EXTRA_REQUEST_SINGLE_METHOD = "com.valtetro.android.SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD";

    /**
     * Request codes that onActivityResult uses to tell the login screen and the two add-card
     * screens apart; they only need to be distinct.
     */
    private static final int LOGIN_REQUEST_CODE = 48076;
    private static final int ACTION_ADD_CREDIT_CARD = 43962;
    private static final int ACTION_ADD_CAMPUS_CARD = 43963;

    private CardsAdapter mCardsAdapter;
    private CartInfo cartInfo;
    private TextView mRemainingLabel;
    private View mAcceptButton;
    /**
     * Cart total in cents, compared against the summed row amounts in updateRemaining.
     */
    private long mTotal;
    private Drawable campusCardDrawable;
    private Drawable creditCardDrawable;
    /**
     * Set while the secure storage manager waits for authentication, so onActivityResult routes
     * the next result to it first.
     */
    private boolean mWaitingForAccess;
    private SecureStorageManager mSecurityManager;
    private User mUser;
    private TabLayout tabBar;
    /**
     * Methods passed in by the caller; loadCardsData checks the rows that match them. Never null
     * after onCreate.
     */
    private ArrayList<PaymentMethod> selectedMethods;
    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab 0 is single selection and tab 1 is multi-selection.
            multiselectMode = tab.getPosition() > 0;
            // Leaving multi-select clears every check and hides every amount field, so single mode
            // starts with no card chosen and the confirm button disabled.
            if (!multiselectMode) {
                for (int i = 0; i < mCardsAdapter.data.size(); i++) {
                    ListDataHolder item = mCardsAdapter.data.get(i);
                    item.expanded = false;
                    item.checked = false;
                    mCardsAdapter.notifyItemChanged(i, item);
                }
            } else {
                // Entering multi-select keeps the current checks and opens the amount field of
                // each checked card so the user can enter what each should pay.
                for (int i = 0; i < mCardsAdapter.data.size(); i++) {
                    ListDataHolder item = mCardsAdapter.data.get(i);
                    if (item.checked) {
                        item.expanded = true;
                        mCardsAdapter.notifyItemChanged(i, item);
                    }
                }
            }
            // Recomputes the label and the button state for the new mode.
            updateRemaining();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            
        }
    };
    private final OnCardListItemChangeListener mOnCardListItemChangeListener = new OnCardListItemChangeListener() {
        @Override
        public void onItemClickedListener(View view, int position) {
            // The position comes from getAdapterPosition at click time, so it matches the current
            // list.
            ListDataHolder dataHolder = mCardsAdapter.data.get(position);
            if (dataHolder.type == ListDataHolder.DataType.CARD) {
                // In multi-select a tap toggles the card and opens or closes its amount field
                // along with it.
                if (multiselectMode) {
                    dataHolder.checked = !dataHolder.checked;
                    dataHolder.expanded = dataHolder.checked;
                    mCardsAdapter.notifyItemChanged(position, dataHolder);
                } else if (!dataHolder.checked){
                    for (int i = 0; i < mCardsAdapter.data.size(); i++) {
                        mCardsAdapter.data.get(i).checked = false;
                        mCardsAdapter.notifyItemChanged(i, mCardsAdapter.data.get(i));
                    }
                    dataHolder.checked = true;
                    mCardsAdapter.notifyItemChanged(position, dataHolder);
                }
                updateRemaining();
            } else if (dataHolder.type == ListDataHolder.DataType.ADD_NEW_BUTTON) {
                // The add-new row offers a choice of payment types in a dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(SelectMultipleCardsActivity.this);
                builder.setTitle(R.string.add_payment_method);
                builder.setItems(R.array.new_payment_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 of the full option list opens the credit card form, and any
                        // other index opens the campus card form.
                        if (which == 0) {
                            showCreditCardEditScreen();
                        } else {
                            showCampusCardEditScreen();
                        }
                    }
                });
                // When the user already has a credit card, this second setItems replaces the list
                // set above, and its listener opens the campus card form whichever item is picked.
                if (!TextUtils.isEmpty(mUser.getCreditCard())) {
                    builder.setItems(R.array.new_payment_options_no_credit_card, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCampusCardEditScreen();
                        }
                    });
                }
                builder.show();
            }
        }

        @Override
        public void onItemAmountChanged(View view, int position) {
            // Amount edits change only the totals, so no row is rebound here.
            updateRemaining();
        }
    };
    private boolean multiselectMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_multiple_cards);

        // Preselected methods from the caller; a missing extra means an empty list.
        selectedMethods = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED_PAYMENT_METHODS);
        if (selectedMethods == null) {
            selectedMethods = new ArrayList<>();
        }

        if (!getIntent().getBooleanExtra(EXTRA_REQUEST_SINGLE_METHOD, false)) {
            // Opens in multi-select only when more than one method was preselected, for example
            // two cards splitting a payment.
            multiselectMode = selectedMethods.size() > 1;
            tabBar = findViewById(R.id.tabBar);
            tabBar.addTab(tabBar.newTab().setText(R.string.label_select_single_card), !multiselectMode);
            tabBar.addTab(tabBar.newTab().setText(R.string.label_select_multiple_cards), multiselectMode);
            // The listener is attached after both tabs are added, so the initial tab selection
            // does not run onTabSelected before mCardsAdapter exists.
            tabBar.setOnTabSelectedListener(onTabSelectedListener);
        } else {
            multiselectMode = false;
            findViewById(R.id.tabBar).setVisibility(View.GONE);
        }
        // Must follow the tab bar setup, because it styles tabBar when that field is set.
        initActionBar();

        RecyclerView cardsList = (RecyclerView) findViewById(R.id.cardsListView);
        // The adapter starts with an empty list; loadCardsData fills it later, possibly only after
        // login.
        cardsList.setAdapter(mCardsAdapter = new CardsAdapter(getLayoutInflater(), mOnCardListItemChangeListener));
        cardsList.addItemDecoration(new CardsListItemDecoration(this));

        campusCardDrawable = ContextCompat.getDrawable(this, R.drawable.school_placeholder);
        creditCardDrawable = ContextCompat.getDrawable(this, R.drawable.credit_card);
        cartInfo = getIntent().getParcelableExtra("cart_info");

        CartCheckoutController cartCheckoutController = new CartCheckoutController(this, cartInfo);
        // Converts the rounded cart total to whole cents, e.g. a rounded total of 12.34 becomes
        // 1234; longValue drops any fraction left after the multiplication.
        mTotal = Money.rounded(cartCheckoutController.getTotal()).multiply(new BigDecimal(100)).longValue();

        mRemainingLabel = (TextView) findViewById(R.id.amount_remaining);
        mAcceptButton = findViewById(R.id.confirm_button);
        // Runs on the still empty list, so single mode starts with the button disabled and
        // multi-select shows the whole total as remaining.
        updateRemaining();
        // Created before any confirmation, since prepareDataAndReturn and onActivityResult both
        // use it.
        mSecurityManager = new SecureStorageManager(this);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareDataAndReturn();
            }
        });

        // Without a logged-in user the list is not built until the login screen returns RESULT_OK.
        if (User.isUserLoggedIn(this)) {
            mUser = new User(this);
            loadCardsData();
        } else {
            requestLoginScreen();
        }
    }

    private void requestLoginScreen() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
        // The venue id is passed as a string by concatenating it with an empty string.
        loginIntent.putExtra("venue_id", "" + cartInfo.getCounter().getVenue_id());
        startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
    }

    /**
     * Sets the remaining label and the confirm button from the current mode and the checked rows.
     */
    private void updateRemaining() {
        // In single mode the label is hidden and the button is enabled exactly when some row is
        // checked.
        if (!multiselectMode) {
            mRemainingLabel.setVisibility(View.GONE);
            mAcceptButton.setEnabled(false);
            for (ListDataHolder item : mCardsAdapter.data) {
                if (item.checked) {
                    mAcceptButton.setEnabled(true);
                    break;
                }
            }
            return;
        }

        // Sums cents over the checked rows; unchecked rows keep their amount but do not count.
        long paidAmount = 0;
        for (ListDataHolder item : mCardsAdapter.data) {
            if (item.checked) {
                paidAmount += item.amount;
            }
        }

        // Paying at least the total, including more than it, enables confirmation. Example: total
        // 1234 with checked rows of 500 and 600 gives 1100, so the label shows the remaining 134
        // cents, formatted from 1.34, and the button stays disabled.
        if (paidAmount >= mTotal) {
            mRemainingLabel.setVisibility(View.GONE);
            mAcceptButton.setEnabled(true);
        } else {
            mRemainingLabel.setVisibility(View.VISIBLE);
            mRemainingLabel.setText(String.format(getString(R.string.label_remaining_amount),
                    Money.FORMAT_PRICE.format((mTotal - paidAmount) * 0.01)));
            mAcceptButton.setEnabled(false);
        }
    }

    /**
     * Rebuilds the whole row list: a campus card section for the cart's venue, a credit card
     * section, then the add-new button as the last row, with preselected methods checked; the old
     * list is replaced, not merged.
     */
    private void loadCardsData() {
        List<ListDataHolder> items = new ArrayList<>();
        // A cached pool runs one icon-loading task per shown campus card, so storage reads and
        // bitmap decoding stay off the main thread.
        final ExecutorService threadPoolExecutor = Executors.newCachedThreadPool();

        // The TreeSet orders the stored cards by the wrapper's natural ordering and drops entries
        // that compare as equal.
        Set<CampusCardsStorage.CampusCardDataWrapper> infoSet = new TreeSet<>(CampusCardsStorage.getCampusCardIdsForUser(this, mUser.getId()));
        boolean headerAdded = false;
        if (!infoSet.isEmpty()) {
            for (final CampusCardsStorage.CampusCardDataWrapper info : infoSet) {
                // Only cards whose university id equals the cart's venue id are shown.
                if (cartInfo.getCounter().getVenue_id() != info.getUniversityId()) {
                    continue;
                }

                // The campus header is added lazily, so no empty section appears when no card
                // matches the venue.
                if (!headerAdded) {
                    items.add(ListDataHolder.createHeader(getString(R.string.label_campus_cards)));
                    headerAdded = true;
                }
                final ListDataHolder holder = ListDataHolder.createCard(campusCardDrawable, info.getCardId());
                // Taken before the holder is added, so itemIndex is the holder's own position in
                // the new list.
                final int itemIndex = items.size();
                holder.methodType = PaymentMethod.PaymentMethodType.CAMPUS_CARD;
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] campusCardIconData = CampusCardsStorage.readCampusCardIcon(SelectMultipleCardsActivity.this, info).getIconData();
                        // Cards without stored icon data keep the placeholder drawable.
                        if (campusCardIconData != null) {
                            holder.mIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(campusCardIconData, 0, campusCardIconData.length));
                            // adapter notifications must run on the main thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCardsAdapter.notifyItemChanged(itemIndex);
                                }
                            });
                        }
                    }
                });

                items.add(holder);
            }
        }

        // At most one credit card row is built here, taken from the user profile.
        if (!TextUtils.isEmpty(mUser.getCreditCard())) {
            items.add(ListDataHolder.createHeader(getString(R.string.label_credit_debit_cards)));
            final ListDataHolder creditHolder = ListDataHolder.createCard(creditCardDrawable, mUser.getCreditCard());
            final String cardType = mUser.getCard_type();
            creditHolder.methodType = PaymentMethod.PaymentMethodType.CREDIT_CARD;
            // The card-type name picks the brand icon shown in place of the generic credit card
            // drawable passed to createCard.
            creditHolder.mIcon = ContextCompat.getDrawable(this, AppUtil.CreditCardType.getIconForCardType(AppUtil.CreditCardType.forName(cardType)));
            creditHolder.extraData.putString("expiration_date", mUser.getExpiration_date());
            creditHolder.extraData.putString("card_type", cardType);

            items.add(creditHolder);
        }

        // A row is checked when a preselected method has the same type and its payment item id
        // equals the row label, which holds the card id or number.
        for (PaymentMethod method : selectedMethods) {
            for (ListDataHolder item : items) {
                if (method.getMethodType() == item.methodType && method.getPaymentItemId().equals(item.mLabel)) {
                    item.checked = true;
                    // Matched rows show their amount field only in multi-select.
                    item.expanded = multiselectMode;
                    final Double amount = method.getAmount();
                    if (amount != null) {
                        // Converts the currency amount to cents, rounded to the nearest cent,
                        // e.g. 10.5 becomes 1050.
                        item.amount = Math.round(amount * 100);
                    }
                }
            }
        }

        // The add button is always the last row; the credit card insert in onActivityResult relies
        // on that position.
        items.add(ListDataHolder.createAddButton(ContextCompat.getDrawable(this, R.drawable.plus), getString(R.string.label_add_new_payment_method)));
        // Replaces the adapter list; notifyDataSetChanged refreshes every row since all positions
        // may have shifted.
        mCardsAdapter.data = items;
        mCardsAdapter.notifyDataSetChanged();
    }

    private void initActionBar() {
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.title_select_multiple_cards);
        if (tabBar != null) {
            SegmentedControlStyle segmentedControlStyle = AppetizeSession.getInstance(this).getColorConfigurator().getSegmentedControl();
            tabBar.setTabTextColors(segmentedControlStyle.getMenuSectionNormalColor(), segmentedControlStyle.getMenuSectionSelectedColor());
            tabBar.setSelectedTabIndicatorColor(segmentedControlStyle.getMenuSectionSelectedColor());
        }
    }

    /**
     * Collects the checked rows into PaymentMethods and finishes with RESULT_OK; campus cards also
     * get their card number decrypted, which may first require authentication.
     */
    private void prepareDataAndReturn() {
        // Reset on each call; it is set again only if authentication has to be requested below.
        mWaitingForAccess = false;
        ArrayList<PaymentMethod> resultData = new ArrayList<>();
        for (final ListDataHolder item : mCardsAdapter.data) {
            if (item.checked) {
                if (item.methodType == PaymentMethod.PaymentMethodType.CAMPUS_CARD) {
                    // When this returns true an authentication screen is pending: the method stops
                    // without a result, and onActivityResult calls it again once the manager
                    // reports the outcome. A false return lets decryption go ahead.
                    if (mSecurityManager.authenticateManager(getString(R.string.dialog_authorize_access_secure_title), getString(R.string.dialog_authorize_access_secure_message))) {
                        mWaitingForAccess = true;
                        return;
                    }

                    // The stored record is looked up by the current user's id and the row label,
                    // which holds the card id.
                    final CampusCardsStorage.CampusCardDataWrapper cardDataWrapper = CampusCardsStorage.readCampusCardDataForId(this, new User(this).getId(), item.mLabel);
                    byte[] readEcodedCardData = cardDataWrapper.getEncodedCardData();
                    // With no stored data a toast is shown, and the row is still returned, without
                    // a card number.
                    if (readEcodedCardData != null) {
                        try {
                            byte[] decryptedCardData = mSecurityManager.decryptData(readEcodedCardData);
                            final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(decryptedCardData));
                            try {
                                // skip the three fields stored before the card number
                                inputStream.readUTF();
                                inputStream.readUTF();
                                inputStream.readUTF();
                                // The fourth UTF string is the card number, passed on through
                                // extraData.
                                item.extraData.putString("cardNumber", inputStream.readUTF());
                            } catch (IOException e) {
                                // A read failure is only logged, and the card is still returned
                                // without a number.
                                Log.e("SelectMultipleCards", "loadCampusCardData: ", e);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    // No-op
                                }
                            }
                        } catch (CertificateException | UnrecoverableEntryException | NoSuchAlgorithmException |
                                InvalidKeyException | KeyStoreException | IllegalBlockSizeException |
                                BadPaddingException | InvalidAlgorithmParameterException | NoSuchPaddingException |
                                IOException | RuntimeException e) {
                            //corrupted data
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.dialog_corrupted_campus_card_data_message)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CampusCardsStorage.removeCampusCard(SelectMultipleCardsActivity.this, cardDataWrapper);
                                            finish();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            CampusCardsStorage.removeCampusCard(SelectMultipleCardsActivity.this, cardDataWrapper);
                                            finish();
                                        }
                                    })
                                    .show();
                            // Stops without a result while the dialog is up; both OK and dismissal
                            // delete the stored card and finish, so the caller gets
                            // RESULT_CANCELED because no result was set.
                            return;
                        }
                    } else {
                        Toast.makeText(SelectMultipleCardsActivity.this, R.string.campus_card_not_found_message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Multi-select converts cents back to currency, e.g. 1050 becomes 10.5; single
                // mode builds the method without an amount.
                if (multiselectMode) {
                    resultData.add(new PaymentMethod(item.methodType, item.mLabel, item.amount * 0.01, item.extraData));
                } else {
                    resultData.add(new PaymentMethod(item.methodType, item.mLabel, item.extraData));
                }
            }
        }
        // Reached once the loop ends without stopping for authentication or corrupted data.
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra(EXTRA_SELECTED_PAYMENT_METHODS, resultData);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void showCreditCardEditScreen() {
        Intent intent = new Intent(this, PaymentProfileActivity.class);
        // The stadium extra from this screen's intent is passed through to the credit card form,
        // cast so the Parcelable overload of putExtra is used.
        intent.putExtra("stadium", (Parcelable) getIntent().getParcelableExtra("stadium"));
        intent.putExtra("cart_info", cartInfo);
        intent.putExtra("com.appetizeapp.android.intent_get_card", false);
        intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);

        startActivityForResult(intent, ACTION_ADD_CREDIT_CARD);
        // Zero animation ids turn off the transition between the screens.
        overridePendingTransition(0, 0);
    }

    private void showCampusCardEditScreen() {
        Intent intent = new Intent(this, EditCampusCardActivity.class);
        // The form receives the cart's venue id, the same id loadCardsData filters campus cards
        // by.
        intent.putExtra("EditCampusCardActivity.EXTRA_CAMPUS_ID", cartInfo.getCounter().getVenue_id());
        startActivityForResult(intent, ACTION_ADD_CAMPUS_CARD);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While authentication is pending, every result goes to the security manager first and
        // nothing below runs.
        if (mWaitingForAccess) {
            // True means access was granted, so confirmation is retried and can now decrypt the
            // campus cards.
            if (mSecurityManager.onActivityResult(requestCode, resultCode, data)) {
                prepareDataAndReturn();
            } else {
                //invalid password
                mWaitingForAccess = false;
                // Retry calls prepareDataAndReturn again, which may request authentication once
                // more.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.dialog_wrong_password_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareDataAndReturn();
                            }
                        }).show();
            }
            return;
        }

        // A cancelled login leaves nothing to choose from, so the screen closes with
        // RESULT_CANCELED.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                mUser = new User(this);
                loadCardsData();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        // Any other successful request code, including a successful login handled above, reaches
        // the final else and rebuilds the list.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_ADD_CAMPUS_CARD) {
                int targetItemsPosition = mCardsAdapter.data.size() - 1;
                boolean campusCardsSectionExists = false;
                // Scans backwards for the last campus card and inserts the new one right after it.
                // Example: header, C1, C2, credit header, credit card, add button gives a target
                // of 3, just after C2.
                for (int i = mCardsAdapter.data.size() - 1; i >= 0; i--) {
                    ListDataHolder dataHolder = mCardsAdapter.data.get(i);
                    if (dataHolder.type == ListDataHolder.DataType.CARD && dataHolder.methodType == PaymentMethod.PaymentMethodType.CAMPUS_CARD) {
                        campusCardsSectionExists = true;
                        targetItemsPosition = i + 1;
                        break;
                    }
                }
                // With no campus cards yet, a campus header goes to the top, above any credit
                // section, and the new card goes right under it at position 1.
                if (!campusCardsSectionExists) {
                    mCardsAdapter.data.add(0, ListDataHolder.createHeader(getString(R.string.label_campus_cards)));
                    mCardsAdapter.notifyItemInserted(0);
                    targetItemsPosition = 1;
                }
                // The new row's label is the card id returned by the form.
                final String campusCard = data.getStringExtra("EditCampusCardActivity.EXTRA_CAMPUS_CARD");

                final ListDataHolder newCardDataHolder = ListDataHolder.createCard(campusCardDrawable, campusCard);
                newCardDataHolder.methodType = PaymentMethod.PaymentMethodType.CAMPUS_CARD;
                mCardsAdapter.data.add(targetItemsPosition, newCardDataHolder);
                mCardsAdapter.notifyItemInserted(targetItemsPosition);

                final int finalTargetItemsPosition = targetItemsPosition;
                // Loads the stored icon off the main thread; onPostExecute runs on the main
                // thread, where the row gets its icon and is redrawn at the captured position.
                new AsyncTask<String, Void, BitmapDrawable>() {
                    @Override
                    protected BitmapDrawable doInBackground(String... params) {
                        String cardId = params[0];
                        byte[] campusCardIconData = CampusCardsStorage.readCampusCardDataForId(SelectMultipleCardsActivity.this, mUser.getId(), cardId).getIconData();
                        if (campusCardIconData != null) {
                            return new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(campusCardIconData, 0, campusCardIconData.length));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(BitmapDrawable bitmapDrawable) {
                        super.onPostExecute(bitmapDrawable);
                        if (bitmapDrawable != null) {
                            newCardDataHolder.mIcon = bitmapDrawable;
                            mCardsAdapter.notifyItemChanged(finalTargetItemsPosition);
                        }
                    }
                }.execute(campusCard);
            } else if (requestCode == ACTION_ADD_CREDIT_CARD) {
                // The add button is last, so the new credit card row goes right before it.
                int targetItemsPosition = mCardsAdapter.getItemCount() - 1;

                // The form returns the updated user, from which the row's number, expiry and brand
                // icon are taken.
                User updatedUser = data.getParcelableExtra("USER");
                final String cardNumber = updatedUser.getCreditCard();
                final String expirationDate = updatedUser.getExpiration_date();
                final ListDataHolder creditHolder = ListDataHolder.createCard(ContextCompat.getDrawable(this, AppUtil.CreditCardType.getIconForCardType(AppUtil.CreditCardType.forName(updatedUser.getCard_type()))), cardNumber);
                creditHolder.methodType = PaymentMethod.PaymentMethodType.CREDIT_CARD;
                creditHolder.extraData.putString("expiration_date", expirationDate);

                mCardsAdapter.data.add(targetItemsPosition, creditHolder);
                mCardsAdapter.notifyItemInserted(targetItemsPosition);

                // Walks back from the row before the new card down to index 1: a header means a
                // section heading already sits above, while a campus card marks the end of the
                // campus section, so a credit header is inserted right after it at i + 1. Example:
                // header, C1, add button puts the new card at 2, the scan stops on C1 at 1, and
                // the header goes to 2.
                boolean foundAnotherHeader = false;
                int i = targetItemsPosition - 1;
                // When the add button was the only row, i stays at -1 and the header goes to
                // position 0.
                if (targetItemsPosition > 0) {
                    for (; i > 0; i--) {
                        ListDataHolder dataHolder = mCardsAdapter.data.get(i);
                        if (dataHolder.type == ListDataHolder.DataType.HEADER) {
                            foundAnotherHeader = true;
                            break;
                        } else if (dataHolder.type == ListDataHolder.DataType.CARD && dataHolder.methodType == PaymentMethod.PaymentMethodType.CAMPUS_CARD) {
                            break;
                        }
                    }
                }
                if (!foundAnotherHeader) {
                    int headerPosition = i + 1;
                    mCardsAdapter.data.add(headerPosition, ListDataHolder.createHeader(getString(R.string.label_credit_debit_cards)));
                    mCardsAdapter.notifyItemInserted(headerPosition);
                }

                // Reloads the user so later add-new dialogs see the new credit card.
                mUser = new User(this);
            } else {
                loadCardsData();
            }
        }
    }

    /**
     * One row of the list. mLabel is the header text, the button text, or the card id or number;
     * amount is cents entered in multi-select; expanded shows the amount field; extraData travels
     * into the returned PaymentMethod.
     */
    private static final class ListDataHolder {
        private DataType type;
        private String mLabel;
        private Drawable mIcon;
        private PaymentMethod.PaymentMethodType methodType;
        private boolean checked;
        /**
         * Cents, e.g. 1050 for 10.50; zero until set from a preselected method or typed into the
         * amount field.
         */
        private long amount = 0L;
        private boolean expanded;
        /**
         * Final, so all writers add to the same bundle; card rows get expiration_date, card_type
         * or cardNumber entries.
         */
        private final Bundle extraData = new Bundle();

        private static ListDataHolder createHeader(String label) {
            ListDataHolder result = new ListDataHolder();
            result.type = DataType.HEADER;
            result.mLabel = label;
            return result;
        }

        private static ListDataHolder createAddButton(Drawable icon, String label) {
            ListDataHolder result = new ListDataHolder();
            result.type = DataType.ADD_NEW_BUTTON;
            result.mLabel = label;
            result.mIcon = icon;
            return result;
        }

        private static ListDataHolder createCard(Drawable icon, String label) {
            ListDataHolder result = new ListDataHolder();
            result.type = DataType.CARD;
            result.mLabel = label;
            result.mIcon = icon;
            return result;
        }

        /**
         * True only for card rows.
         */
        private boolean isCheckable() {
            return DataType.CARD.equals(type);
        }

        /**
         * Ordinals double as RecyclerView view types and are mapped back through values() in
         * createHolderForType and in the item decoration, so all of them follow the declaration
         * order.
         */
        private enum DataType {
            HEADER, CARD, ADD_NEW_BUTTON;
        }

    }

    /**
     * Renders the activity's list; data is replaced by loadCardsData and changed in place by the
     * activity, which issues the matching notify calls.
     */
    private static class CardsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final LayoutInflater inflater;
        private final OnCardListItemChangeListener listener;
        private List<ListDataHolder> data = new ArrayList<>();

        private CardsAdapter(LayoutInflater inflater, OnCardListItemChangeListener l) {
            this.inflater = inflater;
            listener = l;
        }

        @Override
        public int getItemViewType(int position) {
            // The row type's ordinal selects the holder class in onCreateViewHolder.
            return data.get(position).type.ordinal();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseViewHolder.createHolderForType(inflater, parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(data.get(position), listener);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Binds a card row: icon, check state and, when expanded, an editable amount field wired back
     * to the row's holder.
     */
    private static class CardViewHolder extends BaseViewHolder {
        private final Checkable checkbox;
        private final ImageView iconView;
        private final EditText charge;
        private final View chargeFrame;
        /**
         * The watcher bound to the current row, kept so it can be removed when the view is rebound
         * or collapsed.
         */
        private TextWatcher amountChangeWatcher;

        private CardViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.card_logo);
            checkbox = (Checkable) view.findViewById(R.id.checkbox);
            chargeFrame = view.findViewById(R.id.card_charge_frame);
            charge = view.findViewById(R.id.card_charge);
        }

        @Override
        void bindData(ListDataHolder dataHolder, final OnCardListItemChangeListener listener) {
            super.bindData(dataHolder, listener);
            iconView.setImageDrawable(dataHolder.mIcon);
            checkbox.setChecked(dataHolder.checked);
            if (dataHolder.expanded) {
                chargeFrame.setVisibility(View.VISIBLE);
                // The previous watcher is removed before setText, so neither setting the text nor
                // later typing writes into the row this recycled view showed before.
                if (amountChangeWatcher != null) {
                    charge.removeTextChangedListener(amountChangeWatcher);
                }
                // Shows the stored cents as currency, e.g. 1050 is formatted from 10.5.
                charge.setText(Money.FORMAT_AMOUNT.format(dataHolder.amount * 0.01));
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new Money.AmountInputFilter();
                // Replaces any filters on the field with the amount filter alone.
                charge.setFilters(filters);
                amountChangeWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text counts as zero; otherwise the parsed value is rounded to
                        // cents, e.g. 10.5 gives 1050. Text that fails to parse leaves the
                        // previous amount in place and sends no update.
                        String value = charge.getText().toString();
                        if (TextUtils.isEmpty(value)) {
                            dataHolder.amount = 0;
                            listener.onItemAmountChanged(itemView, getAdapterPosition());
                        } else {
                            try {
                                Number parsed = Money.FORMAT_AMOUNT.parse(value);
                                dataHolder.amount = Math.round(parsed.doubleValue() * 100);
                                listener.onItemAmountChanged(itemView, getAdapterPosition());
                            } catch (ParseException e) {
                                //Ignore
                            }
                        }
                    }
                };
                charge.addTextChangedListener(amountChangeWatcher);
            } else {
                chargeFrame.setVisibility(View.GONE);
                // Collapsed rows drop the watcher so the hidden field can no longer change the
                // amount.
                if (amountChangeWatcher != null) {
                    charge.removeTextChangedListener(amountChangeWatcher);
                    amountChangeWatcher = null;
                }
            }
            // A new click listener on each bind; it reads the adapter position at click time, so
            // it stays correct after inserts shift rows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClickedListener(itemView, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Header rows need only the label set by the base class.
     */
    private static class HeaderViewHolder extends BaseViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Uses the card row layout but sets only the icon, label and click; the checkbox and amount
     * field are left unbound.
     */
    private static class AddNewButtonViewHolder extends BaseViewHolder {
        private final ImageView iconView;

        private AddNewButtonViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.card_logo);
        }

        @Override
        void bindData(ListDataHolder dataHolder, final OnCardListItemChangeListener listener) {
            super.bindData(dataHolder, listener);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClickedListener(itemView, getAdapterPosition());
                }
            });
            iconView.setImageDrawable(dataHolder.mIcon);
        }
    }

    private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Label view found by the id android.R.id.text1 in each inflated row layout.
         */
        private final TextView textView;

        protected BaseViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        private static BaseViewHolder createHolderForType(LayoutInflater inflater, ViewGroup parent, int viewType) {
            // Turns the view type back into the DataType whose ordinal getItemViewType returned.
            ListDataHolder.DataType holderType = ListDataHolder.DataType.values()[viewType];
            switch (holderType) {
                case HEADER:
                    return new HeaderViewHolder(inflater.inflate(R.layout.simple_centered_list_item, parent, false));
                case ADD_NEW_BUTTON:
                    return new AddNewButtonViewHolder(inflater.inflate(R.layout.row_select_card_item, parent, false));
                case CARD:
                // Any unexpected type falls back to a card row.
                default:
                    return new CardViewHolder(inflater.inflate(R.layout.row_select_card_item, parent, false));
            }
        }

        void bindData(ListDataHolder dataHolder, OnCardListItemChangeListener listener) {
            textView.setText(dataHolder.mLabel);
        }
    }

    private interface OnCardListItemChangeListener {
        void onItemClickedListener(View v, int position);

        void onItemAmountChanged(View v, int position);

    }

    /**
     * Spaces rows by type and paints a gray bar in the gap above each header except the first row.
     */
    private static class CardsListItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        private final Paint separatorColor;
        /**
         * Reused on every draw so no Rect is allocated per frame.
         */
        private final Rect tempRect;

        private CardsListItemDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelOffset(R.dimen.select_card_item_spacing);
            separatorColor = new Paint();
            separatorColor.setColor(ContextCompat.getColor(context, R.color.light_gray));
            tempRect = new Rect();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Position of this view in the adapter, used to look up its row type.
            int itemPosition = parent.getChildAdapterPosition(view);
            ListDataHolder.DataType dataType = ListDataHolder.DataType.values()[parent.getAdapter().getItemViewType(itemPosition)];
            // Cards get spacing above and below, the add button four times that, and headers only
            // spacing above.
            if (ListDataHolder.DataType.CARD == dataType) {
                outRect.top = spacing;
                outRect.bottom = spacing;
            } else if (ListDataHolder.DataType.ADD_NEW_BUTTON == dataType) {
                outRect.top = spacing * 4;
                outRect.bottom = spacing * 4;
            } else {
                outRect.top = spacing;
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(child);
                // Position 0 is skipped, so the list never starts with a separator.
                if (position > 0 && parent.getAdapter().getItemViewType(position) == ListDataHolder.DataType.HEADER.ordinal()) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The bar fills the spacing gap above the header, e.g. spacing 8 and a child
                    // top of 100 with no margin paint from 92 to 100.
                    final int top = child.getTop() - spacing + params.topMargin;
                    final int bottom = top + spacing;
                    tempRect.set(left + child.getPaddingLeft(), top, right - child.getPaddingRight(), bottom);
                    c.drawRect(tempRect, separatorColor);
                }
            }
        }
    }
}
