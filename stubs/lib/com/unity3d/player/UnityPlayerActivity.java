// Stand-in for the AR player, an engine program that can't be had here: shows the scene and the fan it was given through its player prefs.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_MULTI_PROCESS);
        TextView text = new TextView(this);
        text.setText("AR scene " + prefs.getInt("scene_id", 0) + "\n"
                + prefs.getString("firstName", "") + " " + prefs.getString("lastName", ""));
        setContentView(text);
    }
}
