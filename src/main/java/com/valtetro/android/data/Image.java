/*
 * Wraps a single URL string, bound by Jackson from the "image" key and written to and read from a
 * Parcel as that one string.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One picture URL of an item, add-on or event.
 */
public class Image implements Parcelable {

    @JsonProperty("image")
    private String image;

    public Image() {
    }

    protected Image(Parcel in) {
        image = in.readString();
    }

    public String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
    }

    /**
     * Lets Android rebuild an Image from a Parcel; newArray only sizes an empty array for the
     * framework.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
