package com.valtetro.android.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Facebook sign-in supplied by the host app through AppetizeSession.setFacebookAuthenticationHandler.
 * The login screens forward their activity results to it.
 */
public interface FacebookAuthenticationHandler {
    void startFacebookAuthentication(Activity activity, FacebookAuthenticationListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void logoutCurrentFacebookUser();
}
