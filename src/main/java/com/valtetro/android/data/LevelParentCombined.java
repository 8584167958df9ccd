/*
 * Holds a list of LevelCombined entries and four display titles, which Jackson fills from JSON
 * through the JsonProperty keys. As a Parcelable, it writes the titles and then the list to a
 * Parcel in a fixed order. The Parcel constructor, called by CREATOR, reads them back in that same
 * order. getLevels builds a plain Level list from the combined entries and copies only each
 * entry's id and name.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class LevelParentCombined implements Parcelable {
    @JsonProperty("level_title")
    private String level_title;
    @JsonProperty("section_title")
    private String section_title;
    @JsonProperty("row_title")
    private String row_title;
    @JsonProperty("seat_title")
    private String seat_title;
    @JsonProperty("levels")
    private ArrayList<LevelCombined> levels;

    public LevelParentCombined() {
    }

    public String getLevelTitle() {
        return level_title;
    }

    public void setLevelTitle(String level_title) {
        this.level_title = level_title;
    }

    public String getSectionTitle() {
        return section_title;
    }

    public void setSectionTitle(String section_title) {
        this.section_title = section_title;
    }

    public String getRowTitle() {
        return row_title;
    }

    public void setRowTitle(String row_title) {
        this.row_title = row_title;
    }

    public String getSeatTitle() {
        return seat_title;
    }

    public void setSeatTitle(String seat_title) {
        this.seat_title = seat_title;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in this object. It is null
     * when neither JSON nor a parcel supplied levels.
     */
    public ArrayList<LevelCombined> getLevelsCombined() {
        return levels;
    }

    public void setLevelsCombined(ArrayList<LevelCombined> levels) {
        this.levels = levels;
    }

    /**
     * Builds a new list on each call, with one Level per LevelCombined in the same order. For
     * example, two combined entries give two Level objects carrying their ids and names. A null
     * levels field gives an empty list, not null.
     */
    public ArrayList<Level> getLevels() {
        ArrayList<Level> levelArrayList = new ArrayList<>();
        if(levels != null){
            Level level;
            for (LevelCombined levelCombined : levels){
                level = new Level();
                level.setId(levelCombined.getLevelId());
                level.setName(levelCombined.getLevelName());
                levelArrayList.add(level);
            }
        }

        return levelArrayList;
    }

    public LevelParentCombined(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel depends on this write order: four strings, then the list. A new field
        // must go at the same position in both methods.
        dest.writeString(level_title);
        dest.writeString(section_title);
        dest.writeString(row_title);
        dest.writeString(seat_title);
        dest.writeList(levels);
    }

    // Reads back the titles and levels in the order writeToParcel writes them
    private void readFromParcel(Parcel in){
        setLevelTitle(in.readString());
        setSectionTitle(in.readString());
        setRowTitle(in.readString());
        setSeatTitle(in.readString());
        // The class loader lets the Parcel rebuild the LevelCombined elements that writeList
        // wrote.
        setLevelsCombined(in.readArrayList(LevelCombined.class.getClassLoader()));
    }

    public static final Parcelable.Creator<LevelParentCombined> CREATOR = new Parcelable.Creator<LevelParentCombined>() {
        public LevelParentCombined createFromParcel(Parcel in) {
            return new LevelParentCombined(in);
        }

        public LevelParentCombined[] newArray(int size) {
            return new LevelParentCombined[size];
        }
    };
}
