package com.belravel.nba.thunder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.nba.mobileapp.R;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The gate in front of the AR player: the player films the fan, so it opens only once the camera
 * may be used. It takes no extras: the player reads the fan's account and the scene from the
 * player prefs that the link's resolver wrote.
 */
public class PermissionGateActivity extends YinzMenuActivity {

    private static final int CAMERA_REQUEST = 1;

    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && !cameraAllowed()) {
            requestCamera();
        }
    }

    @Override
    protected void populateViews() {
        super.populateViews();
        setContentView(R.layout.permission_gate_activity);
        message = (TextView) findViewById(R.id.permission_gate_message);
        findViewById(R.id.permission_gate_allow).setOnClickListener(v -> requestCamera());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraAllowed()) {
            openPlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPlayer();
        } else {
            message.setText(R.string.permission_gate_denied);
        }
    }

    private boolean cameraAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }

    private void openPlayer() {
        if (!isFinishing()) {
            startActivity(new Intent(this, UnityPlayerActivity.class));
            finish();
        }
    }
}
