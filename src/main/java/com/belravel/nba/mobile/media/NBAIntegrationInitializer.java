package com.belravel.nba.mobile.media;

import android.app.Activity;

/**
 * Sets up the league's integrations when the home screen starts; a team's initializer calls this
 * first and then adds its own. The league itself has none beyond the app's resolvers.
 */
public class NBAIntegrationInitializer {

    public void init(Activity activity) {
    }
}
