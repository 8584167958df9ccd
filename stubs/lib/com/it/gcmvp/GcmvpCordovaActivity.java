// Stand-in for the fan-pride Cordova web app (served by no registry reached here): shows the url it was handed.
package com.it.gcmvp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GcmvpCordovaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Fan pride\n" + getIntent().getStringExtra("gcmvp_url"));
        setContentView(text);
    }
}
