package com.belravel.nba.mobile.home;

/** The home of cards-style apps; it shows the same menu. */
public class NBAHomeActivity extends HomeActivity {
}
