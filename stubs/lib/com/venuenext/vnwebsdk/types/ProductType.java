// Stand-in for the web ordering SDK's product types (the SDK is not served by any registry reached here).
package com.venuenext.vnwebsdk.types;

public enum ProductType {
    FOOD("food"),
    MERCHANDISE("merchandise"),
    EXPERIENCE("experience");

    public final String value;

    ProductType(String value) {
        this.value = value;
    }
}
