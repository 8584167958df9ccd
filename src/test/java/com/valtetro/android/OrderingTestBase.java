package com.valtetro.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.Host;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobileapp.R;
import com.valtetro.android.configuration.ConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Field;

import stubs.ordering.OrderingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the ordering API's stand-in and opens the module from the app's home menu. The module keeps
 * its session in statics, which outlive Robolectric's per-test application: they are dropped after
 * each test, as a new process would.
 */
public abstract class OrderingTestBase extends AppTestBase {

    protected OrderingServer server;

    @Before
    public void startOrderingServer() throws IOException {
        server = new OrderingServer();
        server.start();
        server.useForApp();
    }

    @After
    public void stopOrderingServer() throws Exception {
        server.stop();
        for (Field field : new Field[]{AppetizeSession.class.getDeclaredField("mSession"),
                ConfigurationManager.class.getDeclaredField("mManager"),
                ClientBeaconManager.class.getDeclaredField("mBeaconManager")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the launcher, taps the home menu's entry and follows the screens it opens. */
    protected static Activity openFromHome(String title) throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        Activity home = Host.launch(launch);
        ListView menu = home.findViewById(R.id.home_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        return Host.follow(home);
    }

    /** Home → EAT / SHOP → Prairie Arena (seats, payment service) → the first seat offered → its vendors. */
    protected static Activity openPrairieArenaVendors() throws Exception {
        // The menu's featured images rotate without end: frames pass only as the host waits.
        ShadowChoreographer.setPaused(true);
        Host.putDeviceAt(35.4634, -97.5151);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity venues = until(openFromHome("EAT / SHOP"), VenuesActivity.class);
        Host.tap(venues, "Venues");
        Host.settle();
        Host.tap(venues, "Prairie Arena");
        Host.settle();
        Activity levels = Host.follow(venues);
        Host.tap(levels, "Confirm");
        Host.settle();
        Host.tap(levels, "Confirm");
        Host.settle();
        return Host.follow(levels);
    }

    protected static Activity openPrairieGrill() throws Exception {
        Activity vendors = openPrairieArenaVendors();
        assertTrue(Host.tap(vendors, "Prairie Grill"));
        return until(vendors, MainActivity.class);
    }

    /** Follows the screens that open until one of the given type shows, waiting for the stand-in. */
    protected static Activity until(Activity activity, Class<? extends Activity> type) throws Exception {
        for (int i = 0; i < 10 && !type.isInstance(activity); i++) {
            Host.settle();
            activity = Host.follow(activity);
        }
        return activity;
    }
}
