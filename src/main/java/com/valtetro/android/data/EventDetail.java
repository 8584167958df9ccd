/*
 * Jackson fills the annotated fields from an event response. With getter detection off, the
 * getters add no JSON properties, and any key missing from the response leaves its field null.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * One event with the venue it takes place in. datetime reads "yyyy-MM-dd hh:mm:ss".
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class EventDetail {

    @JsonProperty("name")
    private String name;
    @JsonProperty("datetime")
    private String datetime;
    @JsonProperty("venue")
    private Venue venue;
    /**
     * Holds a list of Image objects, each with one URL, even though the key name is singular.
     */
    @JsonProperty("image_url")
    private ArrayList<Image> imageUrl;

    public EventDetail() {
    }

    public String getName() {
        return name;
    }

    public String getDatetime() {
        return datetime;
    }

    public Venue getVenue() {
        return venue;
    }

    public ArrayList<Image> getImageUrl() {
        return imageUrl;
    }
}
