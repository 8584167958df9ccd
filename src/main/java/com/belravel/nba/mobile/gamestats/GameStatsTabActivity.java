package com.belravel.nba.mobile.gamestats;

import com.belravel.common.android.ui.menu.YinzMenuActivity;

/** The tabbed game stats screen of NBA-family, WNBA and NHL apps. */
public class GameStatsTabActivity extends YinzMenuActivity {
}
