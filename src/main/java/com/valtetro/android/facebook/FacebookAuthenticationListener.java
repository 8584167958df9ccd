package com.valtetro.android.facebook;

/**
 * Result of a Facebook sign-in started through FacebookAuthenticationHandler.
 */
public interface FacebookAuthenticationListener {
    void onSuccess(String email, String name, String pictureUrl);

    void onFailure(String error);
}
