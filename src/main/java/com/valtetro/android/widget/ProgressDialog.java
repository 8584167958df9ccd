package com.valtetro.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.valtetro.android.R;

/**
 * The module's busy indicator: a spinner with a message in a dialog the user cannot dismiss; the
 * caller dismisses it when the work is done.
 */
public class ProgressDialog {

    private ProgressDialog() {
    }

    public static Dialog show(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        ((TextView) dialog.findViewById(R.id.progress_dialog_message)).setText(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
