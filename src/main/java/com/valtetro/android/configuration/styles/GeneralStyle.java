/*
 * Holds the theme values that apply across screens: eight colours converted by ColorDeserializer,
 * a navigation bar logo image string, and two logo flags converted by MyBooleanDeserializer.
 * Jackson fills the private fields, and the app reads them only through the getters.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;
import com.valtetro.android.configuration.MyBooleanDeserializer;

/**
 * Colours and navigation logo shared by all screens, from the "general" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class GeneralStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int actionBarColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int actionBarTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int backgroundColor;
    /**
     * SupportActivity passes this value straight to Button.setTextColor, so it is used as an
     * Android ARGB colour int.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int basicButtonTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int disabledBasicButtonTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int cartButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int defaultButtonEnabledColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int defaultButtonDisabledColor;
    /**
     * Unlike the int colours, this is left null when the key is absent, so callers must check it
     * before use.
     */
    private String navigationBarLogoImage;
    /**
     * Primitive booleans default to false, so a missing flag reads the same as an explicit false.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldUseAppetizeNavigationBarLogo;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldNavigationBarLogoImageBeDark;

    public int getActionBarColor() {
        return actionBarColor;
    }

    public int getActionBarTextColor() {
        return actionBarTextColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBasicButtonTextColor() {
        return basicButtonTextColor;
    }

    public int getDisabledBasicButtonTextColor() {
        return disabledBasicButtonTextColor;
    }

    public int getCartButtonColor() {
        return cartButtonColor;
    }

    public int getDefaultButtonEnabledColor() {
        return defaultButtonEnabledColor;
    }

    public int getDefaultButtonDisabledColor() {
        return defaultButtonDisabledColor;
    }

    public String getNavigationBarLogoImage() {
        return navigationBarLogoImage;
    }

    /**
     * Uses the get prefix for a boolean; Jackson maps get-prefixed methods to the same property
     * name as the field.
     */
    public boolean getShouldUseAppetizeNavigationBarLogo() {
        return shouldUseAppetizeNavigationBarLogo;
    }

    public boolean getShouldNavigationBarLogoImageBeDark() {
        return shouldNavigationBarLogoImageBeDark;
    }
}
