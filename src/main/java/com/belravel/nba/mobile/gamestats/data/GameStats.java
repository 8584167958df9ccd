package com.belravel.nba.mobile.gamestats.data;

import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.shottracker.Shot;

import java.util.ArrayList;
import java.util.List;

/** One game's stats as the stats server sends them. */
public class GameStats {

    public String game_id;
    public String home_team;
    public String away_team;
    public int home_score;
    public int away_score;
    /** FINAL, or the period and clock of a game being played. */
    public String status;
    public List<Shot> shots = new ArrayList<>();
    public GameFlowData game_flow = new GameFlowData();
}
