/*
 * Holds a welcome text and a list of venues bound from the JSON keys welcome_text and venues, with
 * the no-arg constructor giving Jackson an instance to fill. Equality and hashing cover both
 * fields and tolerate nulls, and list equality compares venues element by element through
 * Venue.equals. It is not Parcelable, unlike the other data classes beside it.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Represents the combined auth stadium data.
 */
public class CombineAuthStadium {

    @JsonProperty("welcome_text")
    private String welcome_text;

    @JsonProperty("venues")
    private ArrayList<Venue> venues;

    public CombineAuthStadium() {

    }

    public CombineAuthStadium(String welcome_text, ArrayList<Venue> venues) {
        this.welcome_text = welcome_text;
        this.venues = venues;
    }

    public String getWelcomeText() {
        return welcome_text;
    }

    public void setWelcomeText(String welcome_text) {
        this.welcome_text = welcome_text;
    }

    public ArrayList<Venue> getVenues() {
        return venues;
    }

    public void setVenues(ArrayList<Venue> venues) {
        this.venues = venues;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts at 1 and mixes venues, then text; with both null the result is 31 * 31 = 961, and
        // equal objects always hash the same.
        result = prime * result + ((venues == null) ? 0 : venues.hashCode());
        result = prime * result + ((welcome_text == null) ? 0 : welcome_text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CombineAuthStadium other = (CombineAuthStadium) obj;
        // Two null lists count as equal; otherwise the lists must hold equal venues in the same
        // order.
        if (venues == null) {
            if (other.venues != null)
                return false;
        }
        else if (!venues.equals(other.venues))
            return false;
        if (welcome_text == null) {
            if (other.welcome_text != null)
                return false;
        }
        else if (!welcome_text.equals(other.welcome_text))
            return false;
        return true;
    }
}
