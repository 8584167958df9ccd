package com.belravel.nba.mobile.accounts.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** A ticket from the account server and the absolute time it expires (UTC, yyyy-MM-dd'T'HH:mm:ss'Z'). */
public class AuthTicketInfo {

    public String ticket;
    public String expiration_abs_string;

    public AuthTicketInfo(String ticket, String expiration_abs_string) {
        this.ticket = ticket;
        this.expiration_abs_string = expiration_abs_string;
    }

    /** Whether a ticket is there and its expiration, read as above, is still to come. */
    public static boolean isValid(String ticket, String expiration) {
        if (ticket == null || ticket.isEmpty() || expiration == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(expiration).getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}
