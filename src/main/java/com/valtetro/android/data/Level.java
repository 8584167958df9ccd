/*
 * Mutable id and name of one stadium level, bound from JSON and passed between components as a
 * Parcelable; the Parcel holds the id followed by the name.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A level (floor or tier) of a stadium.
 */
public class Level implements Parcelable {

    @JsonProperty("id")
    private long id;
    @JsonProperty("name")
    private String name;

    public Level() {
    }

    /**
     * Reads in the same order writeToParcel writes; swapping the two reads would misread the data.
     */
    protected Level(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    /**
     * Parcelable requires this so Android can recreate Level objects and arrays of them.
     */
    public static final Creator<Level> CREATOR = new Creator<Level>() {
        @Override
        public Level createFromParcel(Parcel in) {
            return new Level(in);
        }

        @Override
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };
}
