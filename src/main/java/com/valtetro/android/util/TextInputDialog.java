/*
 * Shows an alert with a message and one text field, and hands the typed text to a listener when
 * the positive button is pressed. The two shorter showDialog overloads supply an empty default
 * value and then plain-text input, and delegate to the full one. The Cancel button and a back
 * press both cancel the dialog, so both reach the same cancel listener.
 */
package com.valtetro.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtetro.android.R;

public class TextInputDialog {

    /**
     * Works like DialogInterface.OnClickListener, with the field's text at click time passed as
     * value.
     */
    public interface OnClickListenerWithStringValue {
        void onClick(DialogInterface dialog, int which, String value);
    }

    public static void showDialog(Context context,
                                  String message,
                                  final OnClickListenerWithStringValue yesClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        showDialog(context, message, yesClickListener, cancelListener, "");
    }

    public static void showDialog(Context context,
                                  String message,
                                  final OnClickListenerWithStringValue yesClickListener,
                                  DialogInterface.OnCancelListener cancelListener,
                                  String defaultValue) {
        showDialog(context, message, yesClickListener, cancelListener, defaultValue, EditorInfo.TYPE_CLASS_TEXT);
    }

    public static void showDialog(Context context,
                                  String message,
                                  final OnClickListenerWithStringValue yesClickListener,
                                  DialogInterface.OnCancelListener cancelListener,
                                  String defaultValue,
                                  int inputType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener dialogClickListener;
        builder.setView(R.layout.phone_dialog);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Reads the field at click time, so the value includes any edits made after the default
        // text was set.
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yesClickListener.onClick(dialog, which, ((TextView) ((Dialog) dialog).findViewById(R.id.phone_edit_text)).getText().toString());
            }
        };

        builder.setPositiveButton(R.string.okay, dialogClickListener);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Fires for the Cancel button through dialog.cancel() as well as for a back press.
        builder.setOnCancelListener(cancelListener);

        // The field and message views exist only once show() has inflated the layout, so input
        // type, default text and message are set afterwards.
        Dialog dialog = builder.show();

        EditText editText = ((EditText) dialog.findViewById(R.id.phone_edit_text));
        // Takes EditorInfo input-type constants, such as TYPE_CLASS_TEXT passed by the shorter
        // overloads.
        editText.setInputType(inputType);

        editText.setText(defaultValue);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);

    }
}
