package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the past order details, from the "orderDetail" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class OrderDetailStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsTextColorSelected;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsTextColorDeselected;

    public int getPastOrderDetailsTextColorSelected() {
        return pastOrderDetailsTextColorSelected;
    }

    public int getPastOrderDetailsTextColorDeselected() {
        return pastOrderDetailsTextColorDeselected;
    }
}
