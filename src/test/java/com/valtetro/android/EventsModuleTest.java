/*
 * Acts as the host app for the module: it calls the session directly to open the events module and
 * to suggest a seat, then checks where the module goes. Tests change the shared test server's
 * settings and venue data before opening, so the module loads the changed data. openEventsFromHome
 * starts the host home screen, initialises the session, opens the events module and follows to the
 * screen that opens. Depending on settings and device features, that screen is the event list or,
 * with pay at counter on and Bluetooth LE reported, the only event's detail.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.nba.mobile.Host;
import com.belravel.nba.mobile.home.HomeActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.valtetro.android.SeatsModuleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a host does through the session beyond the home menu's links: open the events module, and
 * hand the module a seat it knows of (the team app has neither entry, so the test is the host).
 */
@RunWith(RobolectricTestRunner.class)
public class EventsModuleTest extends OrderingTestBase {

    /**
     * API token passed to initAppetize, the same value the client app tests use.
     */
    private static final String TOKEN = "thunder-api-token";

    @Test
    public void theEventsModuleListsTheEventsWithTheirVenuesAndAnEventOpensItsSeatScreen() throws Exception {
        Activity events = openEventsFromHome();

        assertEquals(EventsActivity.class, events.getClass());
        // Each event is shown with its venue's name, in this order.
        assertEquals(List.of("Tip-off Night at Prairie Arena", "Summer Concert at Riverfront Pavilion", "Rivalry Game at Prairie Arena"), shownEvents(events));
        assertTrue(Host.tap(events.getWindow().getDecorView(), "Tip-off Night"));
        Activity level = Host.follow(events);
        assertEquals(LevelActivity.class, level.getClass());
        assertEquals("Prairie Arena", text(level, R.id.stadium_name));
        // Opening the seat screen finishes the event list.
        assertTrue(events.isFinishing());
    }

    @Test
    public void withPayAtCounterOnABeaconDeviceTheOnlyEventShowsItsDetailThenTheVendors() throws Exception {
        // Venue 2 with pay at counter on; together with the Bluetooth LE feature reported below,
        // the module opens the single event's detail instead of a list.
        server.settings().put("venueIdentifier", 2).put("beaconPaymentAtCounterEnabled", "y");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Activity detail = openEventsFromHome();

        assertEquals(EventVenueDetailActivity.class, detail.getClass());
        assertEquals("Summer Concert", text(detail, R.id.event_name));
        assertEquals("Riverfront Pavilion", text(detail, R.id.stadium_name));
        // The seat row is labelled as ordering from a vendor, and the counter option shows with
        // both settings above on.
        assertEquals(detail.getString(R.string.from_vendor), text(detail, R.id.seat_layout_label));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.counter_layout).getVisibility());
        detail.findViewById(R.id.seat_layout).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(CountersActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the venue as a parcelable under "stadium", and its id matches
        // the configured venue identifier 2.
        assertEquals(2L, ((Venue) next.getParcelableExtra("stadium")).getId());
    }

    @Test
    public void anEventStartingInTheNoonHourIsListedAtItsPmTime() throws Exception {
        ((ObjectNode) server.venue(1).path("events").get(0)).put("time", "12:30:00");

        Activity events = openEventsFromHome();

        ListView list = events.findViewById(R.id.event_list);
        String shown = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date)).getText().toString();
        // A 12:30:00 start must read 12:30 PM, not AM; only the text before the first comma, the
        // time, is compared.
        assertEquals("12:30 PM", shown.substring(0, shown.indexOf(',')));
    }

    @Test
    public void theOnlyEventsDetailShowsANoonHourStartAtItsPmTime() throws Exception {
        server.settings().put("venueIdentifier", 2).put("beaconPaymentAtCounterEnabled", "y");
        ((ObjectNode) server.venue(2).path("events").get(0)).put("time", "12:30:00");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Activity detail = openEventsFromHome();

        assertEquals(EventVenueDetailActivity.class, detail.getClass());
        String shown = text(detail, R.id.date);
        assertEquals("12:30 PM", shown.substring(0, shown.indexOf(',')));
    }

    @Test
    public void aSeatTheHostSuggestsIsMatchedByTheServerStoredAndOfferedNextTime() throws Exception {
        server.settings().put("venueIdentifier", 1);
        Host.putDeviceAt(35.4634, -97.5151);
        Activity level = openFromHome("EAT / SHOP");
        assertEquals(LevelActivity.class, level.getClass());

        // This text matches no seat the server knows, so nothing is saved.
        AppetizeSession.getInstance(level).setSuggestedSeatString("Section 305 Row Q Seat 1");
        Host.settle();
        assertNull(AppUtil.getSavedSeatInfo(level));
        // The matched seat is stored as level, section, row and seat, and once used the suggestion
        // is cleared to the empty string.
        AppetizeSession.getInstance(level).setSuggestedSeatString("Sec 102, Row B, Seat 4");
        Host.settle();
        SeatInfo seat = AppUtil.getSavedSeatInfo(level);
        assertEquals(List.of("100 Level", "102", "B", "4"), List.of(seat.getLevelName(), seat.getSectionName(), seat.getRowName(), seat.getSeatName()));
        assertEquals("", AppetizeSession.getInstance(level).getSuggestedSeatString());

        Activity stored = openFromHome("EAT / SHOP");
        assertEquals(StoredVenueVendorSeatActivity.class, stored.getClass());
        // On the next open the stored seat is offered and the change venue button is hidden.
        assertEquals("Use Seat:100 Level 102/B/4", text(stored, R.id.btn_use_seat));
        assertEquals(View.GONE, stored.findViewById(R.id.btn_change_venue).getVisibility());
    }

    @Test
    public void anEventChosenWithoutASeatIsNotOfferedAsTheStoredSeat() throws Exception {
        Activity events = openEventsFromHome();
        Host.tap(events.getWindow().getDecorView(), "Tip-off Night");
        // Following the event to its seat screen without picking a seat must leave no stored seat,
        // so EAT / SHOP opens the venue list.
        Host.follow(events);

        Host.putDeviceAt(35.4634, -97.5151);
        assertEquals(VenuesActivity.class, openFromHome("EAT / SHOP").getClass());
    }

    /** The host starts the module as the launcher does: initAppetize, then the module's open call. */
    private static Activity openEventsFromHome() throws Exception {
        Activity home = Host.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The home screen is the context for initialisation, which comes before the open call that
        // uses the session instance.
        AppetizeSession.initAppetize(home, TOKEN, false);
        AppetizeSession.getInstance(home).openAppetizeEventsModule(home);
        return Host.follow(home);
    }

    private static List<String> shownEvents(Activity events) {
        ListView list = events.findViewById(R.id.event_list);
        List<String> names = new ArrayList<>();
        // A list with no adapter yet yields an empty list instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Event event = (Event) list.getAdapter().getItem(i);
            names.add(event.getEventName() + " at " + event.getVenueName());
        }
        return names;
    }
}
