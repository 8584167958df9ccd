/*
 * Holds one event entry decoded from JSON and carries it between Android components as a
 * Parcelable. radFromParcel reads fields in the same order writeToParcel writes them. distance and
 * image_url need extra handling: the first is a boxed Double that may be null, and the second is
 * written as a generic list.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Event  implements Parcelable  {

    public final static String EVENT = "event";
    public final static String DISTANCE = "distance";
    public final static String EVENT_SELECTED = "event_selected";

    @JsonProperty("event_id")
    private int event_id;
    @JsonProperty("event_name")
    private String event_name;
    @JsonProperty("venue_name")
    private String venue_name;
    /**
     * Boxed so that a JSON value that is missing or null can stay null.
     */
    @JsonProperty("distance")
    private Double distance;
    @JsonProperty("date")
    private String date;
    @JsonProperty("time")
    private String time;
    @JsonProperty("image_url")
    private ArrayList<Image> image_url;

    public Event() {
    }

    /**
     * Takes a primitive double, so an event built through this constructor never has a null
     * distance.
     */
    public Event(int event_id, String event_name, String venue_name,
                 double distance, String date, String time, ArrayList<Image> image_url) {
        super();
        this.event_id = event_id;
        this.event_name = event_name;
        this.venue_name = venue_name;
        this.distance = distance;
        this.date = date;
        this.time = time;
        this.image_url = image_url;
    }

    public int getEventId() {
        return event_id;
    }

    public void setEventId(int event_id) {
        this.event_id = event_id;
    }

    public String getEventName() {
        return event_name;
    }

    public void setEventName(String event_name) {
        this.event_name = event_name;
    }

    public String getVenueName() {
        return venue_name;
    }

    public void setVenueName(String venue_name) {
        this.venue_name = venue_name;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public ArrayList<Image> getImageUrl() {
        return image_url;
    }

    public void setImageUrl(ArrayList<Image> image_url) {
        this.image_url = image_url;
    }

	/* Parcelable */

    public Event(Parcel in) {
        radFromParcel(in);
    }

    /**
     * Field order must match writeToParcel exactly, because a Parcel keeps no field names.
     */
    private void radFromParcel(Parcel in) {
        event_id = in.readInt();
        event_name = in.readString();
        venue_name = in.readString();
        // After a round trip a null distance comes back as -1.0, not null, because writeToParcel
        // writes -1 in its place.
        distance = in.readDouble();
        date = in.readString();
        time = in.readString();
        // A new list is made first because readList adds items into the list it is given. As a
        // result image_url is never null after reading.
        image_url = new ArrayList<Image>();
        in.readList(image_url, Image.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(event_id);
        dest.writeString(event_name);
        dest.writeString(venue_name);
        // writeDouble cannot take null, so a null distance is written as -1.
        dest.writeDouble(distance!=null ? distance : -1);
        dest.writeString(date);
        dest.writeString(time);
        // Each Image goes through Parcel's generic value writing. readList reads the items back
        // using Image's class loader.
        dest.writeList(image_url);
    }

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
