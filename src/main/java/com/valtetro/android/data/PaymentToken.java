package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Client token that sets up the card gateway for one user and venue.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class PaymentToken {

    @JsonProperty("success")
    private boolean success;
    @JsonProperty("client_token")
    private String clientToken;

    public PaymentToken() {
    }

    public boolean getSuccess() {
        return success;
    }

    public String getClientToken() {
        return clientToken;
    }
}
