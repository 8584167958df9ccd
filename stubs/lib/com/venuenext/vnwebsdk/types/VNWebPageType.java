// Stand-in for the web ordering SDK's page types: the pages its stand-in is asked to show.
package com.venuenext.vnwebsdk.types;

public enum VNWebPageType {
    FNB,
    FNB_MENU,
    MERCHANDISE,
    MERCHANDISE_MENU,
    EXPERIENCES,
    EXPERIENCE_MENU,
    ORDER_HISTORY,
    WALLET,
    DEEP_LINK
}
