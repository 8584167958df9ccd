package com.belravel.nba.mobile.accounts.data;

/** A profile segment of the signed-in user: who they are and their id at that segment's ticketing. */
public class UserProfile {

    public String email;
    public String first;
    public String last;
    public String ticketingID;
}
