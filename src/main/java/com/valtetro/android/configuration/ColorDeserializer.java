package com.valtetro.android.configuration;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Jackson deserializer that turns a colour string from the configuration JSON into an opaque
 * colour int.
 */
public class ColorDeserializer extends JsonDeserializer<Integer> {
    private final boolean isAlpha;

    public ColorDeserializer() {
        isAlpha = false;
    }

    @Override
    public Integer deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Strips every '#', so values with and without the prefix are handled alike.
        String text = p.getText().replace("#", "");

        if (text.length() > 0) {
            String alpha = "FF";
            // Shorter strings get an FF prefix plus zeros up to six digits: "ABC" gets three zeros
            // and becomes #FF000ABC, "123456" becomes #FF123456.
            if (text.length() < 8) {
                for (int i = 0; i < 6 - text.length(); i++) {
                    alpha = alpha + "0";
                }
                text = alpha + text;
            }
            text = "#" + text;
        } else {
            // Empty input yields white.
            text = "#" + "FFFFFFFF";
        }

        final int color = Color.parseColor(text);
        // Rebuilding from the red, green and blue parts drops any alpha from an eight-digit value,
        // so the result always has alpha 0xFF.
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }
}
