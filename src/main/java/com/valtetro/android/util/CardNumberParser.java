package com.valtetro.android.util;

import com.valtetro.android.AppUtil;

/**
 * Guesses a card's name from the leading digits of its number while it is typed.
 */
public class CardNumberParser {

    private static final String CHASE = "CHASE";
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Issuer prefixes (BINs) of the sponsor's Chase cards.
     */
    private static final String[] CHASE_PREFIXES = {"414720", "414740", "426684", "438857"};

    /**
     * Returns "CHASE" for a number with a Chase prefix, else the AppUtil.CreditCardType name of
     * its brand ("VISA", "AMEX", ...), else "UNKNOWN". Spaces and other non-digits are ignored.
     */
    public static String cardNamePrediction(String cardNumber) {
        String digits = cardNumber.replaceAll("\\D", "");
        for (String prefix : CHASE_PREFIXES) {
            if (digits.startsWith(prefix)) {
                return CHASE;
            }
        }
        AppUtil.CreditCardType type = AppUtil.CreditCardType.getCardType(digits);
        return type != null ? type.name() : UNKNOWN;
    }
}
