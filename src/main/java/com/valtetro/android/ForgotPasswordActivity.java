/*
 * Sets a new password from a reset link. When opened by a VIEW intent, the link's "auth" query
 * parameter is kept and later sent with the request. Pressing save reads both password fields,
 * checks length and match locally, then sends both values with the auth value and the session's
 * API token. The server reply is shown as a dialog.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valtetro.android.data.Success;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity {

    /**
     * Null unless the screen was opened by a VIEW intent whose URI has an "auth" parameter; the
     * request is sent either way.
     */
    private String mAuth;

    private Dialog mPg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forgot_password);
        initScreen();
    }

    private void initScreen() {
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();

            if(Intent.ACTION_VIEW.equals(action)) {
                Uri data = i.getData();

                if(data != null) {
                    mAuth = data.getQueryParameter("auth");
                }
            }
        }
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newPassword = ((EditText)findViewById(R.id.edit_new_password)).getText().toString();
                String repeatPassword = ((EditText)findViewById(R.id.edit_repeat_password)).getText().toString();
                validatePassword(newPassword, repeatPassword);
            }
        });
    }

    private void validatePassword(String newPassword, String repeatPassword) {
        // At least 8 characters are required, so "abc1234" (7) is rejected and "abc12345" (8)
        // passes; the same 8 fills the message's placeholder.
        if(newPassword.length() < 8) {
            Toast.makeText(this, String.format(getResources().getString(R.string.msg_new_password), 8), Toast.LENGTH_SHORT).show();
            return;
        } else if(!newPassword.equals(repeatPassword)) {
            Toast.makeText(this, getString(R.string.msg_password_not_matching), Toast.LENGTH_SHORT).show();
            return;
        } else {
            setNewPasswordAPI(newPassword, repeatPassword);
        }
    }

    private void setNewPasswordAPI(String newPassword, String repeatPassword) {
        mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        // Both the new and repeated password are sent, although they already matched locally.
        RestClient.getUserApi(this).setNewPassword(newPassword, repeatPassword, mAuth, AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<Success>() {
            @Override
            public void success(Success info, Response response) {
                if (mPg != null && mPg.isShowing())
                    mPg.dismiss();

                // A missing response body gets a generic failure message; a body with success
                // false shows the error text it carries.
                if (info != null) {
                    // success
                    if (info.isSuccess()) {
                        AppUtil.showDialogWithMessage(ForgotPasswordActivity.this, ForgotPasswordActivity.this.getString(R.string.password_changed), true);
                    } else {//error
                        AppUtil.showErrorDialog(info.getError(), ForgotPasswordActivity.this);
                    }
                } else {//error
                    AppUtil.showErrorDialog("Failed!", ForgotPasswordActivity.this);
                }
            }

            @Override
            public void failure(String response, boolean networkNotAvailable) {
                // Transport and server failures dismiss the progress dialog first and then show
                // the failure text as received.
                if(mPg != null && mPg.isShowing())
                    mPg.dismiss();

                AppUtil.showErrorDialog(response, ForgotPasswordActivity.this);
            }
        });
    }
}
