/*
 * Built by Jackson from the annotated fields or rebuilt from a Parcel, and ordered and hashed so
 * it can serve as a sorted or hashed key. The Parcel constructor must read id, name and image in
 * the order writeToParcel writes them.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A campus food category ("item_group" of an item). Types sort by name, then id, and are equal
 * when id and name are.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class FoodType implements Parcelable, Comparable<FoodType> {

    @JsonProperty("id")
    private long id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("category_image")
    private String categoryImage;

    public FoodType() {
    }

    protected FoodType(Parcel in) {
        id = in.readLong();
        name = in.readString();
        categoryImage = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getCategoryImage() {
        return categoryImage;
    }

    @Override
    public int compareTo(FoodType other) {
        // A null name sorts as the empty string, before any non-empty name.
        String left = name != null ? name : "";
        String right = other.name != null ? other.name : "";
        // Case is ignored and ties fall to the id: "pizza" with id 7 and "Pizza" with id 3 compare
        // as 0 by name, then 7 against 3 puts the id 3 type first.
        int byName = left.compareToIgnoreCase(right);
        return byName != 0 ? byName : Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FoodType)) return false;
        FoodType that = (FoodType) o;
        // Unlike compareTo, this requires the names to match exactly, including case; two null
        // names count as equal.
        return id == that.id && (name != null ? name.equals(that.name) : that.name == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does and mixes in the name hash,
        // so equal types, which share id and name, hash alike.
        return 31 * (int) (id ^ (id >>> 32)) + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FoodType[" + id + ", " + name + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(categoryImage);
    }

    public static final Creator<FoodType> CREATOR = new Creator<FoodType>() {
        @Override
        public FoodType createFromParcel(Parcel in) {
            return new FoodType(in);
        }

        @Override
        public FoodType[] newArray(int size) {
            return new FoodType[size];
        }
    };
}
