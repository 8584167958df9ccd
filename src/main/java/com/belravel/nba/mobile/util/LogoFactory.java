/*
 * Maps team tri-codes to a primary colour. A static block parses a packed string of
 * code-and-colour entries into a map once, when the class loads. The lookup falls back to grey
 * when it finds no match.
 */
package com.belravel.nba.mobile.util;

import android.graphics.Color;

import java.util.HashMap;

/** The league's teams' marks, looked up by tri-code. */
public class LogoFactory {

    /**
     * Entries are separated by single spaces. Each entry is a three-letter code followed
     * immediately by a # colour that Color.parseColor accepts.
     */
    private static final String PRIMARY_COLORS =
            "ATL#E03A3E BOS#007A33 BKN#000000 CHA#1D1160 CHI#CE1141 CLE#860038 DAL#00538C DEN#0E2240 "
            + "DET#C8102E GSW#1D428A HOU#CE1141 IND#002D62 LAC#C8102E LAL#552583 MEM#5D76A9 MIA#98002E "
            + "MIL#00471B MIN#0C2340 NOP#0C2340 NYK#006BB6 OKC#007AC1 ORL#0077C0 PHI#006BB6 PHX#1D1160 "
            + "POR#E03A3E SAC#5A2D81 SAS#C4CED4 TOR#CE1141 UTA#002B5C WAS#002B5C";

    private static final HashMap<String, Integer> primaryColors = new HashMap<>();

    static {
        // For "OKC#007AC1", the key is "OKC" (characters 0 to 2), and "#007AC1" is handed to
        // Color.parseColor.
        for (String entry : PRIMARY_COLORS.split(" ")) {
            primaryColors.put(entry.substring(0, 3), Color.parseColor(entry.substring(3)));
        }
    }

    /** The team's primary colour; grey for a tri-code the league doesn't have. */
    public static int primaryColorIntForTriCode(String triCode) {
        // Lookup ignores letter case: "okc" becomes "OKC" before the map is searched. A null code
        // goes straight to grey.
        Integer color = triCode == null ? null : primaryColors.get(triCode.toUpperCase());
        return color == null ? Color.GRAY : color;
    }
}
