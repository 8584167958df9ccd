package com.belravel.nba.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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

    private static final Duration FRAME = Duration.ofMillis(16);

    /**
     * Runs the main looper until it has had nothing to do for a while, waiting for servers' answers.
     * With the choreographer paused (screens that animate without end) each round lets a frame pass,
     * and a quiet spell lasts long enough for a slide or fade to end.
     */
    public static void settle() throws InterruptedException {
        int quietRounds = ShadowChoreographer.isPaused() ? 20 : 5;
        for (int quiet = 0, rounds = 0; quiet < quietRounds && rounds < 200; rounds++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || callsInFlight();
            if (ShadowChoreographer.isPaused()) {
                shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /**
     * The user taps the shown view with the text, on the dialog in front if one is showing: a row
     * of a list without its own listener is tapped as a list item, anything else through its nearest
     * clickable parent. "#name" stands for the first shown view with the id name.
     */
    public static boolean tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = text.startsWith("#") ? findShown(root, activity.getResources().getIdentifier(text.substring(1), "id", activity.getPackageName())) : findText(root, text);
        for (View v = view; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isClickable()) {
                return v.performClick();
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** OkHttp names the thread that runs an enqueued call after the call's url while it runs. */
    private static boolean callsInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    private static View findShown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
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
