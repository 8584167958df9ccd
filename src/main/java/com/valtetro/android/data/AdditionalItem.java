/*
 * Holds one additional item as read from JSON by Jackson through the annotated field names, and
 * carries it between Android components as a Parcelable. writeToParcel and readFromParcel must
 * stay in step: each field is written and read in the same order, and the two booleans travel as
 * the ints 1 and 0. equals and hashCode cover the same set of fields, which leaves out selected,
 * so toggling selection changes neither equality nor hash.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdditionalItem implements Parcelable {
    public static final String SELECTED_ADDITIONAL_ITEM = "selected_additional_items";
    public static final String UNSELECTED_ADDITIONAL_ITEM = "unselected_additional_items";

    @JsonProperty("id")
    private long id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;
    @JsonProperty("need_icon")
    private int need_icon;
    @JsonProperty("cost")
    private Double cost;
    @JsonProperty("status")
    private int status;
    @JsonProperty("images")
    private ArrayList<Image> images;
    @JsonProperty("selected")
    private boolean selected;
    @JsonProperty("fnd_key_id")
    private long fnd_key_id;
    @JsonProperty("fnd_id")
    private long fnd_id;
    @JsonProperty("enabled")
    private boolean enabled;

    public AdditionalItem() {
    }

    public AdditionalItem(long id, String name, String image, int need_icon, Double cost, int status, ArrayList<Image> images, boolean selected, long fnd_key_id, long fnd_id, boolean enabled) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.need_icon = need_icon;
        this.cost = cost;
        this.status = status;
        this.images = images;
        this.selected = selected;
        this.fnd_key_id = fnd_key_id;
        this.fnd_id = fnd_id;
        this.enabled = enabled;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getNeed_icon() {
        return need_icon;
    }

    public void setNeed_icon(int need_icon) {
        this.need_icon = need_icon;
    }

    public Double getCost() {
        // A null cost becomes 0.0, so callers never unbox null; the int 0 is widened to a double
        // because the other branch is a Double.
        return cost == null ? 0 : cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public BigDecimal getCostBigDecimal(){
        // Takes the cost's decimal text, so a cost of 0.1 gives 0.1.
        return BigDecimal.valueOf(getCost());
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getFnd_key_id() {
        return fnd_key_id;
    }

    public void setFnd_key_id(long fnd_key_id) {
        this.fnd_key_id = fnd_key_id;
    }

    public long getFnd_id() {
        return fnd_id;
    }

    public void setFnd_id(long fnd_id) {
        this.fnd_id = fnd_id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are in the parcel, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeInt(need_icon);
        // Written through getCost, so a null cost is sent as 0.0 and comes back from the parcel as
        // 0.0 rather than null; equals then tells the two copies apart, since it compares the raw
        // field.
        dest.writeDouble(getCost());
        dest.writeInt(status);
        dest.writeList(images);
        dest.writeInt(selected?1:0);
        // fnd_id goes before fnd_key_id here, unlike the constructor's argument order;
        // readFromParcel reads them in this same order.
        dest.writeLong(fnd_id);
        dest.writeLong(fnd_key_id);
        dest.writeInt(enabled?1:0);
    }

    private void readFromParcel(Parcel parcel) {
        this.id = parcel.readLong();
        this.name = parcel.readString();
        this.image = parcel.readString();
        this.need_icon = parcel.readInt();
        this.cost = parcel.readDouble();
        this.status = parcel.readInt();
        // The list is rebuilt as a fresh ArrayList, with Image's class loader used to recreate its
        // elements.
        images = new ArrayList<>();
        parcel.readList(images, Image.class.getClassLoader());
        // Only the value 1 reads back as true, matching the 1/0 written by writeToParcel.
        this.selected= parcel.readInt()==1;
        this.fnd_id = parcel.readLong();
        this.fnd_key_id = parcel.readLong();
        this.enabled = parcel.readInt()==1;

    }

    public AdditionalItem(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Lets the Android framework rebuild items from a parcel and size arrays of them.
     */
    public static final Parcelable.Creator<AdditionalItem> CREATOR = new Parcelable.Creator<AdditionalItem>() {
        public AdditionalItem createFromParcel(Parcel in) {
            return new AdditionalItem(in);
        }

        public AdditionalItem[] newArray(int size) {
            return new AdditionalItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals an
        // AdditionalItem.
        if (o == null || getClass() != o.getClass()) return false;

        AdditionalItem that = (AdditionalItem) o;

        if (id != that.id) return false;
        if (need_icon != that.need_icon) return false;
        if (status != that.status) return false;
        if (fnd_key_id != that.fnd_key_id) return false;
        if (fnd_id != that.fnd_id) return false;
        if (enabled != that.enabled) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        // Compares the raw cost field, so a null cost and a cost of 0.0 are unequal even though
        // getCost returns the same value for both.
        if (cost != null ? !cost.equals(that.cost) : that.cost != null) return false;
        return images != null ? images.equals(that.images) : that.images == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same step used
        // below for fnd_key_id and fnd_id; each further field is mixed in with a factor of 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + need_icon;
        result = 31 * result + (cost != null ? cost.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (int) (fnd_key_id ^ (fnd_key_id >>> 32));
        result = 31 * result + (int) (fnd_id ^ (fnd_id >>> 32));
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
