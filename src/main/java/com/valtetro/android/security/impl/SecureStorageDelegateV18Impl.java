package com.valtetro.android.security.impl;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.security.KeyPairGeneratorSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * This class represent the delegate class that handles data security for Android 4.3+ devices.
 * <p/>
 * A combination of symmetric and asymmetric algorithms is used to encrypt data as follow:
 * - an RSA (asymmetric) key pair is generated and kept in the Android KeyStore.
 * - to encrypt data, a new AES (symmetric) key is generated and used, and with the public component of the RSA key, the AES key is encrypted.
 * - to decrypt data, the private component of the RSA key is used to decrypt the AES key, which is then used to decrypt data.
 */
/* package */ class SecureStorageDelegateV18Impl extends SecureStorageDelegate {
    /**
     * Serial number of the self-signed certificate that wraps the key pair. V21Impl uses the same
     * value.
     */
    private static final int RSA_KEY_PAIR_SERIAL = 1299709;

    // Private key alias
    private static final String ALIAS = "my_key";

    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * Used only to wrap the small AES key, so the RSA input size limit of the key is never
     * reached.
     */
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String KEY_ALGORITHM_RSA = "RSA";
    /**
     * The subject is built from the package name, so each app gets its own certificate subject.
     */
    private static final String SUBJECT_PATTERN = "CN=%s, O=Appetize";

    private static final String SYMMETRIC_KEY_ALGORITHM = "AES";
    /**
     * Provider-default mode and padding. No IV is written to the output, so encryption and
     * decryption only round-trip while this string selects a mode that needs none.
     */
    private static final String DATA_CIPHER_TRANSFORMATION = "AES";

    // Whether the user has entered a PIN/password/pattern for the lockscreen or not.
    // Assumes that if the lockscreen has a security access, any keys created in the
    // KeyStore will require authentication, and that if no security access is present,
    // that keys will not require authentication.
    private volatile boolean mAuthenticated = false;

    /**
     * Constructor to initialize this instance. It just assigns the constructor parameters.
     *
     * @param context The current activity context.
     */
    /* package */ SecureStorageDelegateV18Impl(@NonNull Activity context) {
        super(context);
    }

    /**
     * This method converts the first four bytes of an array (big-endian) into an int.
     *
     * @param intArray The byte array to convert.
     *
     * @return The int value of the first four bytes.
     */
    private static int byteArrayToInt(final byte[] intArray) {
        // Reads four bytes big-endian. For example, {0x00, 0x00, 0x01, 0x80} gives 384. Fewer than
        // four bytes throws ArrayIndexOutOfBoundsException. The first byte is not masked, so its
        // sign bit becomes the sign of the result.
        return intArray[0] << 24 | (intArray[1] & 0xFF) << 16 | (intArray[2] & 0xFF) << 8 | (intArray[3] & 0xFF);
    }

    /**
     * This method converts an int into its four bytes (big-endian) equivalent.
     *
     * @param integerValue The integer value, see {@link #byteArrayToInt(byte[])}.
     *
     * @return The int as a byte array.
     */
    private static byte[] intToByteArray(final int integerValue){
        // Inverse of byteArrayToInt. For example, 384 gives {0x00, 0x00, 0x01, 0x80}. The unsigned
        // shift and the byte casts keep only the eight bits of each position.
        return new byte[]{(byte) (integerValue >>> 24), (byte) (integerValue >>> 16), (byte) (integerValue >>> 8), (byte) integerValue};
    }

    /**
     * This method generates a key required to encrypt and decrypt data.
     * <br>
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
        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);

        // The AndroidKeyStore needs no stream or password, but it must be loaded before any
        // lookup.
        keyStore.load(null);

        // Any existing entry under the alias, whatever its type, stops generation. Repeated calls
        // keep the first key pair.
        if (!keyStore.containsAlias(ALIAS)) {
            final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEY_STORE);
            final Calendar startDate = Calendar.getInstance();
            final Calendar endDate = Calendar.getInstance();
            // The certificate is valid for ten years from the moment the key pair is generated.
            endDate.add(Calendar.YEAR, 10);

            // setEncryptionRequired makes creating or using the key pair depend on a secure lock
            // screen. This is why authenticateManager first checks isKeyguardSecure.
            final KeyPairGeneratorSpec.Builder keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(mContext).setAlias(ALIAS)
                    .setSubject(new X500Principal(String.format(SUBJECT_PATTERN, mContext.getPackageName()))).setSerialNumber(BigInteger.valueOf(RSA_KEY_PAIR_SERIAL))
                    .setEncryptionRequired().setStartDate(startDate.getTime());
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
        // if the lockscreen does not have a security (password, pin, etc) then we don't need to ask for the password.
        mAuthenticated = ((KeyguardManager)this.mContext.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();

        // Without a secure lock screen, the user is sent to set one up. The result comes back with
        // REQUEST_CODE through the host activity.
        if(!mAuthenticated) {
            final Intent authenticationIntent = new Intent(this.mContext, RequestSecureLockscreenActivity.class);
            authenticationIntent.putExtra(RequestSecureLockscreenActivity.EXTRA_TITLE, request);
            this.mContext.startActivityForResult(authenticationIntent, REQUEST_CODE);
        }

        // Here mAuthenticated means "a secure lock screen exists". True is returned only when the
        // setup screen was started; false means nothing was started.
        return !mAuthenticated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, and only whether a secure lock screen now exists counts.
        // Other request codes return the last stored state.
        if (requestCode == REQUEST_CODE) {
            mAuthenticated = ((KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        }

        return mAuthenticated;
    }

    /**
     * This method encrypts a generic byte array using a newly generated symmetric key.
     * <p/>
     * The public key is used to encrypt the symmetric key and the returned byte array is laid out as: <br/>
     * <br/>
     * # 4 bytes = length in bytes of the encrypted symmetric key (big-endian) <br/>
     * # encrypted symmetric key <br/>
     * # symmetrically encrypted data <br/>
     * <br/>
     * To decrypt, private key is used and the operation is performed using the steps above in reverse order. <br/>
     * <p/>
     * Note: the developer needs too make sure to call "{@link SecureStorageDelegate#generateKey}" prior to call this method and
     * a proper authentication method has been established.
     *
     * @param unsecuredBytes Bytes to encrypt.
     *
     * @return Encrypted byte array as explained above.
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
    @Override
    public byte[] encryptData(@NonNull byte[] unsecuredBytes) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // A fresh AES key for every call means each output carries its own wrapped key, and no
        // symmetric key is ever stored.
        final KeyGenerator dataKeyGenerator = KeyGenerator.getInstance(SYMMETRIC_KEY_ALGORITHM);
        final SecretKey symmetricKey = dataKeyGenerator.generateKey();

        final Cipher dataCipher = Cipher.getInstance(DATA_CIPHER_TRANSFORMATION);
        dataCipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
        final byte[] encryptedData = dataCipher.doFinal(unsecuredBytes);

        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        // If no entry exists, getEntry returns null and the next line throws NullPointerException.
        // An entry of another type fails this cast.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
        final PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The wrapped key is as long as the RSA modulus in bytes: 256 for a 2048-bit key, 384 for
        // the 3072-bit key of V21Impl.
        final byte[] encryptedKey = cipher.doFinal(symmetricKey.getEncoded());

        final int encryptedKeyLength = encryptedKey.length;
        final byte[] seqKeyInfo = intToByteArray(encryptedKeyLength);

        // Layout is length, wrapped key, then data. For example, with a 2048-bit key and 32 bytes
        // of AES output: 4 + 256 + 32 = 292 bytes.
        final byte[] output = new byte[seqKeyInfo.length + encryptedKey.length + encryptedData.length];
        System.arraycopy(seqKeyInfo, 0, output, 0, seqKeyInfo.length);
        System.arraycopy(encryptedKey, 0, output, seqKeyInfo.length, encryptedKeyLength);
        System.arraycopy(encryptedData, 0, output, seqKeyInfo.length + encryptedKeyLength, encryptedData.length);

        return output;
    }
    
    /**
     * This method decrypts a generic byte array previously encrypted using {@link #encryptData(byte[])}.
     * <p/>
     * To decrypt, private key is used to decrypt the symmetric encrypted key. Then use the symmetric key to decrypt the rest of the byte array. <br/>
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
    @Override
    public byte[] decryptData(@NonNull byte[] securedBytes) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        // Input must be a complete encryptData output. Its first four bytes give the length of the
        // wrapped key.
        final int sequenceInfoLength = byteArrayToInt(securedBytes);
        final int endIndexOfSeq = sequenceInfoLength + 4;
        // copyOfRange fills with zeros when the stored length runs past the array. It throws only
        // if the start index exceeds the length.
        final byte[] symmetricKeyEncrypted = Arrays.copyOfRange(securedBytes, 4, endIndexOfSeq);

        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        // Requires the RSA pair made by generateKey under the same alias. A missing entry throws
        // NullPointerException below.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
        final PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        final byte[] symmetricKeyDecrypted = cipher.doFinal(symmetricKeyEncrypted);
        final SecretKeySpec symmetricKey = new SecretKeySpec(symmetricKeyDecrypted, SYMMETRIC_KEY_ALGORITHM);
        final Cipher dataCipher = Cipher.getInstance(DATA_CIPHER_TRANSFORMATION);
        dataCipher.init(Cipher.DECRYPT_MODE, symmetricKey);

        // Everything after the wrapped key is AES data, so no trailing bytes may be appended to
        // stored values.
        final byte[] securedEncryptedData = Arrays.copyOfRange(securedBytes, endIndexOfSeq, securedBytes.length);
        return dataCipher.doFinal(securedEncryptedData);
    }
}
