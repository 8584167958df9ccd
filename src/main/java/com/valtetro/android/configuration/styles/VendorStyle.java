package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the vendor list, from the "vendor" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class VendorStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int vendorCellVendorNameTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int vendorCellVendorSubtitleTextColor;

    public int getVendorCellVendorNameTextColor() {
        return vendorCellVendorNameTextColor;
    }

    public int getVendorCellVendorSubtitleTextColor() {
        return vendorCellVendorSubtitleTextColor;
    }
}
