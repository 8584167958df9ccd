/*
 * Leaf of the level, section, row and seat tree: one seat's id and display name, bound from JSON
 * and carried inside a RowNew's typed list when that row is parceled.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A seat of a row.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class SeatNew implements Parcelable {

    @JsonProperty("seat_id")
    private long seatId;
    @JsonProperty("seat_name")
    private String seatName;

    public SeatNew() {
    }

    /**
     * The field order here must match writeToParcel, since RowNew reads each seat back with this
     * class's CREATOR.
     */
    protected SeatNew(Parcel in) {
        seatId = in.readLong();
        seatName = in.readString();
    }

    public long getSeatId() {
        return seatId;
    }

    public String getSeatName() {
        return seatName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seatId);
        dest.writeString(seatName);
    }

    /**
     * RowNew.createTypedArrayList uses this to rebuild seats.
     */
    public static final Creator<SeatNew> CREATOR = new Creator<SeatNew>() {
        @Override
        public SeatNew createFromParcel(Parcel in) {
            return new SeatNew(in);
        }

        @Override
        public SeatNew[] newArray(int size) {
            return new SeatNew[size];
        }
    };
}
