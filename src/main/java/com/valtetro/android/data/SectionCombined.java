/*
 * Holds a section's id and name as Jackson binds them from the section_id and section_name keys,
 * and carries the same two values through a Parcel. The class has no getters, so these values are
 * reachable only through its JSON and Parcel forms.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A section entry of a LevelCombined.
 */
public class SectionCombined implements Parcelable {

    @JsonProperty("section_id")
    private long section_id;
    @JsonProperty("section_name")
    private String section_name;

    public SectionCombined() {
    }

    /**
     * Reads the id and then the name, matching writeToParcel.
     */
    protected SectionCombined(Parcel in) {
        section_id = in.readLong();
        section_name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(section_id);
        dest.writeString(section_name);
    }

    public static final Creator<SectionCombined> CREATOR = new Creator<SectionCombined>() {
        @Override
        public SectionCombined createFromParcel(Parcel in) {
            return new SectionCombined(in);
        }

        @Override
        public SectionCombined[] newArray(int size) {
            return new SectionCombined[size];
        }
    };
}
