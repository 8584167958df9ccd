/*
 * Holds four tab bar colours, the selected and default text for food type tabs and the selected
 * and normal colours for menu sections. They are converted by ColorDeserializer during Jackson
 * parsing and read back through getters.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the tab bars, from the "segmentedControl" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class SegmentedControlStyle {
    /**
     * Each selected colour is its own key; a missing one is not derived from its counterpart, so
     * both states can end up as 0.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int foodTypeTabSelectedTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int foodTypeTabTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int menuSectionSelectedColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int menuSectionNormalColor;

    public int getFoodTypeTabSelectedTextColor() {
        return foodTypeTabSelectedTextColor;
    }

    public int getFoodTypeTabTextColor() {
        return foodTypeTabTextColor;
    }

    public int getMenuSectionSelectedColor() {
        return menuSectionSelectedColor;
    }

    public int getMenuSectionNormalColor() {
        return menuSectionNormalColor;
    }
}
