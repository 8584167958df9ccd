/*
 * Holds a titled list of Level entries mapped from the "level_title" and "levels" JSON keys and
 * passed between components as a Parcelable. The title is written before the list and read back in
 * that order.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class LevelParent implements Parcelable {
	@JsonProperty("level_title")
	private String level_title;
	@JsonProperty("levels")
	private ArrayList<Level> levels;

	public LevelParent() {
	}

	public LevelParent(Parcel in) {
		readFromParcel(in);
	}

	public LevelParent(String level_title, ArrayList<Level> levels) {
		super();
		this.level_title = level_title;
		this.levels = levels;
	}

	public String getLevel_title() {
		return level_title;
	}

	public void setLevel_title(String level_title) {
		this.level_title = level_title;
	}

	public ArrayList<Level> getLevels() {
		return levels;
	}

	public void setLevels(ArrayList<Level> levels) {
		this.levels = levels;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * readList fills a newly made list using Level's class loader, so each element must be a value
	 * that writeList can write, such as a Parcelable.
	 */
	private void readFromParcel(Parcel in) {
		level_title = in.readString();
		levels = new ArrayList<Level>();
		in.readList(levels, Level.class.getClassLoader());
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(level_title);
		dest.writeList(levels);
	}
	public static final Parcelable.Creator<LevelParent> CREATOR = new Parcelable.Creator<LevelParent>() {
		public LevelParent createFromParcel(Parcel in) {
			return new LevelParent(in);
		}
		public LevelParent[] newArray(int size) {
			return new LevelParent[size];
		}
	};
}
