/*
 * Holds nine colours for the quick order screen, covering its background and cells, the add,
 * remove and logout buttons, and the total text. Each is converted by ColorDeserializer when
 * Jackson parses the styles JSON. The class has only private fields and plain getters, so the app
 * has no setter to change a value, and no colour falls back to another.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the quick order screen, from the "quickOrder" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class QuickOrderStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderAddButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderBackgroundColor;
    /**
     * Cell background and cell divider are keys separate from the screen background.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderCellBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderCellDividerColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderItemCountAndPriceColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderLogoutButtonColor;
    /**
     * The remove button's enabled and disabled colours are two keys; the caller must pick the
     * getter that matches the state it shows, as nothing here tracks that state.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderRemoveButtonEnabledColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderRemoveButtonDisabledColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderTotalTextColor;

    public int getQuickOrderAddButtonColor() {
        return quickOrderAddButtonColor;
    }

    public int getQuickOrderBackgroundColor() {
        return quickOrderBackgroundColor;
    }

    public int getQuickOrderCellBackgroundColor() {
        return quickOrderCellBackgroundColor;
    }

    public int getQuickOrderCellDividerColor() {
        return quickOrderCellDividerColor;
    }

    public int getQuickOrderItemCountAndPriceColor() {
        return quickOrderItemCountAndPriceColor;
    }

    public int getQuickOrderLogoutButtonColor() {
        return quickOrderLogoutButtonColor;
    }

    public int getQuickOrderRemoveButtonEnabledColor() {
        return quickOrderRemoveButtonEnabledColor;
    }

    public int getQuickOrderRemoveButtonDisabledColor() {
        return quickOrderRemoveButtonDisabledColor;
    }

    public int getQuickOrderTotalTextColor() {
        return quickOrderTotalTextColor;
    }
}
