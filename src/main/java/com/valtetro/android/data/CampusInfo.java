/*
 * Holds one campus's coordinates, address, rating, vote count and weekly open/close times. Jackson
 * fills the private fields from the JSON keys in the annotations, and Parcelable lets an instance
 * be written to and rebuilt from an Android Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: two doubles, a string, a float, an int, then an
 * open-hours count followed by the typed array. Each nested OpenHours holds one open/close pair
 * and is written inside the outer parcel through its own CREATOR.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents campus information.
 */
public class CampusInfo implements Parcelable {

    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("longitude")
    private double longitude;
    @JsonProperty("address")
    private String address;
    @JsonProperty("ranking")
    private float ranking;
    @JsonProperty("votes")
    private int votes;
    /**
     * Stays null when the JSON has no open_hours key, but writeToParcel writes a null array as
     * count 0, so after a parcel round trip it comes back as an empty array, not null.
     */
    @JsonProperty("open_hours")
    private OpenHours[] openHours;

    /**
     * Gives Jackson an instance to fill; every field keeps its default (zeros, null address, null
     * openHours) until binding sets it.
     */
    public CampusInfo() {

    }

    public CampusInfo(double latitude, double longitude, String address, float ranking, int votes, OpenHours[] openHours) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.ranking = ranking;
        this.votes = votes;
        this.openHours = openHours;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; newArray only allocates,
     * leaving every slot null.
     */
    public static final Parcelable.Creator<CampusInfo> CREATOR = new Parcelable.Creator<CampusInfo>() {
        @Override
        public CampusInfo createFromParcel(Parcel source) {
            return new CampusInfo(source);
        }

        @Override
        public CampusInfo[] newArray(int size) {
            return new CampusInfo[size];
        }
    };

    protected CampusInfo(Parcel source) {
        latitude = source.readDouble();
        longitude = source.readDouble();
        address = source.readString();
        ranking = source.readFloat();
        votes = source.readInt();
        // The count written by writeToParcel comes first and sizes the array; with count 0 the
        // typed-array read is skipped, because nothing was written for it.
        openHours = new OpenHours[source.readInt()];
        if(openHours.length > 0) {
            // readTypedArray checks its own stored count against this array's length, so the
            // explicit count written just before it must match; with 3 written, three OpenHours
            // are built through OpenHours.CREATOR.
            source.readTypedArray(openHours, OpenHours.CREATOR);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public float getRanking() {
        return ranking;
    }

    public int getVotes() {
        return votes;
    }

    public OpenHours[] getOpenHours() {
        return openHours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeFloat(ranking);
        dest.writeInt(votes);
        // Null and empty arrays both write count 0 and no typed array, which is what the reader's
        // length check expects.
        if(openHours == null || openHours.length <= 0) {
            dest.writeInt(0);
        }
        else {
            dest.writeInt(openHours.length);
            dest.writeTypedArray(openHours, flags);
        }
    }

    /**
     * Represents the open hours.
     */
    public static class OpenHours implements Parcelable {

        public OpenHours() {

        }

        /**
         * Parameters run close-then-open, which is not the order the parcel uses, so positional
         * calls must follow this signature.
         */
        public OpenHours(int closeHour, int closeMinute, int closeWeekday, int openHour, int openMinute, int openWeekday) {
            this.closeHour = closeHour;
            this.closeMinute = closeMinute;
            this.closeWeekday = closeWeekday;
            this.openHour = openHour;
            this.openMinute = openMinute;
            this.openWeekday = openWeekday;
        }

        @JsonProperty("close_hour")
        private int closeHour;

        @JsonProperty("close_minute")
        private int closeMinute;

        @JsonProperty("close_weekday")
        private int closeWeekday;

        @JsonProperty("open_hour")
        private int openHour;

        @JsonProperty("open_minute")
        private int openMinute;

        @JsonProperty("open_weekday")
        private int openWeekday;

        public int getCloseHour() {
            return closeHour;
        }

        public void setCloseHour(final int closeHour) {
            this.closeHour = closeHour;
        }

        public int getCloseMinute() {
            return closeMinute;
        }

        public void setCloseMinute(final int closeMinute) {
            this.closeMinute = closeMinute;
        }

        public int getCloseWeekday() {
            return closeWeekday;
        }

        public void setCloseWeekday(final int closeWeekday) {
            this.closeWeekday = closeWeekday;
        }

        public int getOpenHour() {
            return openHour;
        }

        public void setOpenHour(final int openHour) {
            this.openHour = openHour;
        }

        public int getOpenMinute() {
            return openMinute;
        }

        public void setOpenMinute(final int openMinute) {
            this.openMinute = openMinute;
        }

        public int getOpenWeekday() {
            return openWeekday;
        }

        public void setOpenWeekday(final int openWeekday) {
            this.openWeekday = openWeekday;
        }

        public static final Parcelable.Creator<OpenHours> CREATOR = new Parcelable.Creator<OpenHours>() {
            @Override
            public OpenHours createFromParcel(Parcel source) {
                return new OpenHours(source);
            }

            @Override
            public OpenHours[] newArray(int size) {
                return new OpenHours[size];
            }
        };

        /**
         * Reads open weekday, hour and minute, then the close triple, mirroring writeToParcel
         * below; swapping either side would silently exchange open and close times.
         */
        protected OpenHours(Parcel source) {
            openWeekday = source.readInt();
            openHour = source.readInt();
            openMinute = source.readInt();
            closeWeekday = source.readInt();
            closeHour = source.readInt();
            closeMinute = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(openWeekday);
            dest.writeInt(openHour);
            dest.writeInt(openMinute);
            dest.writeInt(closeWeekday);
            dest.writeInt(closeHour);
            dest.writeInt(closeMinute);
        }
    }
}
