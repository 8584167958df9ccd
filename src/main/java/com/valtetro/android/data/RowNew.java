/*
 * One row of the seat picker's tree: Jackson fills the row id, name and seat list. The Parcel form
 * writes the id, the name and then every SeatNew in the list, so parceling a row carries all its
 * seats.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A row of a section with its seats.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class RowNew implements Parcelable {

    @JsonProperty("row_id")
    private long rowId;
    @JsonProperty("row_name")
    private String rowName;
    @JsonProperty("seats")
    private ArrayList<SeatNew> seats;

    public RowNew() {
    }

    protected RowNew(Parcel in) {
        rowId = in.readLong();
        rowName = in.readString();
        // Rebuilds each seat through SeatNew.CREATOR; a list written as null comes back as null,
        // and an empty list as an empty one.
        seats = in.createTypedArrayList(SeatNew.CREATOR);
    }

    public long getRowId() {
        return rowId;
    }

    public String getRowName() {
        return rowName;
    }

    public ArrayList<SeatNew> getSeats() {
        return seats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(rowName);
        dest.writeTypedList(seats);
    }

    public static final Creator<RowNew> CREATOR = new Creator<RowNew>() {
        @Override
        public RowNew createFromParcel(Parcel in) {
            return new RowNew(in);
        }

        @Override
        public RowNew[] newArray(int size) {
            return new RowNew[size];
        }
    };
}
