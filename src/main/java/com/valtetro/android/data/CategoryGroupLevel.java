/*
 * Pairs a numeric id with a display name and carries both across an Android Parcel, writing the id
 * before the name and reading them back in that same order. Equality and hashing use both fields,
 * so two levels with the same id but different names are not equal.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents category group level.
 */
public class CategoryGroupLevel implements Parcelable {
    private String display_name;
    private long id;

    public CategoryGroupLevel(long id, String display_name) {
        this.id = id;
        this.display_name = display_name;
    }

    public CategoryGroupLevel() {
    }

    protected CategoryGroupLevel(Parcel in) {
        id = in.readLong();
        display_name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(display_name);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryGroupLevel that = (CategoryGroupLevel) o;

        if (id != that.id) return false;
        // Names match when both are null or when equals holds; together with the id check this
        // gives value equality.
        return !(display_name != null ? !display_name.equals(that.display_name) : that.display_name != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves; for id
        // 0x0000000100000005 that is 1 ^ 5 = 4, then the name's hash is mixed in with factor 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (display_name != null ? display_name.hashCode() : 0);
        return result;
    }

    public static final Creator<CategoryGroupLevel> CREATOR = new Creator<CategoryGroupLevel>() {
        @Override
        public CategoryGroupLevel createFromParcel(Parcel in) {
            return new CategoryGroupLevel(in);
        }

        @Override
        public CategoryGroupLevel[] newArray(int size) {
            return new CategoryGroupLevel[size];
        }
    };
}
