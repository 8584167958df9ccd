/*
 * Holds eight colours for the level, section, row and seat pickers, converted by ColorDeserializer
 * as Jackson parses the styles JSON. They are exposed read-only through getters that return each
 * field unchanged.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the level and seat pickers, from the "levelAndSeat" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class LevelAndSeatStyle {
    /**
     * The four title colours (level, section, row and seat) are separate keys, and none falls back
     * to another when missing.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int levelTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int sectionTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int rowTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int seatTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int stadiumInfoTextColor;
    /**
     * The wheel has a background plus separate in and out text colours for the level screen; all
     * three are read independently.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int wheelBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int wheelInTextColorLevelScreen;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int wheelOutTextColorLevelScreen;

    public int getLevelTitleTextColor() {
        return levelTitleTextColor;
    }

    public int getSectionTitleTextColor() {
        return sectionTitleTextColor;
    }

    public int getRowTitleTextColor() {
        return rowTitleTextColor;
    }

    public int getSeatTitleTextColor() {
        return seatTitleTextColor;
    }

    public int getStadiumInfoTextColor() {
        return stadiumInfoTextColor;
    }

    public int getWheelBackgroundColor() {
        return wheelBackgroundColor;
    }

    public int getWheelInTextColorLevelScreen() {
        return wheelInTextColorLevelScreen;
    }

    public int getWheelOutTextColorLevelScreen() {
        return wheelOutTextColorLevelScreen;
    }
}
