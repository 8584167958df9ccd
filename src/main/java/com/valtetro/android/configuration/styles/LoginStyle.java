package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the login and signup fields, from the "login" object under "styles".
 * Keys are the field names; a missing colour stays 0.
 */
public class LoginStyle {
    @JsonDeserialize(using = ColorDeserializer.class)
    private int loginFieldsBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int loginFieldsTextColor;

    public int getLoginFieldsBackgroundColor() {
        return loginFieldsBackgroundColor;
    }

    public int getLoginFieldsTextColor() {
        return loginFieldsTextColor;
    }
}
