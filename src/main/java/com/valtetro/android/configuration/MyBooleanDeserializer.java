/*
 * Reads a JSON value as a Boolean for Jackson, accepting real booleans, null, integers and a small
 * set of strings, and rejecting every other token with a mapping error. deserialize hands straight
 * to parseBooleanPrimitive, which branches on the parser's current token.
 */
package com.valtetro.android.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class MyBooleanDeserializer extends JsonDeserializer<Boolean> {

    protected final Class valueClass = Boolean.class;

    /**
     * @return 默认返回 false
     */
    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return parseBooleanPrimitive(p, ctxt);
    }

    protected final boolean parseBooleanPrimitive(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JsonToken t = jp.getCurrentToken();

        if (t == JsonToken.VALUE_TRUE) {
            return true;
        }
        if (t == JsonToken.VALUE_FALSE) {
            return false;
        }
        if (t == JsonToken.VALUE_NULL) {
            return false;
        }
        if (t == JsonToken.VALUE_NUMBER_INT) { // allow coercion for ints as well
            // Any nonzero integer of any size, negative included, gives true; for example 0 gives
            // false, while -3 and 2 give true.
            return (jp.getBigIntegerValue().signum() == 0) ? false : true;
        }
        if (t == JsonToken.VALUE_STRING) {
            // Matching after trimming is case-sensitive, so " y " gives true but "TRUE" or "Yes"
            // reach the exception below.
            String text = jp.getText().trim();
            // an empty String means false
            if ("true".equals(text)) {
                return true;
            }
            if ("false".equals(text) || "".equals(text)) {
                return false;
            }
            if ("n".equals(text) || "".equals(text)) {
                return false;
            }
            if ("y".equals(text)) {
                return true;
            }
            if ("1".equals(text)) {
                return true;
            }
            if ("0".equals(text)) {
                return false;
            }
            throw ctxt.weirdStringException(text, valueClass,
                    "only \"true\" or \"false\" recognized");
        }

        // Floats, arrays, objects and any other token land here.
        throw ctxt.mappingException(valueClass);
    }

}
