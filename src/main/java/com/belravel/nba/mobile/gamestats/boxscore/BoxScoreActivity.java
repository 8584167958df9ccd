package com.belravel.nba.mobile.gamestats.boxscore;

import com.belravel.common.android.ui.menu.YinzMenuActivity;

/** The box score screen of the other leagues' apps. */
public class BoxScoreActivity extends YinzMenuActivity {
}
