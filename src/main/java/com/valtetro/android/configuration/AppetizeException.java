package com.valtetro.android.configuration;

/**
 * The SDK was used before it was set up, or its settings are unusable.
 */
public class AppetizeException extends RuntimeException {
    public AppetizeException(String message) {
        super(message);
    }
}
