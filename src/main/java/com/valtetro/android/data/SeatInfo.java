/*
 * Built three ways: by Jackson from the annotated fields, by the long constructor from picked
 * Level, SectionNew, RowNew and SeatNew objects, and from a Parcel. The Parcel and JSON forms
 * carry all thirteen ids, names, categories and the venue id. equals and hashCode use only the
 * ids, names and venue, so two infos that differ only in category text count as the same seat.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The seat an order is delivered to: ids and names of its level, section, row and seat, and the
 * venue. Bound from the server, stored as JSON and passed as a Parcelable; the picked Level,
 * SectionNew, RowNew and SeatNew objects are kept in memory only. Two infos are equal when their
 * ids, names and venue are.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SeatInfo implements Parcelable {

    @JsonProperty("seat_id")
    private long seatId;
    @JsonProperty("level_name")
    private String levelName;
    @JsonProperty("section_name")
    private String sectionName;
    @JsonProperty("row_name")
    private String rowName;
    @JsonProperty("seat_name")
    private String seatName;
    @JsonProperty("level_category")
    private String levelCategory;
    @JsonProperty("section_category")
    private String sectionCategory;
    @JsonProperty("row_category")
    private String rowCategory;
    @JsonProperty("seat_category")
    private String seatCategory;
    @JsonProperty("level_id")
    private long levelId;
    @JsonProperty("section_id")
    private long sectionId;
    @JsonProperty("row_id")
    private long rowId;
    @JsonProperty("venue_id")
    private long venueId;

    private Level mLevel;
    private SectionNew mSection;
    private RowNew mRow;
    private SeatNew mSeat;

    public SeatInfo() {
    }

    /**
     * Takes no venue id: the result has venueId 0 until setVenueId is called, and that 0 takes
     * part in equals and hashCode.
     */
    public SeatInfo(long seatId, String levelName, String sectionName, String rowName, String seatName,
                    String levelCategory, String sectionCategory, String rowCategory, String seatCategory,
                    Level level, SectionNew section, RowNew row, SeatNew seat,
                    long levelId, long sectionId, long rowId) {
        this.seatId = seatId;
        this.levelName = levelName;
        this.sectionName = sectionName;
        this.rowName = rowName;
        this.seatName = seatName;
        this.levelCategory = levelCategory;
        this.sectionCategory = sectionCategory;
        this.rowCategory = rowCategory;
        this.seatCategory = seatCategory;
        this.mLevel = level;
        this.mSection = section;
        this.mRow = row;
        this.mSeat = seat;
        this.levelId = levelId;
        this.sectionId = sectionId;
        this.rowId = rowId;
    }

    /**
     * Reads the seat id, the eight name and category strings, then the level, section, row and
     * venue ids, the exact order writeToParcel uses; any change to one side must be mirrored on
     * the other.
     */
    protected SeatInfo(Parcel in) {
        seatId = in.readLong();
        levelName = in.readString();
        sectionName = in.readString();
        rowName = in.readString();
        seatName = in.readString();
        levelCategory = in.readString();
        sectionCategory = in.readString();
        rowCategory = in.readString();
        seatCategory = in.readString();
        levelId = in.readLong();
        sectionId = in.readLong();
        rowId = in.readLong();
        venueId = in.readLong();
    }

    public long getSeatId() {
        return seatId;
    }

    /**
     * A seat id of 0 or less means no seat has been picked.
     */
    public boolean isSeatSelected() {
        // Is-getters are hidden from Jackson, so this adds no seatSelected property to the JSON.
        return seatId > 0;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getRowName() {
        return rowName;
    }

    public String getSeatName() {
        return seatName;
    }

    /**
     * Getter names with underscores add no JSON properties, because getter detection is off.
     */
    public long getLevel_id() {
        return levelId;
    }

    public long getSection_id() {
        return sectionId;
    }

    public long getRow_id() {
        return rowId;
    }

    public long getVenueId() {
        return venueId;
    }

    public void setVenueId(long venueId) {
        this.venueId = venueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SeatInfo)) return false;
        SeatInfo that = (SeatInfo) o;
        // Compares the longs first, then the names through the null-safe helper. For example, two
        // infos for seat 12 in row 4 are equal even if one has section category "Club" and the
        // other has none.
        return seatId == that.seatId && levelId == that.levelId && sectionId == that.sectionId
                && rowId == that.rowId && venueId == that.venueId
                && same(levelName, that.levelName) && same(sectionName, that.sectionName)
                && same(rowName, that.rowName) && same(seatName, that.seatName);
    }

    private static boolean same(String a, String b) {
        // Two nulls count as equal; a null and a non-null do not.
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        // Starts from the seat id folded to 32 bits by XOR of its halves and multiplies by 31
        // before each further field. It covers exactly the fields equals compares, so equal infos
        // always hash alike.
        int result = (int) (seatId ^ (seatId >>> 32));
        result = 31 * result + (int) (levelId ^ (levelId >>> 32));
        result = 31 * result + (int) (sectionId ^ (sectionId >>> 32));
        result = 31 * result + (int) (rowId ^ (rowId >>> 32));
        result = 31 * result + (int) (venueId ^ (venueId >>> 32));
        result = 31 * result + (levelName != null ? levelName.hashCode() : 0);
        result = 31 * result + (sectionName != null ? sectionName.hashCode() : 0);
        result = 31 * result + (rowName != null ? rowName.hashCode() : 0);
        result = 31 * result + (seatName != null ? seatName.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seatId);
        dest.writeString(levelName);
        dest.writeString(sectionName);
        dest.writeString(rowName);
        dest.writeString(seatName);
        dest.writeString(levelCategory);
        dest.writeString(sectionCategory);
        dest.writeString(rowCategory);
        dest.writeString(seatCategory);
        dest.writeLong(levelId);
        dest.writeLong(sectionId);
        dest.writeLong(rowId);
        dest.writeLong(venueId);
    }

    public static final Creator<SeatInfo> CREATOR = new Creator<SeatInfo>() {
        @Override
        public SeatInfo createFromParcel(Parcel in) {
            return new SeatInfo(in);
        }

        @Override
        public SeatInfo[] newArray(int size) {
            return new SeatInfo[size];
        }
    };
}
