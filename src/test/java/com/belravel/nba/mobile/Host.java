package com.belravel.nba.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valtetro.android.AppetizeSession;
import com.valtetro.android.TestAndroidKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the device and its user do around the app: start screens, answer requests, wait. */
public class Host {

    /** The screens under the top one, each with the request that opened the screen above it. */
    private static final ArrayDeque<Activity> below = new ArrayDeque<>();
    private static final ArrayDeque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** The last link opened in another app, e.g. a page in the system's browser. */
    public static Intent opened;

    /** The device knows where it is, and the user has let the app see it. */
    public static void putDeviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** The device has its key store (the host's stand-in) and a secured lock screen. */
    public static void secureDevice() {
        TestAndroidKeyStore.install();
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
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
     * Starts the screens opened since, returning the one left on top; a screen that closes hands
     * its result to the one that opened it for a result, and is stopped and destroyed as Android
     * does. The user answers a permission request by denying what the device has not granted, and
     * the lock screen's request for the credential by giving it. A link to another app is printed.
     */
    public static Activity follow(Activity activity) throws Exception {
        if (!below.isEmpty() && below.peek().getApplication() != RuntimeEnvironment.getApplication()) {
            below.clear();
            requests.clear();
        }
        settle();
        while (true) {
            ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
            if (permissions != null && answered.add(permissions)) {
                int[] results = new int[permissions.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = activity.checkSelfPermission(permissions.requestedPermissions[i]);
                }
                activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
                settle();
            }
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null && activity.isFinishing() && !below.isEmpty()) {
                Activity opener = below.pop();
                ShadowActivity.IntentForResult request = requests.pop();
                if (request.requestCode >= 0) {
                    shadowOf(opener).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    settle();
                }
                activity = opener;
            } else if (next == null) {
                closeFinished();
                return activity;
            } else if (KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(next.intent.getAction())) {
                shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
                settle();
            } else if (next.intent.getComponent() == null && activity.getPackageManager().resolveActivity(next.intent, 0) == null) {
                System.out.println("opens " + next.intent);
                opened = next.intent;
            } else {
                if (next.intent.getComponent() == null) {
                    // An app link: the screen whose intent filter takes it.
                    ResolveInfo handler = activity.getPackageManager().resolveActivity(next.intent, 0);
                    next.intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
                }
                below.push(activity);
                requests.push(next);
                activity = launch(next.intent, next.requestCode >= 0 ? activity.getComponentName() : null);
            }
        }
    }

    /** Screens that finished are stopped and destroyed, as Android does once the next one shows. */
    private static void closeFinished() throws InterruptedException {
        screens.removeIf(screen -> screen.get().getApplication() != RuntimeEnvironment.getApplication());
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.pause().stop().destroy();
            }
        }
        settle();
    }

    public static Activity launch(Intent intent) throws Exception {
        return launch(intent, null);
    }

    /** Starts the screen; one started for a result knows its caller, as on a device. */
    private static Activity launch(Intent intent, ComponentName caller) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
        shadowOf(screen.get()).setCallingActivity(caller);
        screen.setup().visible();
        screens.add(screen);
        settle();
        return screen.get();
    }

    /** Lets time pass on the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not in time");
        }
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
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || callInFlight();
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

    /** An OkHttp call is running: OkHttp names the thread running an enqueued call after its url. */
    private static boolean callInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user taps the text: the nearest ancestor that handles clicks gets the click, a list row
     * as an item click. False when nothing showing the text handles it.
     */
    public static boolean tap(View root, String text) {
        for (View view = findText(root, text); view != null && view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.hasOnClickListeners() || view instanceof android.widget.CompoundButton) {
                return view.performClick();
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** Taps the view, or the nearest view around it that takes taps, or the list row it is in. */
    public static boolean tap(View view) {
        for (View row = view; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.performClick()) {
                return true;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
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

    /** The shown view showing the text. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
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
