/*
 * Registers a JCA provider named AndroidKeyStore that offers a KeyStore and an AES KeyGenerator,
 * both backed by one static map from alias to key. install() clears that map and replaces any
 * provider with the same name. After that, KeyStore.getInstance("AndroidKeyStore") and an AES
 * KeyGenerator asked for from AndroidKeyStore reach the classes below. Generator takes the alias
 * from the KeyGenParameterSpec passed to init and stores each key it makes under it; Store reads,
 * lists, replaces and deletes those same entries. Certificates are not kept: their lookups return
 * null or false, and adding one throws.
 */
package com.valtetro.android;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The host's stand-in for the device's AndroidKeyStore, which Robolectric lacks: AES keys made from
 * the KeyGenParameterSpec the app passes, kept in memory under its alias for the test's run.
 */
public final class TestAndroidKeyStore extends Provider {

    /**
     * Static so that keys made by any Generator are seen by every Store instance.
     * ConcurrentHashMap rejects null keys, so generating a key before init with a spec, while
     * alias is still null, throws NullPointerException.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private TestAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "host key store for tests");
        // Each entry maps a service type and algorithm to a class name that the JCA instantiates
        // by reflection, which is why Store and Generator are public static nested classes with
        // no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Puts an empty key store in place of the device's. */
    public static void install() {
        // The map outlives each test's provider, so it is cleared here to drop keys made in
        // earlier tests.
        KEYS.clear();
        // Removing by name first means the following addProvider cannot be refused as a duplicate.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new TestAndroidKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // A spec of any other type throws ClassCastException. The key size and purposes in the
            // spec are ignored, so every key is 256-bit.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Without a spec there is no alias to store the key under, so this form of init is
            // refused.
            throw new UnsupportedOperationException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // 32 random bytes give a 256-bit AES key.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Generating again under the same alias replaces the earlier key.
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias returns null.
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        /**
         * Nothing is read from the stream: the map is the only state, so keys stay until install()
         * clears them.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are kept, so every chain, certificate and date lookup returns null.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Stores the key object as given; password and chain are ignored.
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
