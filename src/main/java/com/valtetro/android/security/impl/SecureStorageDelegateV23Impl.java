package com.valtetro.android.security.impl;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * This class represent the delegate class that handles data security for Android 6.0+ devices.
 * <b>Notes:</b><br/>
 * - This class inherits from {@link SecureStorageDelegateV21Impl} to share its implementation for authenticating the user.
 */
class SecureStorageDelegateV23Impl extends SecureStorageDelegateV21Impl {
    /**
     * A 128-bit tag adds 16 bytes to every ciphertext. decryptData must use the same length.
     */
    private static final int GCM_TAG_LEN = 128;
    /**
     * After the user authenticates, the key can be used for 300 seconds. After that, cipher init
     * throws until the device credential is confirmed again.
     */
    private static final int VALIDITY_DURATION_SECONDS = 5 * 60; // 5 min
    /**
     * Same alias as V18Impl and V21Impl, so an RSA pair they created sits under this name after an
     * OS upgrade.
     */
    private static final String ALIAS = "my_key";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Constructor to initialize this instance.
     *
     * @param context The current activity context.
     */
    SecureStorageDelegateV23Impl(@NonNull Activity context) {
        super(context);
    }

    /**
     * This method generates a key required to encrypt and decrypt data.
     * <br>
     * <p/>
     * The first time this method is called, a key will be generated for this device to use. Subsequent calls to this method
     * will not affect the previously stored key, a new key wont be generated, unless the stored key is not a symmetric
     * key or cannot be recovered, in which case it is replaced.
     *
     * @throws java.security.InvalidAlgorithmParameterException         If key parameters are wrong.
     * @throws java.security.NoSuchProviderException                    If "{@value #KEY_STORE}" cannot be found.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws java.security.KeyStoreException                          If no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     */
    @Override
    public void generateKey() throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException,
            KeyStoreException, IOException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);

        keyStore.load(null);

        if (!keyStore.containsAlias(ALIAS)) {
            // This IV is handed only to key generation. encryptData does not use it and stores the
            // IV the cipher returns instead.
            final byte[] iv = new byte[12];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(iv);

            final KeyGenerator kpGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            final KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setAlgorithmParameterSpec(new GCMParameterSpec(GCM_TAG_LEN, iv))
                    .setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(VALIDITY_DURATION_SECONDS).build();
            kpGenerator.init(keyGenParameterSpec);
            kpGenerator.generateKey();
        }
        else {
            try {
                final Key key = keyStore.getKey(ALIAS, null);

                // A non-secret entry, such as an RSA pair left by V18Impl or V21Impl, is deleted
                // and replaced. Data encrypted with that pair can then no longer be decrypted.
                if (!(key instanceof SecretKey)) {
                    keyStore.deleteEntry(ALIAS);
                    // Recurses at most once, since the alias is now absent and the first branch
                    // runs.
                    generateKey();
                }
            }
            catch (UnrecoverableKeyException e) {
                // An unrecoverable key is also replaced, which makes data encrypted with it
                // unreadable.
                keyStore.deleteEntry(ALIAS);
                generateKey();
            }
        }
    }

    /**
     * This method encrypts a generic byte array using a symmetric key.
     * <p/>
     * The encrypted data follows the following format: <br/>
     * # byte0 = IV buffer length in bytes <br/>
     * # byte1:IV buffer length = IV buffer bytes <br/>
     * # byteIV buffer length + 1 = encrypted data bytes. <br/>
     * <p/>
     * Note: the developer needs too make sure to call "{@link SecureStorageDelegate#generateKey}" prior to call this method and
     * a proper authentication method has been established.
     *
     * @param unsecuredBytes Bytes to encrypt.
     *
     * @return Encrypted byte array.
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     * @throws java.security.KeyStoreException                          If no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws java.security.KeyStoreException                          If unable to get the certificate for the given alias.
     * @throws java.security.UnrecoverableKeyException                  If unable to get the certificate for the given alias.
     * @throws javax.crypto.NoSuchPaddingException                      If the algorithm cannot be found.
     * @throws java.security.InvalidKeyException                        If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.BadPaddingException                         If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.IllegalBlockSizeException                   If problem occurs when trying to initialize the Cipher.
     */
    @Nullable
    @Override
    public byte[] encryptData(@NonNull byte[] unsecuredBytes) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte result[];

        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        // Needs the AES key made by generateKey. Any other entry type under the alias fails this
        // cast.
        final SecretKey skey = (SecretKey) keyStore.getKey(ALIAS, null);
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // No IV is passed, so the cipher generates a fresh one for every encryption. It is read
        // back after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, skey);

        final byte[] encryptionPart = cipher.doFinal(unsecuredBytes);
        final byte[] iv = cipher.getIV();
        // Output is 1 + IV + data + tag. For example, a 12-byte IV and 20 input bytes give 1 + 12
        // + 20 + 16 = 49 bytes.
        result = new byte[1 + iv.length + encryptionPart.length];
        // The IV length is stored in one signed byte, so the layout holds IVs up to 127 bytes.
        result[0] = (byte) iv.length;
        System.arraycopy(iv, 0, result, 1, iv.length);
        System.arraycopy(encryptionPart, 0, result, 1 + iv.length, encryptionPart.length);

        return result;
    }

    /**
     * This method decrypts a generic byte array previously encrypted using {@link #encryptData(byte[])}.
     * <p/>
     * Note: the developer needs too make sure to call "{@link SecureStorageDelegate#generateKey}" prior to call this method and
     * a proper authentication method has been established.
     *
     * @param securedBytes Byte array to decrypt.
     *
     * @return Decrypted byte array.
     *
     * @throws java.security.KeyStoreException                          If unable to get the certificate for the given alias or no Provider supports a KeyStoreSpi implementation for the specified key store type.
     * @throws java.security.cert.CertificateException                  If any of the certificates in the specified KeyStore could not be loaded.
     * @throws java.security.UnrecoverableKeyException                  If unable to get the certificate for the given alias.
     * @throws java.io.IOException                                      If there is an I/O or format problem with the specified KeyStore.
     * @throws java.security.NoSuchAlgorithmException                   If the algorithm cannot be found.
     * @throws javax.crypto.NoSuchPaddingException                      If the algorithm cannot be found.
     * @throws java.security.InvalidKeyException                        If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.BadPaddingException                         If problem occurs when trying to initialize the Cipher.
     * @throws javax.crypto.IllegalBlockSizeException                   If problem occurs when trying to initialize the Cipher.
     * @throws java.security.InvalidAlgorithmParameterException         If key parameters are wrong.
     */
    @Nullable
    @Override
    public byte[] decryptData(@NonNull byte[] securedBytes) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        byte[] result;

        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        // The byte is read signed. A value above 127 turns negative and the array allocation below
        // throws.
        final int nonceLength = securedBytes[0];
        final byte[] iv = new byte[nonceLength];

        System.arraycopy(securedBytes, 1, iv, 0, nonceLength);

        final SecretKey sKey = (SecretKey) keyStore.getKey(ALIAS, null);
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // The tag length must equal the one used by encryptData, or decryption fails tag
        // verification.
        final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LEN, iv);
        cipher.init(Cipher.DECRYPT_MODE, sKey, spec);

        // Skips the length byte and the IV. For a 49-byte input with a 12-byte IV, this reads from
        // offset 13 for 36 bytes: 20 data bytes and the 16-byte tag.
        result = cipher.doFinal(securedBytes, 1 + nonceLength, securedBytes.length - nonceLength - 1);

        return result;
    }
}
