/*
 * Compile-time build flags and the minimum character count used by signup.
 */
package com.valtetro.android;

public class Preferences {

    public static final boolean DEBUG = true;
    public static final boolean USE_TEST_API = false;
    public static final boolean USES_ONLY_GUEST_CHECKOUTS = false;
    public static final boolean showChase = false;

    public static final int SIGNUP_MIN_CHARACTER_COUNT = 8;
}
