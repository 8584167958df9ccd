/*
 * Jackson-only response holder: the section list for one level plus the three titles shown above
 * the picker's section, row and seat wheels. Unlike the SectionNew, RowNew and SeatNew nodes it
 * holds, it is not Parcelable.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The sections of one level with the titles the seat picker shows over its wheels.
 */
public class SectionSeatRowParent {

    @JsonProperty("section_title")
    private String section_title;
    @JsonProperty("row_title")
    private String row_title;
    @JsonProperty("seat_title")
    private String seat_title;
    @JsonProperty("sections")
    private ArrayList<SectionNew> sections;

    public SectionSeatRowParent() {
    }

    public String getSection_title() {
        return section_title;
    }

    public String getRow_title() {
        return row_title;
    }

    public String getSeat_title() {
        return seat_title;
    }

    public ArrayList<SectionNew> getSections() {
        return sections;
    }
}
