package com.valtetro.android.security.impl;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.security.KeyStoreException;

/**
 * Below Android 4.3 there is no AndroidKeyStore to keep a key in, so nothing can be stored
 * securely: every key operation fails with a KeyStoreException and no authentication is offered.
 */
class SecureStorageDelegateV15Impl extends SecureStorageDelegate {

    private static final String UNSUPPORTED = "AndroidKeyStore needs Android 4.3 (API 18) or later";

    SecureStorageDelegateV15Impl(@NonNull Activity context) {
        super(context);
    }

    @Override
    public void generateKey() throws KeyStoreException {
        throw new KeyStoreException(UNSUPPORTED);
    }

    @Override
    public byte[] encryptData(@NonNull byte[] unsecuredBytes) throws KeyStoreException {
        throw new KeyStoreException(UNSUPPORTED);
    }

    @Override
    public byte[] decryptData(@NonNull byte[] securedBytes) throws KeyStoreException {
        throw new KeyStoreException(UNSUPPORTED);
    }

    @Override
    public boolean authenticateManager(@NonNull CharSequence request, @NonNull CharSequence description) {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
