package com.valtetro.android;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.nba.mobile.Host;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderBuildingTest extends OrderingTestBase {

    @Before
    public void inTheArenaWithFramesPassingAsTheUserWaits() {
        // The menu's featured images rotate without end: frames pass only as the host waits.
        ShadowChoreographer.setPaused(true);
        Host.putDeviceAt(35.4634, -97.5151);
    }

    @Test
    public void theVendorListShowsTheOpenVendorsOfTheSeatByDeliveryAndPickup() throws Exception {
        Activity vendors = openVendorsAtPrairieArena();

        assertTrue(vendors instanceof CountersActivity);
        assertEquals(List.of("Prairie Grill"), shownVendors(vendors));
        assertTrue(Host.tap(vendors, "#btn_second_layout"));
        Host.settle();
        assertEquals(List.of("Summit Bar", "Team Store", "Express Beer"), shownVendors(vendors));
    }

    @Test
    public void aSponsorMealAsksForTheCardAndOpensOnlyForTheSponsorsCard() throws Exception {
        Activity vendors = openVendorsAtPrairieArena();
        assertTrue(Host.tap(vendors, "Prairie Grill"));
        Host.settle();
        Activity menu = Host.follow(vendors);
        assertTrue(Host.tap(menu, "Meals"));
        Host.settle();

        ListView meals = menu.findViewById(R.id.meals_list);
        assertEquals("Hot Dog Combo", ((Item) meals.getAdapter().getItem(0)).getName());

        meals.performItemClick(null, 0, 0);
        Host.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.chase_credit_card)).setText("4111111111111111");
        assertTrue(Host.tap(menu, "OK"));
        Host.settle();
        assertEquals("Typed card is not valid Chase Card",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        meals.performItemClick(null, 0, 0);
        Host.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.chase_credit_card)).setText("4147 2012 3456 7890");
        assertTrue(Host.tap(menu, "OK"));
        Host.settle();
        Activity details = Host.follow(menu);
        assertTrue(details instanceof ItemDetailsActivity);
        assertEquals("Hot Dog Combo", ((Item) details.getIntent().getParcelableExtra("clicked_item")).getName());
    }

    @Test
    public void aVenueWithOneOpenVendorGoesStraightToItsMenu() throws Exception {
        Activity menu = openVenue("Riverfront Pavilion");

        assertTrue(menu instanceof MainActivity);
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Fish Tacos"));
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "$11.00"));
    }

    @Test
    public void addingAndRemovingMenuItemsUpdatesTheCartAndItsTotal() throws Exception {
        Activity menu = openVenue("Riverfront Pavilion");

        assertTrue(Host.tap(menu, "#list_btn_add"));
        Host.settle();
        String tacosOnly = cartButton(menu);
        assertTrue(Host.tap(menu, "Drinks"));
        Host.settle();
        assertTrue(Host.tap(menu, "#list_btn_add"));
        Host.settle();
        // $11.00 + $4.00 and the vendor's 8.5 % tax
        assertEquals("$16.28", cartButton(menu));
        assertTrue(Host.tap(menu, "#btn_actionbar_cart"));
        Host.settle();
        assertTrue(((BaseActivity) menu).getSlidingMenu().isSecondaryMenuShowing());
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Fish Tacos"));

        assertTrue(Host.tap(menu, "#list_btn_remove"));
        Host.settle();
        assertEquals(tacosOnly, cartButton(menu));
        assertEquals("$11.94", tacosOnly);
    }

    @Test
    public void drinkLimitsCountEqualityAsReachedAndZeroAsNoLimit() {
        assertTrue(AppUtil.isAlcoholLimitPerOrderReached(2, 2));
        assertFalse(AppUtil.isAlcoholLimitPerOrderReached(2, 1));
        assertFalse(AppUtil.isAlcoholLimitPerOrderReached(0, 5));
    }

    private static Activity openVendorsAtPrairieArena() throws Exception {
        Activity levels = openVenue("Prairie Arena");
        assertTrue(Host.tap(levels, "Confirm"));
        Host.settle();
        assertTrue(Host.tap(levels, "Confirm"));
        Host.settle();
        return Host.follow(levels);
    }

    private static List<String> shownVendors(Activity vendors) {
        ListView list = vendors.findViewById(R.id.counter_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Counter) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static String cartButton(Activity menu) {
        return ((TextView) menu.findViewById(R.id.btn_actionbar_cart)).getText().toString();
    }

    private static Activity openVenue(String name) throws Exception {
        Activity venues = openFromHome("EAT / SHOP");
        Host.tap(venues, "Venues");
        Host.settle();
        Host.tap(venues, name);
        Host.settle();
        return Host.follow(venues);
    }
}
