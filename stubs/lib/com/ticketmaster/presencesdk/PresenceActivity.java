// Stand-in for the ticketing SDK's screens: shows what it was opened for, in the branding colour.
package com.ticketmaster.presencesdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class PresenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(PresenceSDK.EXTRA_PURCHASE_URL);
        TextView text = new TextView(this);
        text.setText(url == null ? "Ticketing: sign in to see your tickets" : "Ticketing: buy tickets\n" + url);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(getIntent().getIntExtra(PresenceSDK.EXTRA_BRANDING_COLOR, Color.BLACK));
        setContentView(text);
    }
}
