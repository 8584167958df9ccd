/*
 * Drives the ordering module's seat picker: a level wheel first, then section, row and seat
 * wheels, all filled from the venue data that the test ordering server serves. openPrairieArena
 * reaches the level screen from the home menu, and every test starts by calling it. pickSeat turns
 * the wheels and confirms to reach the vendors screen. Some tests edit server.venue(1) before
 * opening the screen, so the app loads the changed data. Others pass results between screens by
 * hand with receiveResult, then check the stored seat that a later EAT / SHOP offers and how it
 * expires.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.nba.mobile.Host;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a seat on the level and seat wheels, and resuming the stored seat. */
@RunWith(RobolectricTestRunner.class)
public class SeatsModuleTest extends OrderingTestBase {

    @Test
    public void pickingASeatSavesItAndLoadsTheVendorsAndItemsForIt() throws Exception {
        Activity level = openPrairieArena();

        assertEquals(LevelActivity.class, level.getClass());
        assertEquals("the transparent bar lies over the venue's picture", 0, level.findViewById(R.id.rootLevel).getTop());
        assertEquals("Level", text(level, R.id.level_title));
        assertEquals(List.of("100 Level", "200 Level", "Suites"), rows(level, R.id.wheel));
        // Indices are zero-based: level 1 is 200 Level, and section 1, row 1 and seat 3 give 202,
        // B and 4, as the saved seat below shows.
        Activity counters = pickSeat(level, 1, 1, 1, 3);

        SeatInfo seat = AppUtil.getSavedSeatInfo(level);
        assertEquals(List.of("200 Level", "202", "B", "4"), List.of(seat.getLevelName(), seat.getSectionName(), seat.getRowName(), seat.getSeatName()));
        // Each expected id extends its parent's id, from level 20 through section 202 and row 2022
        // to seat 202204, and the venue id is 1.
        assertEquals(List.of(20L, 202L, 2022L, 202204L, 1L), List.of(seat.getLevel_id(), seat.getSection_id(), seat.getRow_id(), seat.getSeatId(), seat.getVenueId()));
        assertEquals(CountersActivity.class, counters.getClass());
        assertEquals(List.of("Prairie Grill"), vendors(counters));
        // Tapping the vendor starts a loading screen, not the menu; that screen is launched by
        // hand from the next started intent, and it starts MainActivity with the vendor's items as
        // a parcelable list under the key item.
        assertTrue(Host.tap(counters.getWindow().getDecorView(), "Prairie Grill"));
        Activity loading = Host.launch(shadowOf(counters).getNextStartedActivity());
        Intent menu = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        ArrayList<Item> items = menu.getParcelableArrayListExtra("item");
        assertEquals("Hot Dog", items.get(0).getName());
    }

    @Test
    public void theSeatWheelsCascadeFromSectionToRowToSeat() throws Exception {
        Activity level = openPrairieArena();
        // Confirming with the level wheel left on its first item, 100 Level, adds that level's
        // section, row and seat wheels.
        level.findViewById(R.id.btn_confirm_level).performClick();
        Host.settle();

        // rows() returns only the visible children, so these lists are the sections and rows the
        // wheels show at this point.
        assertEquals(List.of("101", "102"), rows(level, R.id.sections));
        assertEquals(List.of("A", "B", "C"), rows(level, R.id.rows));
        wheel(level, R.id.rows).setCurrentItem(2);
        // Seat index 5 shows 6, so seat names here count from 1.
        wheel(level, R.id.seats).setCurrentItem(5);
        assertEquals("6", current(level, R.id.seats));
        // Changing the section resets row and seat to their first items: the lower wheels are
        // rebuilt for section 102 instead of staying at row index 2 and seat index 5.
        wheel(level, R.id.sections).setCurrentItem(1);
        assertEquals(List.of("102", "A", "1"), List.of(current(level, R.id.sections), current(level, R.id.rows), current(level, R.id.seats)));
    }

    @Test
    public void rowsNamedWithANumberComeFirstInNumberOrderThenTheOthers() throws Exception {
        ((ObjectNode) server.venue(1).path("levels").get(0).path("sections").get(0)).putArray("rows").add("10").add("Box").add("2").add("1");
        // The first section of the first level now has rows in the order 10, Box, 2, 1, so the
        // order shown must come from the app's sorting.
        Activity level = openPrairieArena();
        level.findViewById(R.id.btn_confirm_level).performClick();
        Host.settle();

        List<String> names = new ArrayList<>();
        // Each row is made current and read from the middle of the wheel, since rows() returns
        // only the children that are visible.
        for (int i = 0; i < 4; i++) {
            wheel(level, R.id.rows).setCurrentItem(i);
            names.add(current(level, R.id.rows));
        }
        // Numeric names sort by value, so 10 comes after 2 rather than before it as text sorting
        // would put it, and a name that is not a number comes last.
        assertEquals(List.of("1", "2", "10", "Box"), names);
    }

    @Test
    public void theLevelWheelKeepsItsLevelWhenTheScreenIsStoppedAndStartedAgain() throws Exception {
        // The level screen is started again here so that the test can stop and start it as Android does.
        ActivityController<LevelActivity> screen = Robolectric.buildActivity(LevelActivity.class, openPrairieArena().getIntent()).setup().visible();
        // Lets the copy of the screen finish loading its levels before the wheel is turned.
        Host.settle();
        Activity level = screen.get();
        // Index 1 is 200 Level.
        wheel(level, R.id.wheel).setCurrentItem(1);

        // The same instance is stopped and started again, so level still refers to the shown
        // screen when the wheel is read.
        screen.pause().stop().restart().start().resume();
        Host.settle();

        assertEquals("200 Level", current(level, R.id.wheel));
    }

    @Test
    public void aLevelWithoutSeatsShowsTheModulesMessageAndKeepsTheLevelWheel() throws Exception {
        Activity level = openPrairieArena();
        // Index 2 is Suites, which the server gives no seats.
        wheel(level, R.id.wheel).setCurrentItem(2);
        level.findViewById(R.id.btn_confirm_level).performClick();
        Host.settle();

        // The toast text must match exactly, including its trailing space.
        assertEquals("There are no seats available for this level. ", ShadowToast.getTextOfLatestToast());
        assertEquals("Suites", current(level, R.id.wheel));
        // findViewById returns null because the section wheel was never added to the screen.
        assertEquals(null, level.findViewById(R.id.sections));
    }

    @Test
    public void aVenueWithoutLevelsShowsTheModulesMessageAndClosesTheLevelScreen() throws Exception {
        // An empty levels array replaces venue 1's levels before the screen opens, so the level
        // screen shows an alert instead of a wheel.
        server.venue(1).putArray("levels");
        Activity level = openPrairieArena();

        TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("There are no levels for this venue!", message.getText().toString());
        // button1 is the dialog's positive button; pressing it finishes the level screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.settle();
        assertTrue(level.isFinishing());
    }

    @Test
    public void goingBackFromTheVendorsShowsTheSavedSeatOnTheWheels() throws Exception {
        Activity level = openPrairieArena();
        // Level 1, section 0, row 1 and seat 9 give 200 Level, 201, B and 10, the values the
        // wheels must show again below.
        Activity counters = pickSeat(level, 1, 0, 1, 9);
        counters.finish();
        // The vendors screen is finished and its cancelled result is handed to the level screen
        // with receiveResult; the level screen then puts the saved seat back on its wheels.
        shadowOf(level).receiveResult(new Intent(level, CountersActivity.class), Activity.RESULT_CANCELED, null);
        Host.settle();

        assertEquals(List.of("201", "B", "10"), List.of(current(level, R.id.sections), current(level, R.id.rows), current(level, R.id.seats)));
    }

    @Test
    public void openingTheModuleAgainOffersTheStoredSeat() throws Exception {
        // Level 0, section 0, row 2 and seat 6 store 100 Level, 101, C and 7, which the button
        // label below is expected to show.
        pickSeat(openPrairieArena(), 0, 0, 2, 6);

        Activity stored = openFromHome("EAT / SHOP");

        assertEquals(StoredVenueVendorSeatActivity.class, stored.getClass());
        // The label is Use Seat: followed by the level name, a space, and section/row/seat joined
        // with slashes.
        assertEquals("Use Seat:100 Level 101/C/7", text(stored, R.id.btn_use_seat));
        assertEquals(View.VISIBLE, stored.findViewById(R.id.btn_change_venue).getVisibility());
        stored.findViewById(R.id.btn_use_seat).performClick();
        Activity counters = Host.follow(stored);
        assertEquals(CountersActivity.class, counters.getClass());
        // The stored seat reaches the vendors screen as a SeatInfo extra under seat_info.
        assertEquals("C", ((SeatInfo) counters.getIntent().getParcelableExtra("seat_info")).getRowName());
        assertEquals(List.of("Prairie Grill"), vendors(counters));
    }

    @Test
    public void changingTheStoredSeatPicksANewSeatAndVendorThenLoadsItsMenu() throws Exception {
        // Any seat will do; this only makes a stored seat exist before EAT / SHOP is opened again.
        pickSeat(openPrairieArena(), 0, 0, 0, 0);
        Activity stored = openFromHome("EAT / SHOP");

        stored.findViewById(R.id.btn_change_seat).performClick();
        Activity level = Host.follow(stored);
        // Section index 1 here gives 202, the name checked in the menu intent below.
        Activity counters = pickSeat(level, 1, 1, 0, 2);
        Host.tap(counters.getWindow().getDecorView(), "Prairie Grill");
        // Results are passed back up by hand in order: first from the vendors screen to the level
        // screen, then from the level screen to the stored-seat screen. The level screen's result
        // is read only after it has received the vendors' result. The stored-seat screen then
        // starts the loading screen for the chosen vendor's menu.
        shadowOf(level).receiveResult(new Intent(level, CountersActivity.class), shadowOf(counters).getResultCode(), shadowOf(counters).getResultIntent());
        shadowOf(stored).receiveResult(new Intent(stored, LevelActivity.class), shadowOf(level).getResultCode(), shadowOf(level).getResultIntent());
        Activity loading = Host.launch(shadowOf(stored).getNextStartedActivity());
        Intent menu = shadowOf(loading).getNextStartedActivity();

        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("202", ((SeatInfo) menu.getParcelableExtra("seat_info")).getSectionName());
        assertEquals("Prairie Grill", ((Counter) menu.getParcelableExtra("counter")).getName());
    }

    @Test
    public void changingTheVenueFromTheStoredSeatListsTheVenues() throws Exception {
        pickSeat(openPrairieArena(), 0, 0, 0, 0);
        Activity stored = openFromHome("EAT / SHOP");

        stored.findViewById(R.id.btn_change_venue).performClick();

        assertEquals(VenuesActivity.class, Host.follow(stored).getClass());
        // Opening the venues list also finishes the stored-seat screen, so Back does not return to
        // it.
        assertTrue(stored.isFinishing());
    }

    @Test
    public void aStoredSeatOlderThanSixHoursIsNotOffered() throws Exception {
        Activity level = openPrairieArena();
        pickSeat(level, 0, 0, 0, 0);
        // Backdates the save time by six hours and one millisecond, which is 21,600,001 ms before
        // now, just past the limit.
        SharedPreferencesUtil.putSharedPreferencesLong(level, "stored_seat_last_saved", System.currentTimeMillis() - 6 * 60 * 60 * 1000L - 1);

        // With the stored seat too old, EAT / SHOP skips the stored-seat screen and opens the
        // venues list.
        assertEquals(VenuesActivity.class, openFromHome("EAT / SHOP").getClass());
    }

    /** EAT / SHOP in the arena, the Venues tab, Prairie Arena: the level screen. */
    static Activity openPrairieArena() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        Activity venues = openFromHome("EAT / SHOP");
        // The Venues tab is chosen first because the list opens on its other tab, which
        // VenuesModuleTest shows listing Northfield University.
        venues.findViewById(R.id.btn_venues_layout).performClick();
        Host.settle();
        // Host.tap searches the whole window's views for the venue's text.
        Host.tap(venues.getWindow().getDecorView(), "Prairie Arena");
        return Host.follow(venues);
    }

    /** Turns the level wheel, confirms, turns the section, row and seat wheels and confirms: the vendors screen. */
    static Activity pickSeat(Activity level, int levelIndex, int section, int row, int seat) throws Exception {
        // The section, row and seat wheels exist only after the level is confirmed and settled, so
        // this order of steps is needed.
        wheel(level, R.id.wheel).setCurrentItem(levelIndex);
        level.findViewById(R.id.btn_confirm_level).performClick();
        Host.settle();
        // Section is set before row and row before seat, because changing the section resets the
        // lower wheels, as the cascade test shows.
        wheel(level, R.id.sections).setCurrentItem(section);
        wheel(level, R.id.rows).setCurrentItem(row);
        wheel(level, R.id.seats).setCurrentItem(seat);
        level.findViewById(R.id.btn_confirm_seat).performClick();
        // Returns the vendors screen that the seat confirmation starts.
        return Host.follow(level);
    }

    static kankan.wheel.widget.WheelView wheel(Activity activity, int id) {
        // The generic findViewById casts to WheelView, so a view of another type under this id
        // throws ClassCastException.
        return activity.findViewById(id);
    }

    /** The texts of a wheel's rows that show. */
    static List<String> rows(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        ViewGroup wheel = activity.findViewById(id);
        for (int i = 0; i < wheel.getChildCount(); i++) {
            // Hidden children are skipped, so only the rows the wheel currently shows are
            // returned.
            if (wheel.getChildAt(i).getVisibility() == View.VISIBLE) {
                texts.add(((TextView) wheel.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** The text in a wheel's middle row, its current item. */
    static String current(Activity activity, int id) {
        ViewGroup wheel = activity.findViewById(id);
        // The middle child is taken as the current item: a wheel with 5 children gives index 2.
        return ((TextView) wheel.getChildAt(wheel.getChildCount() / 2)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> vendors(Activity counters) {
        ListView list = counters.findViewById(R.id.counter_list);
        List<String> names = new ArrayList<>();
        // Checking for a null adapter first means a vendors list that has not loaded yet gives an
        // empty list instead of an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Counter) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
