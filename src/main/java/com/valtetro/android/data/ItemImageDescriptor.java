/*
 * Wraps a single image string that Jackson maps from the "image" key. It offers that string as
 * ContentValues, writes it to a Parcel as one string, and uses it for equality and hashing. Two
 * descriptors are equal exactly when their image strings are equal or both null.
 */
package com.valtetro.android.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ItemImageDescriptor implements Parcelable {

    @JsonProperty("image")
    private String image;

    public static final String ADDITIONAL_ITEM = "additional_items";

    public ItemImageDescriptor() {

    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {this.image = image;}

    /**
     * Builds a fresh ContentValues on each call with one entry under the key "image"; a null image
     * is stored as null.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("image", image);
        return values;
    }

    /**
     * Yields 37 plus the image's hash, or 37 for a null image, so it agrees with equals.
     */
    public int hashCode() {
        final int prime = 37;
        int result = 1;
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        return result;

    }

    // A missing image equals only another missing image.
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ItemImageDescriptor other = (ItemImageDescriptor) obj;
        if (image == null)
            return other.image == null;
        return image.equals(other.image);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Image descriptor [");
        builder.append("image:").append(image).append("]");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the image string is written, matching what readFromParcel reads.
        dest.writeString(image);
    }

    public ItemImageDescriptor(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        image = in.readString();
    }

    public static final Parcelable.Creator<ItemImageDescriptor> CREATOR = new Parcelable.Creator<ItemImageDescriptor>() {
        public ItemImageDescriptor createFromParcel(Parcel in) {
            return new ItemImageDescriptor(in);
        }

        public ItemImageDescriptor[] newArray(int size) {
            return new ItemImageDescriptor[size];
        }
    };

}
