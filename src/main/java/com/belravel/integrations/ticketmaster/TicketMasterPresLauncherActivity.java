package com.belravel.integrations.ticketmaster;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.belravel.common.android.activity.YinzActivity;
import com.belravel.nba.mobileapp.R;
import com.ticketmaster.presencesdk.PresenceSDK;

/** Opens the ticketing SDK's sign-in and tickets screen in the colour it is given, and hands back its result. */
public class TicketMasterPresLauncherActivity extends YinzActivity {

    public static final String BRANDING_COLOR = "TM PRESENCE BRANDING COLOR";

    private static final int PRESENCE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            PresenceSDK presence = PresenceSDK.getPresenceSDK(this);
            presence.setBrandingColor(getIntent().getIntExtra(BRANDING_COLOR, ContextCompat.getColor(this, R.color.team_primary)));
            startActivityForResult(presence.loginIntent(), PRESENCE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PRESENCE_REQUEST) {
            setResult(resultCode);
            finish();
        }
    }
}
