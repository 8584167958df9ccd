package com.belravel.nba.mobile.accounts.api.base;

/**
 * The account server's error answer. The screens read the last error's title and message from the
 * class, so each new response sets them there.
 */
public class SSOErrorResponse {

    public static String errorTitle;
    public static String errorMessage;

    public SSOErrorResponse(String title, String message) {
        errorTitle = title;
        errorMessage = message;
    }
}
