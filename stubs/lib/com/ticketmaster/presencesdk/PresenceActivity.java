// Stand-in for the ticketing SDK's screens: shows what it was opened for, whether the app signed the
// user in and the configuration the app handed the SDK, in the branding colour.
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
        PresenceSDK sdk = PresenceSDK.getPresenceSDK(this);
        String shown = url != null ? "Ticketing: buy tickets\n" + url
                : sdk.isLoggedIn() ? "Ticketing: signed in, your tickets" : "Ticketing: sign in to see your tickets";
        text.setText(sdk.getConfig() == null ? shown : shown + "\n" + sdk.getConfig());
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(getIntent().getIntExtra(PresenceSDK.EXTRA_BRANDING_COLOR, Color.BLACK));
        setContentView(text);
    }
}
