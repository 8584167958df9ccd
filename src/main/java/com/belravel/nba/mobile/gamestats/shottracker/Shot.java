package com.belravel.nba.mobile.gamestats.shottracker;

/** A shot as the stats server sends it: x and y in feet on a half court (50 by 47, basket near y 0). */
public class Shot {

    public int period;
    /** Time left in the period, m:ss. */
    public String clock;
    /** The shooting team's tri-code. */
    public String team;
    public String player;
    public boolean made;
    public float x;
    public float y;
}
