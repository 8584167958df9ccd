package com.belravel.nba.mobile.gamestats.gameflow;

import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.gameflow.data.Point;

/** Shows the point chosen on the game-flow chart. */
public interface GameFlowListener {

    /** {@code current} is null when the latest point is the chosen one. */
    void populate(GameFlowData data, Point current);
}
