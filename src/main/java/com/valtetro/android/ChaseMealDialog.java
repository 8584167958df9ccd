/*
 * Wraps an AlertDialog that has a title, a custom layout, and OK and Cancel buttons wired to
 * listeners the caller supplies. The constructor stores the listeners and then builds the dialog
 * through init, so show and dismiss work as soon as the object exists.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ChaseMealDialog {

    private AlertDialog mAlertDialog;
    private DialogInterface.OnClickListener mOnProceedClickListener;
    private DialogInterface.OnClickListener mOnCancelClickListener;
    private Context mContext;

    /**
     * constructor
     * @param context activity context
     * @param onProceedClickListener OKbutton click listener
     * @param onCancelClickListener CancelButton click listener
     */
    public ChaseMealDialog(Context context,
                           DialogInterface.OnClickListener onProceedClickListener,
                           DialogInterface.OnClickListener onCancelClickListener) {
        this.mContext = context;
        this.mOnProceedClickListener = onProceedClickListener;
        this.mOnCancelClickListener = onCancelClickListener;
        // init must run after the listeners are assigned, because the builder reads the listener
        // fields at build time.
        this.init();
    }

    /**
     * dismisses this Dialog
     */
    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * shows this Dialog
     */
    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * creates the dialog
     * at this point
     */
    public void init() {
        // Each call builds a new dialog and replaces the reference. Afterwards, show and dismiss
        // act only on the newest dialog.
        mAlertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.chase_meal_deal)
                .setView(R.layout.chase_meal_dialog)
                .setPositiveButton(R.string.ok, mOnProceedClickListener)
                .setNegativeButton(R.string.cancel, mOnCancelClickListener)
                .setCancelable(true).create();
    }
}
