/*
 * Shows a dialog, titled with the text passed in EXTRA_TITLE, that asks the user to set a
 * lockscreen credential. The positive button opens the system screen for setting a new password,
 * and whatever result that screen returns is passed back unchanged to whoever started this
 * activity. Cancelling the dialog or pressing its cancel button returns RESULT_CANCELED instead.
 * Every path ends in finish, so the caller gets exactly one result.
 */
package com.valtetro.android.security.impl;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.valtetro.android.R;

/**
 * Activity to ask the user to enable lockscreen authentication.
 */
public class RequestSecureLockscreenActivity extends Activity {
    /**
     * Package-private so that callers in this package can set the dialog title.
     */
    static final String EXTRA_TITLE = "com.valtetro.android.security.extras.TITLE";
    private static final int REQUEST_CODE = 56026;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);

        new AlertDialog.Builder(this).setTitle(title).setMessage(R.string.dialog_request_secure_screen_lock_message)
                .setPositiveButton(R.string.dialog_request_secure_screen_lock_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The extra asks the password screen for at least
                        // PASSWORD_QUALITY_SOMETHING.
                        startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
                                .putExtra("minimum_quality", DevicePolicyManager.PASSWORD_QUALITY_SOMETHING), REQUEST_CODE);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs when the dialog is dismissed without a button, for example with the
                    // back key.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, because this activity starts only this one child
        // activity.
        setResult(resultCode, data);
        finish();
    }
}
