package com.valtetro.android.security;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.valtetro.android.security.impl.SecureStorageDelegate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts and decrypts data kept on the device with a key in the AndroidKeyStore, through the
 * SecureStorageDelegate for this Android version. The host activity must hand its activity
 * results to onActivityResult while authenticateManager's prompt is open.
 */
public class SecureStorageManager {

    private static final String TAG = "SecureStorageManager";

    private final SecureStorageDelegate mDelegate;

    public SecureStorageManager(Activity activity) {
        mDelegate = SecureStorageDelegate.create(activity);
        // The key needs a secure lock screen; without one this fails, and encryptData tries again
        // once authenticateManager has had the user set one up.
        try {
            mDelegate.generateKey();
        } catch (GeneralSecurityException | IOException | IllegalStateException e) {
            Log.w(TAG, "Key not generated yet", e);
        }
    }

    /**
     * Returns true when a prompt (lock screen setup or credential check) was started; the caller
     * waits for onActivityResult. False means access is already granted.
     */
    public boolean authenticateManager(String title, String description) {
        return mDelegate.authenticateManager(title, description);
    }

    /**
     * Returns whether access was granted by the prompt authenticateManager started.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mDelegate.onActivityResult(requestCode, resultCode, data);
    }

    public byte[] encryptData(byte[] data) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        try {
            mDelegate.generateKey();
        } catch (NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new KeyStoreException(e);
        }
        return mDelegate.encryptData(data);
    }

    public byte[] decryptData(byte[] data) throws CertificateException, UnrecoverableEntryException,
            NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException {
        return mDelegate.decryptData(data);
    }
}
