/*
 * Middle node of the seat tree: a section's id and name plus its rows, each row in turn holding
 * seats. Parceling a section writes its rows, and through them their seats, one after another, so
 * the whole subtree travels together.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A section of a level with its rows.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class SectionNew implements Parcelable {

    @JsonProperty("section_id")
    private long sectionId;
    @JsonProperty("section_name")
    private String sectionName;
    @JsonProperty("rows")
    private ArrayList<RowNew> rows;

    public SectionNew() {
    }

    protected SectionNew(Parcel in) {
        sectionId = in.readLong();
        sectionName = in.readString();
        // This read must come after the id and name, as in writeToParcel; a null row list is
        // written and read back as null.
        rows = in.createTypedArrayList(RowNew.CREATOR);
    }

    public long getSectionId() {
        return sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    /**
     * Returns the list itself, so changes made through it alter this section.
     */
    public ArrayList<RowNew> getRows() {
        return rows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sectionId);
        dest.writeString(sectionName);
        dest.writeTypedList(rows);
    }

    public static final Creator<SectionNew> CREATOR = new Creator<SectionNew>() {
        @Override
        public SectionNew createFromParcel(Parcel in) {
            return new SectionNew(in);
        }

        @Override
        public SectionNew[] newArray(int size) {
            return new SectionNew[size];
        }
    };
}
