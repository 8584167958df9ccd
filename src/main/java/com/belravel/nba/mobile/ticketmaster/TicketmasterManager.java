package com.belravel.nba.mobile.ticketmaster;

import android.content.Context;
import android.content.SharedPreferences;

import com.belravel.common.android.application.BaseApplication;
import com.belravel.nba.mobile.accounts.data.AuthTicketInfo;

/**
 * The ticketing account: its account id (kept), the PIN for the next sign-in (memory only) and the
 * ticket the sign-in returned with its expiry.
 */
public class TicketmasterManager {

    private static final String PREFS = "Ticketmaster account";
    private static final String KEY_ACCOUNT_ID = "account id";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_EXPIRATION = "ticket expiration";

    private static String pin;

    public static void setUserName(Context context, String userName) {
        prefs(context).edit().putString(KEY_ACCOUNT_ID, userName).apply();
    }

    public static void setPin(String newPin) {
        pin = newPin;
    }

    public static String getPin() {
        return pin;
    }

    public static String getAccountId() {
        return prefs(BaseApplication.getInstance()).getString(KEY_ACCOUNT_ID, null);
    }

    public static void setAuthInfo(Context context, String ticket, String expiration) {
        prefs(context).edit().putString(KEY_TICKET, ticket).putString(KEY_EXPIRATION, expiration).apply();
    }

    /** Whether a ticket is stored and has not expired. */
    public static boolean isAuthorized() {
        SharedPreferences prefs = prefs(BaseApplication.getInstance());
        return AuthTicketInfo.isValid(prefs.getString(KEY_TICKET, null), prefs.getString(KEY_EXPIRATION, null));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
