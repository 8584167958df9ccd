// Stand-in for the VR viewer (a cardboard 360-video engine that can't be had here): shows its title and the video it was handed.
package com.belravel.android.integrations.yinzvr;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CardboardActivity extends Activity {

    public static final String EXTRA_TITLE = "cardboard title";
    public static final String EXTRA_URL = "cardboard video url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_TITLE) + "\n" + getIntent().getStringExtra(EXTRA_URL));
        setContentView(text);
    }
}
