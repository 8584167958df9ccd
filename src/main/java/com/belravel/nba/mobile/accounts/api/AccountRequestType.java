package com.belravel.nba.mobile.accounts.api;

/** The account server request a listener hears about. */
public enum AccountRequestType {
    USER_TICKET,
    PROFILE_SEGMENT
}
