package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Outcome of a user request: a message on success, an error otherwise, and a new photo URL after
 * a photo update.
 */
public class Success {

    @JsonProperty("success")
    private boolean success;
    @JsonProperty("message")
    private String message;
    @JsonProperty("error")
    private String error;
    @JsonProperty("profile_url")
    private String profile_url;

    public Success() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public String getProfile_url() {
        return profile_url;
    }
}
