package com.valtetro.android.security;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtetro.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class provides utility methods to encrypt user input.
 */
public final class EncryptUtils {
    /**
     * Stays null when the certificate resource cannot be parsed. Every encryptString call then
     * returns null.
     */
    private PublicKey pubKey;

    /**
     * This constructor is private as this class is meant to be created using: {@link #newInstance(Context)}.
     */
    private EncryptUtils() {}

    /**
     * Preferred constructor to use since it loads the public key prior to encrypting user input.
     */
    public static EncryptUtils newInstance(@NonNull Context context) {
        final EncryptUtils result = new EncryptUtils();
        // The certificate is read once per instance, and all later encryptString calls reuse this
        // key.
        result.pubKey = retrievePublicKey(context);
        return result;
    }

    /**
     * This method encrypts the plain given string using the public key loaded by {@link #newInstance(Context)}.
     * <p/>
     * Important: make sure the provided string is filtered to its core component only to be encrypted.
     * <p/>
     * All unnecessary spaces and characters need to be sanitized prior to encrypting string.
     * <p/>
     * The final encrypted string is encoded in Base64 format for ease of reading.
     *
     * @param plainText The plain text given by user.
     *
     * @return The encrypted form of: plainText, or null when plainText is null, no public key is available or the
     * encryption fails.
     */
    public String encryptString(@Nullable String plainText) {
        String encryptedString = null;

        // check requirements
        if (plainText == null) {
            return null;
        }

        // Uses the platform default charset, which is UTF-8 on Android. The server side must
        // decode with the same charset.
        final byte[] data = plainText.getBytes();

        if(pubKey != null) {
            // encrypt plain text using public key
            try {
                // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11. For
                // example, a 2048-bit key accepts at most 245 bytes, so only short values can be
                // encrypted.
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);
                // NO_WRAP keeps the Base64 result on one line with no trailing newline.
                encryptedString = Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                // Errors are only logged, and the caller sees null.
                e.printStackTrace();
            }
        }

        return encryptedString;
    }

    /**
     * This method extracts the public key from the X509 certificate stored in the raw resource: {@link R.raw#appetize_public}.
     *
     * @param context The context of the Activity this call is being invoked from.
     *
     * @return The encryption public key stored under: R.raw.appetize_public, or null if the certificate cannot be read.
     */
    @Nullable
    private static PublicKey retrievePublicKey(@NonNull Context context) {
        PublicKey publicKey;

        final InputStream certificateStream = context.getResources().openRawResource(R.raw.appetize_public);
        try {
            // generate public key using X509 certificate
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            final Certificate certificate = certificateFactory.generateCertificate(certificateStream);
            publicKey = certificate.getPublicKey();
        } catch (CertificateException e) {
            e.printStackTrace();
            publicKey = null;
        } finally {
            try {
                certificateStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (publicKey != null)
        {
            return publicKey;
        }
        else
        {
            return null;
        }
    }
}
