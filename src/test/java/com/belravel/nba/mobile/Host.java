package com.belravel.nba.mobile;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetro.android.AppetizeSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** What the device and its user do around the app: start screens, answer requests, wait. */
public class Host {

    /** The device knows where it is, and the user has let the app see it. */
    public static void putDeviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** The device has Bluetooth LE, switched on, able to advertise. */
    public static void turnBluetoothLeOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    /** Waits (bounded) until the ordering module has its configuration, as its screens expect. */
    public static boolean awaitModuleConfiguration() throws InterruptedException {
        for (int i = 0; i < 100 && AppetizeSession.getInstance(RuntimeEnvironment.getApplication()).getAppetizeSettings() == null; i++) {
            settle();
        }
        return AppetizeSession.getInstance(RuntimeEnvironment.getApplication()).getAppetizeSettings() != null;
    }

    /** Waits (bounded) until the screen starts another, shows a dialog or closes, e.g. after a server's answer. */
    public static void awaitNextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 60 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing()
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            settle();
        }
    }

    /**
     * Follows the screens that open one from another. The user answers a permission request by
     * denying what the device has not granted (start.location grants the location).
     */
    public static Activity follow(Activity activity) throws Exception {
        for (int steps = 0; steps < 20; steps++) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                settle();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() != null) {
                activity = launch(next);
            }
        }
        return activity;
    }

    private static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        settle();
        return activity;
    }

    /** Runs the main looper until it has had nothing to do for a while, waiting for servers' answers. */
    public static void settle() throws InterruptedException {
        for (int quiet = 0, rounds = 0; quiet < 5 && rounds < 200; rounds++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
