package com.valtetro.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.data.User;

/**
 * Paying at the counter: while this screen is open the phone advertises the signed-in user's
 * beacon (ClientBeaconManager) so the counter can find the order; leaving the screen stops it.
 * The advertising state is kept in the "is_beacon_advertising" preference and announced with the
 * start/stop advertise broadcasts in the client app, whose left menu shows it.
 */
public class BeaconInfoActivity extends BaseActivity {

    private TextView mStatus;
    private boolean mAdvertising;
    private boolean mStopped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacon_info);
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.beacon_info_title);
        setupActionBarButtonColorsIfTheyExist();

        mStatus = (TextView) findViewById(R.id.beacon_info_status);
        TextView code = (TextView) findViewById(R.id.beacon_info_code);
        User user = new User(this);
        code.setText(getString(R.string.beacon_info_code, user.getId() != null ? user.getId() : ""));

        Button done = (Button) findViewById(R.id.beacon_info_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mStatus.setText(R.string.beacon_info_starting);
        ClientBeaconManager.getBeaconManager(this).startBeacon(new ClientBeaconManager.BeaconListener() {
            @Override
            public void onBeaconStartedAdveritising() {
                if (mStopped) {
                    // Left before the radio answered.
                    ClientBeaconManager.getBeaconManager(BeaconInfoActivity.this).stopBeacon();
                    return;
                }
                mAdvertising = true;
                SharedPreferencesUtil.putSharedPreferencesBoolean(BeaconInfoActivity.this, "is_beacon_advertising", true);
                announce("com.appetizeapp.android.start_advertise");
                mStatus.setText(R.string.beacon_info_advertising);
            }

            @Override
            public void onFailedToAdverise(int errorCode) {
                mAdvertising = false;
                SharedPreferencesUtil.putSharedPreferencesBoolean(BeaconInfoActivity.this, "is_beacon_advertising", false);
                if (!mStopped) {
                    mStatus.setText(getString(R.string.beacon_info_failed, errorCode));
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            stopAdvertising();
        }
    }

    @Override
    protected void onDestroy() {
        stopAdvertising();
        super.onDestroy();
    }

    private void stopAdvertising() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        if (mAdvertising) {
            mAdvertising = false;
            ClientBeaconManager.getBeaconManager(this).stopBeacon();
            SharedPreferencesUtil.putSharedPreferencesBoolean(this, "is_beacon_advertising", false);
            announce("com.appetizeapp.android.stop_advertise");
        }
    }

    private void announce(String action) {
        // Only the client app's left menu has the beacon status these update.
        if (AppUtil.isClientApp(this)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        }
    }
}
