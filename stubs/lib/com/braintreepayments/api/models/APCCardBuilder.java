// Stand-in for the payment service's card builder: holds the card number and expiry date to be tokenised.
package com.braintreepayments.api.models;

/**
 * The card handed to APCBraintree.tokenize.
 */
public class APCCardBuilder {

    private String mCardNumber;
    private String mExpirationDate;

    public APCCardBuilder cardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        return this;
    }

    public APCCardBuilder expirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
        return this;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }
}
