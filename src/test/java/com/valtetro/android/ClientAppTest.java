/*
 * Drives the module as a standalone client app under Robolectric. Each test sets up the device (a
 * position, or Bluetooth LE on), initialises the session with the API token and launches a screen.
 * It then follows the activities each screen starts and checks their views, dialogs and intents.
 * The launch helper waits for the screen to move on and returns whichever activity is then
 * current, so the launcher can hand over to another screen. One test stops the base class's server
 * to make loading fail, and the beacon test reaches into the beacon library by reflection to check
 * what was advertised.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.nba.mobile.Host;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.Venue;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

/** The module as its own client app: its launcher, paying at the counter by beacon, support. */
@RunWith(RobolectricTestRunner.class)
public class ClientAppTest extends OrderingTestBase {

    /**
     * Starts the given activity, waits for it to move on and returns the activity it leads to; for
     * the launcher that is the module home, not the launcher itself, as the first test checks.
     */
    private static Activity launch(Class<? extends Activity> type) throws Exception {
        Activity activity = Host.launch(new Intent(RuntimeEnvironment.getApplication(), type));
        Host.awaitNextScreen(activity);
        return Host.follow(activity);
    }

    private static void initModule() throws Exception {
        // The assertion fails the test right away if the module configuration never arrives,
        // rather than letting later screen checks fail for a less clear reason.
        AppetizeSession.initAppetize(RuntimeEnvironment.getApplication(), "thunder-api-token", false);
        assertTrue(Host.awaitModuleConfiguration());
    }

    @Test
    public void theLauncherWithoutALocationLoadsAllEventsAndOpensTheModuleHome() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        initModule();

        Activity home = launch(LauncherActivity.class);

        assertEquals(HomeActivity.class, home.getClass());
        List<String> events = new ArrayList<>();
        // The home screen gets the loaded events as a parcelable list under the "event" extra;
        // each is turned into name / distance so a failure message shows both.
        for (Event event : home.getIntent().<Event>getParcelableArrayListExtra("event")) {
            events.add(event.getEventName() + " / " + event.getDistance());
        }
        assertEquals(3, events.size());
        // The first event carries no distance, so its string ends in the literal null;
        // events.toString() serves as the failure message.
        assertTrue(events.toString(), events.get(0).endsWith(" / null"));
        ListView list = home.findViewById(R.id.event_list);
        // The list adapter must hold the same three events that the intent carried.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aFailedLoadOffersRetryWhichLoadsAgainAndCancelWhichClosesTheLauncher() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        initModule();
        // Stopping the test server before launch makes the launcher's event load fail, which is
        // what raises the error dialog.
        server.stop();

        Activity launcher = launch(LauncherActivity.class);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Retry", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", error.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // Retry starts a new load; with the server still stopped it fails again, so a second,
        // different dialog must show while the launcher stays open.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Host.awaitNextScreen(launcher);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(error, again);
        assertTrue(again.isShowing());
        assertFalse(launcher.isFinishing());

        // Cancel is on the neutral button, not the negative one, and it closes the launcher.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void payingAtTheCounterSignsInThenAdvertisesTheUsersBeaconUntilTheScreenIsLeft() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        Host.turnBluetoothLeOn();
        Activity venues = openFromHome("EAT / SHOP");
        // At most three extra waits; after that the class assertion below reports whichever screen
        // was reached.
        for (int i = 0; i < 3 && !(venues instanceof VenuesActivity); i++) {
            // The configuration download may outlast the first settling.
            Host.awaitNextScreen(venues);
            venues = Host.follow(venues);
        }
        assertEquals(VenuesActivity.class, venues.getClass());
        venues.findViewById(R.id.btn_venues_layout).performClick();
        Host.settle();
        ListView list = venues.findViewById(R.id.venue_list);
        // Each row is built fresh with getView and clicked, so the row's own click handler opens
        // the venue rather than the list's item listener.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Prairie Arena".equals(((Venue) list.getAdapter().getItem(i)).getName())) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        Activity detail = Host.follow(venues);
        assertEquals(EventVenueDetailActivity.class, detail.getClass());

        detail.findViewById(R.id.counter_layout).performClick();
        Activity login = Host.follow(detail);
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.edit_email)).setText("sam@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("thunder123");
        login.findViewById(R.id.btn_login).performClick();
        // Sign-in goes through the server; up to 40 settle rounds give it time, and the assertion
        // after the loop fails if the login screen is still open.
        for (int i = 0; i < 40 && !login.isFinishing(); i++) {
            Host.settle();
        }
        assertTrue(login.isFinishing());
        // Robolectric does not pass results between activities on its own, so the login result is
        // handed to the detail screen here; that is what makes it start the beacon screen.
        shadowOf(detail).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(BeaconInfoActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, so the beacon screen is built from it and taken
        // through create, start, resume and visible.
        ActivityController<BeaconInfoActivity> screen = Robolectric.buildActivity(BeaconInfoActivity.class, started).setup().visible();
        Host.settle();
        BeaconInfoActivity beacon = screen.get();

        // The radio the library's transmitter advertises on.
        Object transmitter = ReflectionHelpers.getField(ClientBeaconManager.getBeaconManager(beacon), "mBeaconTransmitter");
        ShadowBluetoothLeAdvertiser advertiser = extract(ReflectionHelpers.getField(transmitter, "mBluetoothLeAdvertiser"));
        // Exactly one advertisement request was made by the time the screen is shown.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        byte[] sent = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004c);
        // iBeacon: 0x0215, the UUID, major = user 1001 / 10000, minor = 1001 % 10000, power.
        assertArrayEquals(new byte[]{0x02, 0x15, 0x05, 0x25, 0x09, 0x16, 0x5c, 0x3c, 0x46, (byte) 0xb8,
                (byte) 0xbc, 0x6e, 0x7a, (byte) 0xb1, 0x0b, (byte) 0xab, 0x74, (byte) 0xb3, 0x00, 0x00, 0x03, (byte) 0xe9, (byte) 0xc5}, sent);
        assertTrue(ClientBeaconManager.getBeaconManager(beacon).isDeviceTransmitting());
        assertEquals(beacon.getString(R.string.beacon_info_advertising), ((TextView) beacon.findViewById(R.id.beacon_info_status)).getText().toString());

        beacon.findViewById(R.id.beacon_info_done).performClick();
        assertTrue(beacon.isFinishing());
        // Leaving the screen through pause, stop and destroy must stop transmitting; the check
        // after it reads the same beacon manager again.
        screen.pause().stop().destroy();
        assertFalse(ClientBeaconManager.getBeaconManager(beacon).isDeviceTransmitting());
    }

    @Test
    public void supportStartedByNameOffersTheSupportEmail() throws Exception {
        initModule();

        // Launched directly rather than from a venue, support has no venue, so the venue name and
        // the call option stay hidden.
        Activity support = launch(SupportActivity.class);

        assertEquals(android.view.View.GONE, support.findViewById(R.id.support_venue_name).getVisibility());
        assertEquals(android.view.View.GONE, support.findViewById(R.id.support_call).getVisibility());
        support.findViewById(R.id.support_email).performClick();
        // The email option starts a SENDTO intent whose mailto address is the vendor's support
        // address.
        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
    }
}
