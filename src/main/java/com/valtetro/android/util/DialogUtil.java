/*
 * Builds and shows the app's modal dialogs as static helpers: confirmations, warnings, error
 * messages and text-entry prompts. Each method creates a new dialog on the given Context and
 * reports the user's choice through the caller's listeners or through the handler interfaces
 * declared here. No static state is kept; the only shared state is in the session singleton, which
 * supplies settings texts and colors and stores the email address and phone number. Two flows
 * chain several steps. The email prompt sends a REST request and ends in a toast or the shared
 * error dialog. The phone prompt takes its prefill from a saved number first, then from the device
 * line number, and last from the caller's permission flow.
 */
package com.valtetro.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class DialogUtil {

    public static final String PREFS_NAME = "AppetizePrefs";
    public static final String CUSTOMER_PHONE_NUMBER_KEY = "CustomerPhoneNumber";

    public static final int REQUEST_READ_PHONE_PERMISSION = 43;

    /**
     * Shows the configured age-restriction text with OK and Cancel buttons. Only OK reaches the
     * caller's listener; Cancel cancels the dialog, and because no cancel listener is set, nothing
     * else runs.
     */
    public static void showAlcoholRestrictionDialog(final Context context, DialogInterface.OnClickListener onAgeVerifiedListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning)
               .setMessage(AppetizeSession.getInstance(context).getAppetizeSettings().getAlcoholRestrictionsDialogText())
               .setPositiveButton(R.string.okay, onAgeVerifiedListener)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               }).show();
    }

    /**
     * Convenience overload that checks the items held by the given cart.
     */
    public static void showDrinkLimitDialog(Context context, Counter counter, CartInfo cartInfo) {
        showDrinkLimitDialog(context, counter, cartInfo.getCartItems());
    }

    /**
     * Counts alcohol in the given items with the counting flag turned off.
     */
    public static void showDrinkLimitDialog(Context context, Counter counter, ArrayList<ItemCart> cartItems) {
        showDrinkLimitDialog(context, counter, cartItems, false);
    }

    /**
     * Works out which drink limit, if any, the items reach and shows a matching dialog with a
     * single OK button. When both limits are reached, the per-order message wins. When neither is
     * reached, or the counter has no alcohol settings, the dialog still shows but with no title or
     * message.
     */
    public static void showDrinkLimitDialog(Context context, Counter counter, ArrayList<ItemCart> cartItems, boolean shouldCheckWithAlcoholCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        boolean hasReachedDrinkLmitPerOrder = false, hasReachedDrinkLimitPerEvent = false;
        String tempMessage;

        // Computed once and used for both the per-event and the per-order check; the flag is
        // passed to the counting helper unchanged.
        int alcoholCount = AppUtil.getAlcoholCount(cartItems, shouldCheckWithAlcoholCount);

        // Without alcohol settings on the counter, both flags stay false.
        if (counter.getAlcohol() != null) {
            // The enabled switches are integers, and only the value 1 turns a check on.
            if (counter.getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
                // Unlike the per-order check, the per-event check also receives the context.
                hasReachedDrinkLimitPerEvent = AppUtil.isPerEventDrinkLimitReached(context, counter.getAlcohol().getAlcoholLimitPerEvent(), alcoholCount);
            }
            
            if (counter.getAlcohol().isAlcoholLimitPerOrderEnabled() == 1) {
                hasReachedDrinkLmitPerOrder = AppUtil.isAlcoholLimitPerOrderReached(counter.getAlcohol().getAlcoholLimitPerOrder(), alcoholCount);
            }
        }

        if (hasReachedDrinkLmitPerOrder) {
            tempMessage = AppetizeSession.getInstance(context).getAppetizeSettings().getAlcoholPerOrderLimitReachedDialogText();
            // Settings texts use %@ as their placeholder, which String.format does not recognise;
            // turning it into %d lets the limit be inserted. For example, a limit of 2 and the
            // text "Up to %@ drinks" give the message "Up to 2 drinks" and the title "2 Drink
            // Limit Hit".
            tempMessage = tempMessage.replace("%@", "%d");
            builder.setTitle(String.format("%d Drink Limit Hit", counter.getAlcohol().getAlcoholLimitPerOrder()));
            builder.setMessage(String.format(tempMessage, counter.getAlcohol().getAlcoholLimitPerOrder()));
        }
        else if (hasReachedDrinkLimitPerEvent) {
            tempMessage = AppetizeSession.getInstance(context).getAppetizeSettings().getAlcoholPerEventLimitReachedDialogText();
            // Same placeholder rewrite as above, filled with the per-event limit.
            tempMessage = tempMessage.replace("%@", "%d");
            builder.setTitle(String.format("%d Drink Limit Hit", counter.getAlcohol().getAlcoholLimitPerEvent()));
            builder.setMessage(String.format(tempMessage, counter.getAlcohol().getAlcoholLimitPerEvent()));
        }

        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });

        builder.show();
    }

    /**
     * Parses a JSON reply and returns its message field when success is true, otherwise its error
     * field. On malformed JSON or a missing field, the exception is logged and null is returned.
     */
    private String getMessage(String response) {

        String singleError = null;

        JSONObject resp;
        try {
            resp = new JSONObject(response);
            if (resp.getBoolean("success")) {
                singleError = resp.getString("message");
            } else {
                singleError = resp.getString("error");
            }
        } catch (JSONException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        return singleError;
    }

    /**
     * Shows dialog to confirm seat's values used during checkout.
     * @param context context of current running activity/fragment
     * @param result scanned qr code info
     * @param onClickListener called when user clicks "Yes"
     */
    public static void showSeatConfirmationDialog(Context context, SeatInfo result, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onCancelListener) {
        // The No button runs the caller's onCancelListener. Backing out or tapping outside only
        // dismisses the dialog, so that listener is not called. The message joins the seat parts
        // as the level, then section/row/seat, for example "Upper 104/C/12".
        new AlertDialog.Builder(context)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no,  onCancelListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.dialog_correct_seat_title)
        .setMessage(result.getLevelName() + " " + result.getSectionName() + "/" + result.getRowName() + "/" + result.getSeatName())
                .show();
    }

    /**
     * Shows "change counter" dialog.
     * @param context activity or fragment context
     * @param onBtnContinueClickListener what should happen if user pressed continue button
     * @param onBtnCancelClickListener what should happen if user cancels dialog
     */
    public static void showChangeCounterDialog(Context context, DialogInterface.OnClickListener onBtnContinueClickListener, DialogInterface.OnClickListener onBtnCancelClickListener) {
        // Both buttons go straight to the caller's listeners. The dialog is cancelable, but no
        // cancel listener is set, so a back press or outside tap calls neither.
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.btn_continue, onBtnContinueClickListener)
                .setNegativeButton(R.string.cancel, onBtnCancelClickListener)
                .setMessage("Your cart will be cleared when you change the vendor.")
                .setCancelable(true)
                .show();
    }

    /**
     * Shows alert dialog for "Send Email".
     * @param context context of current running activity/fragment.
     * @param orderID order ID.
     * @param user retrieved user
     */
    public static void showSendEmailDialog(final Context context, final String orderID, User user) {
        // Prefills the field with the given user's email, or with the address saved after an
        // earlier successful send.
        String defaultText;
        if (user != null) {
            defaultText = user.getEmail();
        }
        else {
            defaultText = AppetizeSession.getInstance(context).getUserInfoStoringType(context, AppetizeSession.UserInfoStoringTypes.UserEmailStoringType);
        }

        int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

        TextInputDialog.OnClickListenerWithStringValue textInputDialogClickListener =  new TextInputDialog.OnClickListenerWithStringValue() {
            // Runs when the user confirms address s. It shows a progress dialog, sends the email
            // request for the order with the session's API token, and closes the input dialog
            // without waiting for the reply.
            @Override
            public void onClick(final DialogInterface dialogInterface, int i, final String s) {
                Context dialogContext = context;
                final Dialog progressDialog = ProgressDialog.show(dialogContext, dialogContext.getString(R.string.please_wait));

                RestClient.getUserApi(context).sendEmail(
                        orderID,
                        s,
                        AppetizeSession.getInstance(context).getAppetizeSettings().getAPIToken()
                   ).enqueue(new RestCallback<Success>() {
                    @Override
                    public void failure(String response, boolean connectionProblem) {
                        // Both callbacks dismiss the progress dialog first, so it is gone before
                        // the error dialog or toast appears.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The failure text is shown as it arrives, in the single-button error
                        // dialog.
                        showErrorDialog(context, response);
                    }

                    @Override
                    public void success(Success success, Response response2) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // A reply can arrive through the success callback and still report failure
                        // in its body; that case goes to the error dialog instead.
                        if (success.isSuccess()) {
                            String message = success.getMessage();
                            // The address is saved only after a confirmed send. It then becomes
                            // the default text the next time no user object is passed.
                            AppetizeSession.getInstance(context).setUserInfoStoringType(context, AppetizeSession.UserInfoStoringTypes.UserEmailStoringType, s);
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            String errorMessage = success.getError();
                            showErrorDialog(context, errorMessage);
                        }
                    }
                });

                // The input dialog closes immediately, so the request callbacks above run after it
                // is gone and show their results on the same context.
                dialogInterface.dismiss();
            }
        };

        // No cancel listener is passed, so cancelling the prompt sends nothing and calls nothing.
        TextInputDialog.showDialog(context, context.getString(R.string.enter_email_text), textInputDialogClickListener, null, defaultText, flags);
    }


    /**
     * Single OK button that only dismisses the dialog; the mixer and garnish helpers use it with
     * texts from string resources.
     */
    public static void showErrorDialogWithTitle(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Reads the title and message from resources and shows them in the plain titled dialog.
     */
    public static void showNoMixerDialog(Context context) {
        String title = context.getResources().getString(R.string.mixer_error_title);
        String message = context.getResources().getString(R.string.mixer_error_message);
        showErrorDialogWithTitle(context, title, message);
    }

    public static void showNoGarnishDialog(Context context) {
        String title = context.getResources().getString(R.string.garnish_error_title);
        String message = context.getResources().getString(R.string.garnish_error_message);
        showErrorDialogWithTitle(context, title, message);
    }


    /**
     * Retry/Cancel error dialog in which Cancel calls cancel() on the dialog. That in turn fires
     * the given cancel listener, so the Cancel button and a back press end the same way.
     */
    public static void showErrorDialog(Context context, String errorMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        showErrorDialog(context, errorMessage, listener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }, cancelListener);

    }

    /**
     * Full form: Retry runs listener, Cancel runs negativeListener, and a back press or outside
     * tap runs cancelListener. Its title and alert icon match the single-button form below.
     */
    public static void showErrorDialog(Context context, String errorMessage, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.retry, listener);
        builder.setNegativeButton(R.string.cancel, negativeListener);
        builder.setOnCancelListener(cancelListener);

        builder.show();
    }

    /**
     * Single OK button with the caller's listener; no cancel listener is set.
     */
    public static void showErrorDialog(Context context, String errorMessage, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(com.valtetro.android.R.string.okay, listener);
        builder.show();
    }

    /**
     * OK just cancels the dialog. This is the form the email flow uses for request errors.
     */
    public static void showErrorDialog(Context context, String errorMessage) {
        showErrorDialog(context, errorMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
    }

    /**
     * Finds a phone number to prefill, then shows the phone prompt. It tries, in order, the number
     * saved in the session, the device line number when READ_PHONE_STATE is granted, and finally
     * the caller's permission flow. If permission is missing and permissionListener is null, no
     * dialog appears and the handler is never called.
     */
    public static void showPhoneNumberStoringDialog(final Activity activity, final CustomerPhoneNumberDialogHandler handler, OnRequestPermissionListener permissionListener) {

        // try to get the phone number from application preferences
        String phoneNumberPref = AppetizeSession.getInstance(activity).getUserInfoStoringType(activity, AppetizeSession.UserInfoStoringTypes.UserMobileStoringType);
        // A non-empty saved number wins and skips the permission check entirely.
        if (phoneNumberPref != null && phoneNumberPref.length() != 0) {
            showPhoneDialog(activity, handler, phoneNumberPref);
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager phoneManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            // Whatever this returns, including null, is passed unchanged as the prefill.
            String phoneNumberFromTelephonyManager = phoneManager.getLine1Number();

            showPhoneDialog(activity, handler, phoneNumberFromTelephonyManager);
        }
        else if (permissionListener != null){
            // The caller requests the permission and later calls back with whatever number it got,
            // which then becomes the prefill.
            permissionListener.onRequestPermission(new OnRequestPhoneNumberPermissionResultListener() {
                @Override
                public void onRequestPhoneNumber(String phone) {
                    showPhoneDialog(activity, handler, phone);
                }
            });
        }
    }

    /**
     * Confirming passes the typed text to the handler. Cancelling passes an empty string, so the
     * handler must treat empty as no number given.
     */
    private static void showPhoneDialog(final Activity activity, final CustomerPhoneNumberDialogHandler handler, String phoneNumberFromTelephonyManager) {
        TextInputDialog.showDialog(activity, activity.getResources().getString(R.string.customer_phone_number_at_checkout_ask), new TextInputDialog.OnClickListenerWithStringValue() {
            @Override
            public void onClick(DialogInterface dialog, int which, String editText) {
                handler.onDialogClosed(editText);
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.onDialogClosed("");
            }
        }, phoneNumberFromTelephonyManager,
                InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Asks whether to reuse the card described by cardLabel, which is inserted into the resource
     * string. Yes and No map to the handler's two methods; backing out calls neither.
     */
    public static void showSavedCreditCardDialog(Context context, String cardLabel, final SavedCreditCardDialogHandler handler) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.use_saved_title)
                .setMessage(context.getString(R.string.use_saved_card, cardLabel))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.onYes();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.onNo();
                    }
                })
                .show();
    }

    /**
     * Receives the dialog together with the text, so the implementer decides whether to close it,
     * for example after checking the value.
     */
    public interface EditBoxDialogHandler {

        public void onSave(Dialog dialog, String value);

    }

    /**
     * @param context app's context
     * @param title title
     * @param hint hint of the edit text field
     * @param text save button text
     * @param inputType input type of field by constants of {@link InputType}
     * @param textValueToSetByDefault text to set as a default value to edit text field
     * @param handler edit box dialog handler
     */
    public static void showEditBoxDialog(final Context context, String title, String hint, String text, int inputType, String textValueToSetByDefault, final EditBoxDialogHandler handler) {
        // Custom dialog built from a layout. The title, field and Save button are looked up by id
        // each time they are used.
        final Dialog dialog = new Dialog(context, R.style.DialogAnimTheme);
        dialog.setContentView(R.layout.edit_dialog);

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((EditText) dialog.findViewById(R.id.edit_value)).setText(textValueToSetByDefault);
        ((EditText) dialog.findViewById(R.id.edit_value)).setHint(hint);
        ((EditText) dialog.findViewById(R.id.edit_value)).setInputType(inputType);
        ((EditText) dialog.findViewById(R.id.edit_value)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the field holds at least one character, so an emptied
                // field cannot be saved.
                String value = s != null ? s.toString() : null;
                if (value != null && value.length() > 0) {
                    ((Button) dialog.findViewById(R.id.btn_save)).setEnabled(true);
                } else {
                    ((Button) dialog.findViewById(R.id.btn_save)).setEnabled(false);
                }
            }
        });

        Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
        btnSave.setText(text);
        // The button's background and text color come from the session's color configuration
        // rather than from the layout.
        AppUtil.setBtnBackgroundProgramatically((Button) dialog.findViewById(R.id.btn_save), context);

        ((Button) dialog.findViewById(R.id.btn_save)).setTextColor(AppetizeSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor());

        dialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog stays open after Save; closing it is left to the handler, which
                // receives the dialog.
                String value = ((EditText) dialog.findViewById(R.id.edit_value)).getText().toString();

                handler.onSave(dialog, value);
            }
        });


        dialog.show();
    }




    public interface SavedCreditCardDialogHandler {

        public void onYes();

        public void onNo();

    }

    public interface CustomerPhoneNumberDialogHandler {
        public void onDialogClosed(String customerPhoneNumber);
    }

    /**
     * Implemented by the caller to request the phone permission and report the number it found
     * through the supplied listener.
     */
    public interface OnRequestPermissionListener {
        void onRequestPermission(OnRequestPhoneNumberPermissionResultListener l);
    }

    public interface OnRequestPhoneNumberPermissionResultListener {
        void onRequestPhoneNumber(String phone);
    }

    /**
     * The password field comes from a layout set on the builder, and that layout is inflated only
     * when the dialog is shown. For that reason the input type is set on the view found in the
     * shown dialog, not before show(). OK reads the same field by id android.R.id.text1 and passes
     * its text to the handler; Cancel just dismisses.
     */
    public static void askPasswordDialog(Context context, final AskPasswordDialogHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ((EditText) builder.setTitle(R.string.password).setView(R.layout.simple_dialog_edit_text)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String text = ((EditText) ((Dialog) dialogInterface).findViewById(android.R.id.text1)).getText().toString();
                        handler.onPassword(text);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show().findViewById(android.R.id.text1)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    }

    public interface AskPasswordDialogHandler {

        public void onPassword(String password);

    }


    /**
     * Receives the dialog, so the implementer can close it after the change succeeds or keep it
     * open to show an error.
     */
    public interface ChangePasswordDialogHandler {

        public void onChangePassword(Dialog dialog, String currentPassword, String newPassword);

    }

    /**
     * Custom dialog with current-password and new-password fields. Its Save button is enabled only
     * when the new password has at least 8 characters and the current one is not empty. Each
     * field's watcher re-checks that rule by reading the other field, so typing in either keeps
     * the button state up to date.
     */
    public static void showChangePasswordDialog(final Context context, final ChangePasswordDialogHandler dialogHandler) {
        final Dialog dialog = new Dialog(context, R.style.DialogAnimTheme);
        dialog.setContentView(R.layout.dialog_change_password);

        final EditText oldPasswordEditText = (EditText) dialog.findViewById(R.id.edit_old_password);
        final EditText newPasswordEditText = (EditText) dialog.findViewById(R.id.edit_new_password);
        // The same minimum length, 8, is inserted into the hint text resource.
        newPasswordEditText.setHint(String.format(context.getResources().getString(R.string.msg_new_password), 8));
        newPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String oldValue = oldPasswordEditText.getText().toString();

                // new password needs at least 8 characters and the old one must not be empty
                if (s != null && s.toString().length() >= 8 && oldValue != null && oldValue.length() > 0) {
                    dialog.findViewById(R.id.btn_save).setEnabled(true);
                } else {
                    dialog.findViewById(R.id.btn_save).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        oldPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = newPasswordEditText.getText().toString();

                // Mirror of the check on the new-password field: here s is the current password
                // and value is the new one. For example, a 7-character new password keeps Save
                // disabled whatever the current field holds.
                if (value != null && value.length() >= 8 && s.toString().length() > 0) {
                    dialog.findViewById(R.id.btn_save).setEnabled(true);
                } else {
                    dialog.findViewById(R.id.btn_save).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button btnSave = (Button) dialog.findViewById(R.id.btn_save);

        AppUtil.setBtnBackgroundProgramatically(btnSave, context);
        // Sets the button's text colors per state; the last argument is the disabled color, so a
        // Save button turned off by the watchers shows in that color.
        AppUtil.setBtnTextColorDrawable(btnSave, AppetizeSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor(),
                AppetizeSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor(),
                AppetizeSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor(),
                AppetizeSession.getInstance(context).getColorConfigurator().getGeneral().getDisabledBasicButtonTextColor());

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both values are read at click time. No check beyond the enable rule happens
                // here, and the dialog stays open until the handler closes it.
                String currentValue = ((EditText) dialog.findViewById(R.id.edit_old_password)).getText().toString();
                String newValue = ((EditText) dialog.findViewById(R.id.edit_new_password)).getText().toString();

                dialogHandler.onChangePassword(dialog, currentValue, newValue);
            }
        });

        dialog.show();
    }

}
