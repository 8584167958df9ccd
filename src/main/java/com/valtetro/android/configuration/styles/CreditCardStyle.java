package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the payment screens, from the "payment" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class CreditCardStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int creditCardInputColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int editPaymentProfileTextColor;

    public int getCreditCardInputColor() {
        return creditCardInputColor;
    }

    public int getEditPaymentProfileTextColor() {
        return editPaymentProfileTextColor;
    }
}
