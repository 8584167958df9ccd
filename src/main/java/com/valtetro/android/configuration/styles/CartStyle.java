/*
 * Holds the cart's eight colours as plain ints that Jackson fills when it parses the styles JSON,
 * each one converted by ColorDeserializer. The fields are private and there are no setters, so the
 * app can only read them back through the getters.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the cart, from the "cart" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class CartStyle {
    /**
     * Each colour field needs this annotation; a new field without it would be bound by Jackson's
     * own int handling and skip ColorDeserializer.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int cartDeliveryPickupSeatTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int cartItemCountColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int checkoutButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int promoCodeTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonActiveColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonInactiveColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonSelectedTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonTextColor;

    /**
     * Getters return the stored value with no fallback, so a caller cannot tell a missing key from
     * a colour that parsed to 0 and must supply its own default.
     */
    public int getCartDeliveryPickupSeatTextColor() {
        return cartDeliveryPickupSeatTextColor;
    }

    public int getCartItemCountColor() {
        return cartItemCountColor;
    }

    public int getCheckoutButtonColor() {
        return checkoutButtonColor;
    }

    public int getPromoCodeTextColor() {
        return promoCodeTextColor;
    }

    public int getTipButtonActiveColor() {
        return tipButtonActiveColor;
    }

    public int getTipButtonInactiveColor() {
        return tipButtonInactiveColor;
    }

    public int getTipButtonSelectedTextColor() {
        return tipButtonSelectedTextColor;
    }

    public int getTipButtonTextColor() {
        return tipButtonTextColor;
    }
}
