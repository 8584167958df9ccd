/*
 * Drives the permission gate screen through its camera request. Each test builds the gate, reads
 * the permission request it made on setup, and answers it. A refusal must leave the gate showing
 * its denied message with no further screen started. A grant must start the player activity and
 * finish the gate, and a gate created after the grant must skip the request entirely.
 */
package com.belravel.nba.thunder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobileapp.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gate opens the AR player only once the camera may be used. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateActivityTest extends AppTestBase {

    /**
     * The exact single-entry array the gate is expected to request, reused as the permissions
     * argument of each answer.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void aRefusedCameraKeepsThePlayerClosed() {
        PermissionGateActivity gate = Robolectric.buildActivity(PermissionGateActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertArrayEquals(CAMERA, request.requestedPermissions);

        // Drains anything started during setup, so the null check after the refusal only sees
        // starts caused by the answer.
        shadowOf(gate).getNextStartedActivity();

        gate.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(gate.getString(R.string.permission_gate_denied),
                ((TextView) gate.findViewById(R.id.permission_gate_message)).getText().toString());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void anAllowedCameraOpensThePlayerOnTheAnswerOrAtOnce() {
        PermissionGateActivity gate = Robolectric.buildActivity(PermissionGateActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        shadowOf(gate).getNextStartedActivity();
        // The grant is recorded on the application as well as passed in the answer, because the
        // second gate below checks the permission itself instead of receiving an answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        gate.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // With the permission already held, this gate makes no request and opens the player during
        // setup.
        PermissionGateActivity again = Robolectric.buildActivity(PermissionGateActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
