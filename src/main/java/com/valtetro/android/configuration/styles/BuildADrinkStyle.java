package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the drink builder, from the "buildADrink" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class BuildADrinkStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int buildDrinkLabelsTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int mixerRowItemTextColor;

    public int getBuildDrinkLabelsTextColor() {
        return buildDrinkLabelsTextColor;
    }

    public int getMixerRowItemTextColor() {
        return mixerRowItemTextColor;
    }
}
