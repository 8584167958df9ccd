/*
 * Runs in two stages that share mSecureStorage and mWaitingForAccess. onCreate checks the sign-in,
 * then settles which stored card is being edited and which campus id it belongs to. save validates
 * the fields and prepares the device key, then either stores at once or waits for the lock screen
 * result in onActivityResult. storeCard serialises the fields, encrypts them, writes the record
 * and drops the old one when its id changed.
 */
package com.valtetro.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.security.impl.SecureStorageDelegate;
import com.valtetro.android.util.DialogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Adds a campus card, or replaces or removes the stored one named by EXTRA_CAMPUS_CARD. The card
 * is kept on the device only: name, campus id, card id and number, encrypted with the device key
 * (the lock screen is asked for first where the key needs it) and stored in CampusCardsStorage
 * under the signed-in user and the card id "**** " + its last four digits. A saved card returns
 * RESULT_OK with its id in EXTRA_CAMPUS_CARD, a removed one RESULT_FIRST_USER.
 */
public class EditCampusCardActivity extends BaseActivity {

    public static final String EXTRA_CAMPUS_CARD = "EditCampusCardActivity.EXTRA_CAMPUS_CARD";
    public static final String EXTRA_CAMPUS_ID = "EditCampusCardActivity.EXTRA_CAMPUS_ID";

    private static final String TAG = "EditCampusCard";
    /**
     * Serves as both the minimum digit count and the number of trailing digits kept in the card
     * id, so changing it changes the ids of newly saved cards.
     */
    private static final int MIN_CARD_DIGITS = 4;

    private User mUser;
    private String mExistingCardId;
    private long mCampusId;
    private EditText mName;
    private EditText mNumber;
    private SecureStorageDelegate mSecureStorage;
    /**
     * Set only while a lock screen prompt started by save is pending, so onActivityResult ignores
     * results meant for anything else.
     */
    private boolean mWaitingForAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_campus_card);
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.edit_campus_card_title);
        setupActionBarButtonColorsIfTheyExist();

        mUser = new User(this);
        // On this path the fields are never found and no listeners are set; the dialog's OK closes
        // the screen.
        if (!User.isUserLoggedIn(this) || TextUtils.isEmpty(mUser.getId())) {
            AppUtil.showAlertWithOkButton(getString(R.string.please_sign_in_to_edit_profile_settings), this,
                    new AppUtil.DialogOKListener() {
                        @Override
                        public void onOkClick() {
                            finish();
                        }
                    });
            return;
        }

        mExistingCardId = getIntent().getStringExtra(EXTRA_CAMPUS_CARD);
        mCampusId = getIntent().getLongExtra(EXTRA_CAMPUS_ID, 0L);
        // An id that is given but no longer stored turns the screen into adding a new card; a
        // campus id passed in wins over the stored card's.
        CampusCardsStorage.CampusCardDataWrapper existing = TextUtils.isEmpty(mExistingCardId) ? null
                : CampusCardsStorage.readCampusCardDataForId(this, mUser.getId(), mExistingCardId);
        if (existing == null) {
            mExistingCardId = null;
        } else if (mCampusId <= 0) {
            mCampusId = existing.getUniversityId();
        }
        // Campus id fallback order is the extra, the stored card, the saved venue's id, then the
        // session settings' venue identifier, else 0.
        if (mCampusId <= 0) {
            Venue venue = AppUtil.getSavedVenue(this);
            mCampusId = venue != null ? venue.getId()
                    : AppetizeSession.getInstance(this).getAppetizeSettings() != null
                    ? AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier() : 0L;
        }
        initScreen();
    }

    private void initScreen() {
        mName = (EditText) findViewById(R.id.edit_campus_card_name);
        mNumber = (EditText) findViewById(R.id.edit_campus_card_number);
        TextView existing = (TextView) findViewById(R.id.edit_campus_card_existing);
        Button save = (Button) findViewById(R.id.edit_campus_card_save);
        Button remove = (Button) findViewById(R.id.edit_campus_card_remove);

        if (mExistingCardId != null) {
            existing.setText(getString(R.string.edit_campus_card_existing, mExistingCardId));
            existing.setVisibility(View.VISIBLE);
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal needs neither the key nor the lock screen, and the caller sees
                    // RESULT_FIRST_USER with no data.
                    CampusCardsStorage.removeCampusCard(EditCampusCardActivity.this, mUser.getId(), mExistingCardId);
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            });
        } else {
            existing.setVisibility(View.GONE);
            remove.setVisibility(View.GONE);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private String cardNumber() {
        // Spaces and hyphens are stripped, so "1234 5678-9012" becomes "123456789012".
        return mNumber.getText().toString().replaceAll("[\\s-]", "");
    }

    private void save() {
        if (TextUtils.isEmpty(mName.getText().toString().trim())) {
            mName.setError(getString(R.string.edit_campus_card_name_missing));
            return;
        }
        String number = cardNumber();
        // The length test runs first, so an empty or short entry fails before the digit test;
        // "12a4" has four characters but is rejected as non-digits.
        if (number.length() < MIN_CARD_DIGITS || !TextUtils.isDigitsOnly(number)) {
            mNumber.setError(getString(R.string.edit_campus_card_number_invalid));
            return;
        }
        try {
            // The key is prepared on every save attempt; any failure here shows the storage error
            // and stores nothing.
            mSecureStorage = SecureStorageDelegate.create(this);
            mSecureStorage.generateKey();
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e(TAG, "Cannot prepare the device key", e);
            DialogUtil.showErrorDialog(this, getString(R.string.edit_campus_card_storage_error));
            return;
        }
        // A true answer means a lock screen prompt was started; the card is stored when it
        // reports back.
        if (mSecureStorage.authenticateManager(getString(R.string.dialog_authorize_access_secure_title),
                getString(R.string.dialog_authorize_access_secure_message))) {
            mWaitingForAccess = true;
            return;
        }
        storeCard();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared before checking, so a second result for the same prompt is not acted
        // on.
        if (mWaitingForAccess) {
            mWaitingForAccess = false;
            // mSecureStorage decides from the result whether access was granted; a refusal keeps
            // the screen open with the typed values.
            if (mSecureStorage.onActivityResult(requestCode, resultCode, data)) {
                storeCard();
            } else {
                DialogUtil.showErrorDialog(this, getString(R.string.dialog_wrong_password_message));
            }
        }
    }

    private void storeCard() {
        // The number is read again from the field, so after a lock screen prompt the field's
        // current text is what gets stored.
        String number = cardNumber();
        // For "1234 5678 9012 3456" the id is "**** 3456"; the earlier check guarantees at least
        // four digits, so substring cannot go negative.
        String cardId = "**** " + number.substring(number.length() - MIN_CARD_DIGITS);
        byte[] encrypted;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The card number is the fourth field; the payment screen reads it from there.
            out.writeUTF(mName.getText().toString().trim());
            // The campus id is written as its decimal text, not as a long.
            out.writeUTF(String.valueOf(mCampusId));
            out.writeUTF(cardId);
            out.writeUTF(number);
            out.flush();
            encrypted = mSecureStorage.encryptData(bytes.toByteArray());
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e(TAG, "Cannot encrypt the campus card", e);
            encrypted = null;
        }
        // An exception and a null from encryptData lead to the same dialog, and nothing is
        // written.
        if (encrypted == null) {
            DialogUtil.showErrorDialog(this, getString(R.string.edit_campus_card_storage_error));
            return;
        }
        CampusCardsStorage.storeCampusCardData(this, mUser.getId(), cardId, mCampusId, encrypted, null);
        // The new record is stored before the old one is removed; editing "**** 3456" to a number
        // ending 7890 stores "**** 7890", then removes "**** 3456". With an unchanged id only the
        // store call runs.
        if (mExistingCardId != null && !mExistingCardId.equals(cardId)) {
            CampusCardsStorage.removeCampusCard(this, mUser.getId(), mExistingCardId);
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_CAMPUS_CARD, cardId);
        setResult(RESULT_OK, result);
        finish();
    }
}
