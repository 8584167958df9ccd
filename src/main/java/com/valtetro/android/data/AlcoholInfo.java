/*
 * Carries a counter's two alcohol limits, each an int flag plus an int count, between JSON and
 * Android Parcels. Jackson creates the object through the no-arg constructor and fills the fields
 * from their snake_case keys; getter auto-detection is off, so the int-returning is-prefixed
 * methods add no properties. The Parcel constructor, writeToParcel and CREATOR let the object
 * travel inside Intents and Bundles.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A counter's alcohol limits ("alcohol" of a counter). A limit applies only while its enabled
 * flag is 1.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class AlcoholInfo implements Parcelable {

    /**
     * A key missing from the JSON leaves its int at 0, so an absent enabled flag reads as off.
     */
    @JsonProperty("alcohol_limit_per_event_enabled")
    private int alcoholLimitPerEventEnabled;
    @JsonProperty("alcohol_limit_per_event")
    private int alcoholLimitPerEvent;
    @JsonProperty("alcohol_limit_per_order_enabled")
    private int alcoholLimitPerOrderEnabled;
    @JsonProperty("alcohol_limit_per_order")
    private int alcoholLimitPerOrder;

    public AlcoholInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Swapping lines on one side alone moves
     * values into the wrong fields with no error; for example, an order limit of 3 would come back
     * as the order flag.
     */
    protected AlcoholInfo(Parcel in) {
        alcoholLimitPerEventEnabled = in.readInt();
        alcoholLimitPerEvent = in.readInt();
        alcoholLimitPerOrderEnabled = in.readInt();
        alcoholLimitPerOrder = in.readInt();
    }

    public int isAlcoholLimitPerEventEnabled() {
        return alcoholLimitPerEventEnabled;
    }

    public int getAlcoholLimitPerEvent() {
        return alcoholLimitPerEvent;
    }

    public int isAlcoholLimitPerOrderEnabled() {
        return alcoholLimitPerOrderEnabled;
    }

    public int getAlcoholLimitPerOrder() {
        return alcoholLimitPerOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alcoholLimitPerEventEnabled);
        dest.writeInt(alcoholLimitPerEvent);
        dest.writeInt(alcoholLimitPerOrderEnabled);
        dest.writeInt(alcoholLimitPerOrder);
    }

    public static final Creator<AlcoholInfo> CREATOR = new Creator<AlcoholInfo>() {
        @Override
        public AlcoholInfo createFromParcel(Parcel in) {
            return new AlcoholInfo(in);
        }

        @Override
        public AlcoholInfo[] newArray(int size) {
            return new AlcoholInfo[size];
        }
    };
}
