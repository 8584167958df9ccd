package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Id the server hands out before each checkout; the checkout sends it back.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class CheckoutRequestId {

    @JsonProperty("request_id")
    private long requestId;

    public CheckoutRequestId() {
    }

    public long getRequestId() {
        return requestId;
    }
}
