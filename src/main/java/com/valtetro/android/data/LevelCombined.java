/*
 * Holds one level's id, name and list of SectionCombined sections, filled from JSON and passed
 * between components as a Parcelable. The id and name have accessors; the sections list is filled
 * only by Jackson or from a Parcel. Parcel reading and writing both keep the order id, name,
 * sections.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class LevelCombined implements Parcelable {

    @JsonProperty("level_id")
    private long level_id;

    @JsonProperty("level_name")
    private String level_name;

    @JsonProperty("sections")
    private ArrayList<SectionCombined> sections;

    public LevelCombined() {
    }

    /**
     * Leaves sections null until Jackson or a Parcel fills it.
     */
    public LevelCombined(long level_id, String level_name) {
        super();
        this.level_id = level_id;
        this.level_name = level_name;
    }

    public LevelCombined(Parcel in) {
        readFromParcel(in);
    }

    public long getLevelId() {
        return level_id;
    }

    public void setLevelId(long level_id) {
        this.level_id = level_id;
    }

    public String getLevelName() {
        return level_name;
    }

    public void setLevelName(String level_name) {
        this.level_name = level_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(level_id);
        dest.writeString(level_name);
        dest.writeTypedList(sections);
    }

    /**
     * A new list is made before readTypedList fills it through SectionCombined.CREATOR, so
     * sections is non-null after unparcelling.
     */
    private void readFromParcel(Parcel in) {
        level_id = in.readLong();
        level_name = in.readString();
        sections = new ArrayList<SectionCombined>();
        in.readTypedList(sections, SectionCombined.CREATOR);
    }

    public static final Parcelable.Creator<LevelCombined> CREATOR = new Parcelable.Creator<LevelCombined>() {
        public LevelCombined createFromParcel(Parcel in) {
            return new LevelCombined(in);
        }

        public LevelCombined[] newArray(int size) {
            return new LevelCombined[size];
        }
    };
}
