package com.valtetro.android.security.impl;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.security.KeyPairGeneratorSpec;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 * This class represent the delegate class that handles data security for Android 5.0+ devices.
 * <b>Notes:</b><br/>
 * - This class inherits from {@link SecureStorageDelegateV18Impl} to share its implementation for encrypting and decrypting data. <br/>
 * - on Android 5.0 (21) the length of the key is 3072 bits. <br/>
 */
class SecureStorageDelegateV21Impl extends SecureStorageDelegateV18Impl {
    /**
     * 3072-bit RSA with public exponent F4 (65537). The size is set both directly and in the
     * parameter spec, so both must stay equal.
     */
    private static final int KEY_SIZE = 3072;
    /**
     * These private copies must match the values in V18Impl. The inherited encryptData and
     * decryptData look up the key through V18Impl's own constants.
     */
    private static final int RSA_KEY_PAIR_SERIAL = 1299709;
    private static final String ALIAS = "my_key";
    private static final String SUBJECT = "CN=%s, O=Appetize";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALGORITHM_RSA = "RSA";
    /**
     * Must differ from REQUEST_CODE, because onActivityResult tells the two prompts apart by this
     * value.
     */
    private static final int AUTHENTICATE_REQUEST_CODE = 52954;

    // Whether the user confirmed the device credentials.
    private volatile boolean mAuthenticated = false;

    /**
     * Constructor to initialize this instance.
     *
     * @param context The current activity context.
     */
    SecureStorageDelegateV21Impl(@NonNull Activity context) {
        super(context);
    }

    /**
     * This method generates a key required to encrypt and decrypt data.
     * <p/>
     * The first time this method is called, a key will be generated for this device to use. Subsequent calls to this method
     * will not affect the previously stored key, a new key wont be generated.
     *
     * @throws java.security.InvalidAlgorithmParameterException         If key parameters are wrong.
     * @throws java.security.NoSuchProviderException                    If {@value #KEY_STORE} cannot be found.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws java.security.KeyStoreException                          If no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     */
    @Override
    public void generateKey() throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException,
            KeyStoreException, IOException, CertificateException {
        final KeyStore ks = KeyStore.getInstance(KEY_STORE);
        ks.load(null);

        // Same generation as in V18Impl except for the key size and exponent. An existing entry is
        // kept.
        if (!ks.containsAlias(ALIAS)) {
            final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEY_STORE);
            final Calendar startDate = Calendar.getInstance();
            final Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.YEAR, 10);

            final KeyPairGeneratorSpec.Builder keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(mContext).setAlias(ALIAS)
                    .setKeySize(KEY_SIZE).setSubject(new X500Principal(String.format(SUBJECT, mContext.getPackageName())))
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(KEY_SIZE, RSAKeyGenParameterSpec.F4))
                    .setSerialNumber(BigInteger.valueOf(RSA_KEY_PAIR_SERIAL)).setEncryptionRequired().setStartDate(startDate.getTime());
            keyPairGeneratorSpec.setEndDate(endDate.getTime());

            kpGenerator.initialize(keyPairGeneratorSpec.build());
            kpGenerator.generateKeyPair();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authenticateManager(@NonNull final CharSequence request, @NonNull final CharSequence description) {
        // Once confirmed, this instance never prompts again. False means no screen was started.
        if(mAuthenticated) {
            return false;
        }

        // super returns true after starting lockscreen setup. Only when a secure lock screen
        // already exists is the credential confirmation started. super also refreshes V18Impl's
        // separate mAuthenticated field.
        if(!super.authenticateManager(request, description)) {
            final KeyguardManager km = (KeyguardManager)this.mContext.getSystemService(Context.KEYGUARD_SERVICE);
            // This intent is built only after isKeyguardSecure returned true.
            final Intent authenticationIntent = km.createConfirmDeviceCredentialIntent(request, description);
            this.mContext.startActivityForResult(authenticationIntent, AUTHENTICATE_REQUEST_CODE);
        }

        // Always true here: either lockscreen setup or credential confirmation was started.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AUTHENTICATE_REQUEST_CODE) {
            // Only RESULT_OK counts as confirmed. Cancelling clears the flag.
            mAuthenticated = resultCode == Activity.RESULT_OK;
        }
        else if (requestCode == REQUEST_CODE){
            // A lockscreen setup result is answered by V18Impl and leaves this class's flag unset.
            // A later authenticateManager call then asks for credential confirmation.
            return super.onActivityResult(requestCode, resultCode, data);
        }

        // Unknown request codes return the current confirmation state unchanged.
        return mAuthenticated;
    }
}
