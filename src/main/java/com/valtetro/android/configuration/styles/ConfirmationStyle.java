/*
 * Holds five colours for the order confirmation as ints, filled by Jackson through
 * ColorDeserializer and exposed read-only through matching getters, with no setters or validation.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the order confirmation, from the "confirmation" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class ConfirmationStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int confirmItemTextColor;
    /**
     * The screen background and the list background are separate keys, and neither falls back to
     * the other.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int orderConfirmationBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int orderConfirmationListBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int orderConfirmationTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int totalTextConfirmationScreenColor;

    /**
     * Returns the parsed value as is; any default for a missing colour belongs to the caller,
     * since 0 comes back unchanged.
     */
    public int getConfirmItemTextColor() {
        return confirmItemTextColor;
    }

    public int getOrderConfirmationBackgroundColor() {
        return orderConfirmationBackgroundColor;
    }

    public int getOrderConfirmationListBackgroundColor() {
        return orderConfirmationListBackgroundColor;
    }

    public int getOrderConfirmationTextColor() {
        return orderConfirmationTextColor;
    }

    public int getTotalTextConfirmationScreenColor() {
        return totalTextConfirmationScreenColor;
    }
}
