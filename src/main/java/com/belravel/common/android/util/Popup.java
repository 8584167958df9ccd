/*
 * Shows alert dialogs with up to two buttons and an optional dismiss action. Every public method
 * funnels into show, which posts the dialog's construction to the main looper, so callers on any
 * thread get the dialog after they have returned.
 */
package com.belravel.common.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Message dialogs; safe to call from any thread, they show on the main thread. */
public class Popup {

    public static void popup(Context context, String title, String message) {
        show(context, title, message, null, "OK", null, null, null);
    }

    /** Shows the message and closes the activity when it is dismissed. */
    public static void popupAndPop(final Activity activity, String title, String message) {
        show(activity, title, message, null, "OK", null, null, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    public static void actionPopup(Activity activity, String title, String message, Runnable action, String actionLabel) {
        show(activity, title, message, action, actionLabel, null, null, null);
    }

    public static void actionPopup(Activity activity, String title, String message, Runnable action, String actionLabel,
                                   Runnable otherAction, String otherLabel) {
        show(activity, title, message, action, actionLabel, otherAction, otherLabel, null);
    }

    /**
     * A null otherLabel leaves only the positive button, even when otherAction is given; a null
     * action or onDismiss makes that part do nothing beyond closing the dialog.
     */
    private static void show(final Context context, final String title, final String message,
                             final Runnable action, final String actionLabel,
                             final Runnable otherAction, final String otherLabel, final Runnable onDismiss) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, not when it was queued: an activity that began
                // finishing in between gets no dialog, and popupAndPop's finish is then never
                // called.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(actionLabel, (dialog, which) -> {
                            if (action != null) action.run();
                        });
                if (otherLabel != null) {
                    builder.setNegativeButton(otherLabel, (dialog, which) -> {
                        if (otherAction != null) otherAction.run();
                    });
                }
                if (onDismiss != null) {
                    // The dismiss listener fires after either button's handler as well as on back
                    // or outside taps, so popupAndPop closes the activity however the dialog ends.
                    builder.setOnDismissListener(dialog -> onDismiss.run());
                }
                builder.show();
            }
        });
    }
}
