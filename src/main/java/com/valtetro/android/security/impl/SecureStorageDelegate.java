package com.valtetro.android.security.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This abstract base class provides the shared methods to communication operations on authenticating, encrypting and decrypting data
 * for storing locally in this device.
 */
public abstract class SecureStorageDelegate {
    /**
     * Callers go through create, then generateKey, then authenticateManager. Next they forward the
     * host activity's results to onActivityResult, and only then call encryptData or decryptData.
     */
    protected static final String TAG = "SecureStorageDelegate";

    // Context to manage security elements
    protected final Activity mContext;

    /**
     * V18Impl starts lockscreen setup with this code, and V21Impl routes results carrying it back
     * to V18Impl. It must differ from V21Impl's AUTHENTICATE_REQUEST_CODE and from any request
     * code the host activity uses.
     */
    protected static final int REQUEST_CODE = 7834;

    /**
     * This factory class method creates the proper {@link SecureStorageDelegate} in use for this device depending on its
     * version. <br/>
     * This class will return the following implementation for: <br/>
     * - SDK 23 and above = {@link SecureStorageDelegateV23Impl} <br/>
     * - SDK 21 and up to 23 = {@link SecureStorageDelegateV21Impl}. <br/>
     * - SDK 18 and up to 21 = {@link SecureStorageDelegateV18Impl}. <br/>
     * - SDK below 18 = {@link SecureStorageDelegateV15Impl}. <br/>
     *
     * @param activity The activity the request was created from.
     *
     * @return The proper {@link SecureStorageDelegate} depending on the version of this device.
     */
    public static SecureStorageDelegate create(@NonNull Activity activity) {
        // Fails before any version check, so no implementation is ever built with a null activity.
        Objects.requireNonNull(activity, "Activity cannot be null");

        // The choice is made once per call. A stored ciphertext can only be decrypted by the
        // implementation whose format and key produced it.
        final int sdk = Build.VERSION.SDK_INT;

        // Each check is a lower bound, so the tests must stay in descending order. V23Impl extends
        // V21Impl, which extends V18Impl.
        if (sdk >= Build.VERSION_CODES.M) { // 23+
            return new SecureStorageDelegateV23Impl(activity);
        }
        else if (sdk >= Build.VERSION_CODES.LOLLIPOP) { // 21+
            return new SecureStorageDelegateV21Impl(activity);
        }
        else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // 18+
            return new SecureStorageDelegateV18Impl(activity);
        }
        else {
            return new SecureStorageDelegateV15Impl(activity);
        }
    }

    /**
     * Constructor to initialize this instance.
     *
     * @param context The current activity context.
     */
    SecureStorageDelegate(@NonNull Activity context) {
        // The activity is held for the delegate's whole lifetime. Prompts are started from it, so
        // its onActivityResult must pass results on to this delegate's onActivityResult.
        this.mContext = context;
    }

    /**
     * This method generates a key required to encrypt and decrypt data.
     * <br>
     * <p/>
     * The first time this method is called, a key will be generated for this device to use. Subsequent calls to this method
     * will not affect the previously stored key, a new key wont be generated.
     *
     * @throws java.security.InvalidAlgorithmParameterException         If key parameters are wrong.
     * @throws java.security.NoSuchProviderException                    If "AndroidKeyStore" cannot be found.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws java.security.KeyStoreException                          If no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     */
    public abstract void generateKey() throws InvalidAlgorithmParameterException, NoSuchProviderException,
            NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException;

    /**
     * This method encrypts a generic byte array. This method is aware if the key generated is symmetric or asymmetric, it
     * automatically uses the proper encryption algorithm.
     * <p/>
     * It is important to mention that this library cannot control the security register on a per SDK or Android device basis.
     * It is up to the developer to confirm the encrypted data is correct by verifying its decryption.
     * <p/>
     * Note: the developer needs too make sure to call "{@link SecureStorageDelegate#generateKey}" prior to call this method and
     * a proper authentication method has been established.
     *
     * @param unsecuredBytes Bytes to encrypt.
     *
     * @return Encrypted byte array.
     *
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     * @throws java.security.KeyStoreException                          If no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws java.security.KeyStoreException                          If unable to get the certificate for the given alias.
     * @throws java.security.UnrecoverableEntryException                If unable to get the certificate for the given alias.
     * @throws javax.crypto.NoSuchPaddingException                      If the algorithm cannot be found.
     * @throws java.security.InvalidKeyException                        If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.BadPaddingException                         If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.IllegalBlockSizeException                   If problem occurs when trying to initialize the Cipher.
     */
    @Nullable
    public abstract byte[] encryptData(@NonNull byte[] unsecuredBytes) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException;

    /**
     * This method decrypts a generic byte array. This method is aware if the key generated is symmetric or asymmetric, it
     * automatically uses the proper decryption algorithm.
     * <p/>
     * Note: the developer needs too make sure to call "{@link SecureStorageDelegate#generateKey}" prior to call this method and
     * a proper authentication method has been established.
     *
     * @param securedBytes Byte array to decrypt.
     * @return Decrypted byte array.
     * @throws java.security.KeyStoreException                          If unable to get the certificate for the given alias or no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     * @throws java.security.UnrecoverableEntryException                If unable to get the certificate for the given alias.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws javax.crypto.NoSuchPaddingException                      If the algorithm cannot be found.
     * @throws java.security.InvalidKeyException                        If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.BadPaddingException                         If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.IllegalBlockSizeException                   If problem occurs when trying to initialize the Cipher.
     * @throws java.security.InvalidAlgorithmParameterException         If key parameters are wrong.
     */
    @Nullable
    public abstract byte[] decryptData(@NonNull byte[] securedBytes) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException;

    /**
     * This abstracts method is meant to set up the authentication flow. It will check if there is any lockscreen set up on
     * this device prior to request for a PIN or Password.
     *
     * @param request Title of the dialog requesting the security password.
     * @param description Description of the dialog requesting the security password.
     *
     * @return Whether the request was sent to action.
     */
    public abstract boolean authenticateManager(@NonNull final CharSequence request, @NonNull final CharSequence description);

    /**
     * This abstracts method is meant to handle the result of an authentication request set up by {@link #authenticateManager(CharSequence, CharSequence)}.
     *
     * @param requestCode Integer request code originally supplied to startActivityForResult(), allowing the receiver to
     *                    identify who this result came from.
     * @param resultCode The result code returned by the child activity.
     * @param data Additional data for this result.
     *
     * @return Whether the authentication was successful.
     *
     * @see Activity#onActivityResult(int, int, Intent)
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
