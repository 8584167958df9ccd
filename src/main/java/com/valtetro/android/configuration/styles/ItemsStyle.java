/*
 * Holds fifteen colours for item rows, the item menu's add and remove controls, category tabs,
 * menu type icons and a revolving image timer. Each is converted by ColorDeserializer when Jackson
 * parses the styles JSON. The fields are private with no setters, so after parsing the object is
 * only read through its getters, each of which returns its field unchanged.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the item lists and menu, from the "items" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class ItemsStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int rowItemTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMultipleTextColor;
    /**
     * Border and fill are separate keys; a config that sets only the fill leaves the border unset,
     * and nothing here copies one into the other.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMenuAddRemoveButtonBorderColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMenuAddRemoveButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMenuItemCountTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int separatorBetweenItemsColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemListBackgroundColor;
    /**
     * Category tabs take four colours: text and background, each for the active and the inactive
     * state. All four are independent, so a partial config can leave one state with a 0 colour.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int activeItemCategoryTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int inactiveItemCategoryTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int activeItemCategoryBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int inactiveItemCategoryBackgroundColor;
    /**
     * The selected and unselected icon colours are two keys with no link between them; nothing
     * here derives one from the other.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int menuTypeIconSelectedColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int menuTypeIconUnselectedColor;
    /**
     * The timer has one colour for the time and one for the elapsed time; neither falls back to
     * the other when absent.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int revolvingImageTimeColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int revolvingImageTimeElapsedColor;

    public int getRowItemTextColor() {
        return rowItemTextColor;
    }

    public int getItemMultipleTextColor() {
        return itemMultipleTextColor;
    }

    public int getItemMenuAddRemoveButtonBorderColor() {
        return itemMenuAddRemoveButtonBorderColor;
    }

    public int getItemMenuAddRemoveButtonColor() {
        return itemMenuAddRemoveButtonColor;
    }

    public int getItemMenuItemCountTextColor() {
        return itemMenuItemCountTextColor;
    }

    public int getSeparatorBetweenItemsColor() {
        return separatorBetweenItemsColor;
    }

    public int getItemListBackgroundColor() {
        return itemListBackgroundColor;
    }

    public int getActiveItemCategoryTextColor() {
        return activeItemCategoryTextColor;
    }

    public int getInactiveItemCategoryTextColor() {
        return inactiveItemCategoryTextColor;
    }

    public int getActiveItemCategoryBackgroundColor() {
        return activeItemCategoryBackgroundColor;
    }

    public int getInactiveItemCategoryBackgroundColor() {
        return inactiveItemCategoryBackgroundColor;
    }

    public int getMenuTypeIconSelectedColor() {
        return menuTypeIconSelectedColor;
    }

    public int getMenuTypeIconUnselectedColor() {
        return menuTypeIconUnselectedColor;
    }

    public int getRevolvingImageTimeColor() {
        return revolvingImageTimeColor;
    }

    public int getRevolvingImageTimeElapsedColor() {
        return revolvingImageTimeElapsedColor;
    }
}
