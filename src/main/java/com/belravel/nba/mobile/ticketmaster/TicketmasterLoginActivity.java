/*
 * Collects an account ID and PIN, checks that both are non-empty, saves them in
 * TicketmasterManager, and then asks BelravelAccountManager for a user ticket through a listener
 * that handles the answer. While the request is pending, the spinner shows and the fields and
 * login button are disabled. On success the ticket and its expiry are stored and the activity
 * finishes with RESULT_OK. On failure the form is re-enabled, the PIN is cleared and an error
 * popup is shown. A text watcher on each field switches between the login button and the
 * forgot-password link as text is typed.
 */
package com.belravel.nba.mobile.ticketmaster;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.Popup;
import com.belravel.common.android.util.ResourceCache;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.mobile.accounts.api.AccountRequestType;
import com.belravel.nba.mobile.accounts.api.base.SSOErrorResponse;
import com.belravel.nba.mobile.accounts.data.AuthTicketInfo;
import com.belravel.nba.mobile.web.WebActivity;
import com.belravel.nba.mobileapp.R;

public class TicketmasterLoginActivity extends YinzMenuActivity implements View.OnClickListener {

    private View forgotPassword;
    private View loginButton;

    private EditText usernameField;
    private EditText passwordField;

    @Override
    protected void populateViews() {
        super.populateViews();
        setContentView(R.layout.ticketmaster_login_activity);

        forgotPassword = findViewById(R.id.ticketmaster_forgot_password);
        forgotPassword.setOnClickListener(this);

        loginButton = findViewById(R.id.ticketmaster_login_button);
        loginButton.setOnClickListener(this);

        usernameField = (EditText) findViewById(R.id.ticketmaster_login_input_username);
        // Each field gets its own watcher, but a watcher sees only the text of the field just
        // edited. So with an ID typed, clearing the PIN still hides the login button and shows the
        // forgot-password link again.
        usernameField.addTextChangedListener(new TicketmasterLoginTextWatcher());

        passwordField = (EditText) findViewById(R.id.ticketmaster_login_input_password);
        passwordField.addTextChangedListener(new TicketmasterLoginTextWatcher());
    }

    @Override
    protected void populateTitlebar() {
        super.populateTitlebar();
        titlebar.setCenterTitle("LOGIN");
    }

    @Override
    public void onClick(View v) {
        if (v.equals(forgotPassword)) {
            Intent intent = new Intent(this, WebActivity.class);
            // The reset page URL is looked up by resource name through ResourceCache each time the
            // link is tapped.
            intent.putExtra("Web activity extra url", getString(ResourceCache.retrieveStringResourceId(this, "ticketmaster_forgot_password_url")));
            intent.putExtra("Web activity extra title", "FORGOT PASSWORD");
            startActivity(intent);
        }
        else if (v.equals(loginButton)) {
            final String userName = usernameField.getText().toString();
            final String pin = passwordField.getText().toString();
            // The checks run in order, so with both fields empty only the account ID popup
            // appears. Text of only spaces counts as entered.
            if (userName.length() == 0) {
                Popup.popup(this, "Account ID Missing", "Please enter your account ID");
            }
            else if (pin.length() == 0) {
                Popup.popup(this, "PIN Missing", "Please enter your account PIN");
            }
            else {
                TicketmasterManager.setUserName(this, userName);
                TicketmasterManager.setPin(pin);

                postShowSpinner();
                // Disabling the fields and button stops a second tap from starting another request
                // while one is pending. onFailure turns them back on, while onSuccess finishes the
                // activity instead.
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                loginButton.setEnabled(false);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // One window token serves both fields, so hiding through the username field also
                // hides the keyboard when the PIN field has focus.
                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

                BelravelAccountManager.getCachedUserTicket(new TicketmasterLoginRequestListener(), true);
            }
        }
    }

    private class TicketmasterLoginRequestListener implements BelravelAccountManager.AccountRequestListener {

        @Override
        public void onSuccess(AccountRequestType requestType, Object o) {
            DLog.v("Authentication success!");
            // The success payload is cast to AuthTicketInfo; a payload of any other type would
            // throw ClassCastException here.
            AuthTicketInfo ticketInfo = (AuthTicketInfo) o;
            TicketmasterManager.setAuthInfo(TicketmasterLoginActivity.this, ticketInfo.ticket, ticketInfo.expiration_abs_string);
            postHideSpinner();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(AccountRequestType requestType, int statusCode, SSOErrorResponse errorResponse) {
            DLog.v("Authentication error -- code: " + statusCode + ", message: " + SSOErrorResponse.errorMessage);

            // The view changes go through runOnUiThread, so they run on the UI thread whichever
            // thread delivers onFailure. Clearing the PIN means it must be typed again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    usernameField.setEnabled(true);
                    passwordField.setEnabled(true);
                    loginButton.setEnabled(true);
                    passwordField.setText("");
                }
            });
            postHideSpinner();
            // The popup reads its title and message from the static fields of SSOErrorResponse.
            Popup.popup(TicketmasterLoginActivity.this, SSOErrorResponse.errorTitle, SSOErrorResponse.errorMessage);
        }
    }

    private class TicketmasterLoginTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Any text in the edited field shows the login button and hides the forgot-password
            // link; empty text reverses both.
            if (s.length() > 0) {
                loginButton.setVisibility(View.VISIBLE);
                forgotPassword.setVisibility(View.GONE);
            }
            else {
                loginButton.setVisibility(View.GONE);
                forgotPassword.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    @Override
    protected int getAnalyticsMajorResource() {
        return R.string.analytics_res_major_sth_login;
    }
}
