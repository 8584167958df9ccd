/*
 * Holds six colours for the past orders list, converted by ColorDeserializer as Jackson parses the
 * styles JSON. They are exposed through getters that return each field as stored.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the past orders list, from the "pastOrder" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class PastOrderStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListBackgroundColor;
    /**
     * A row's date, item, price and refund title each take their own key, so each part of a row is
     * themed independently.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowDateColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowItemColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowPriceColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowRefundTitleColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListVenueAndDateTitleColor;

    /**
     * There is no fallback here: callers that want a default for an absent colour must handle 0
     * themselves.
     */
    public int getPastOrderListBackgroundColor() {
        return pastOrderListBackgroundColor;
    }

    public int getPastOrderListRowDateColor() {
        return pastOrderListRowDateColor;
    }

    public int getPastOrderListRowItemColor() {
        return pastOrderListRowItemColor;
    }

    public int getPastOrderListRowPriceColor() {
        return pastOrderListRowPriceColor;
    }

    public int getPastOrderListRowRefundTitleColor() {
        return pastOrderListRowRefundTitleColor;
    }

    public int getPastOrderListVenueAndDateTitleColor() {
        return pastOrderListVenueAndDateTitleColor;
    }
}
