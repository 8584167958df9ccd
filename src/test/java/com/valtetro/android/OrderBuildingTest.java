/*
 * Tests building an order inside the module: reaching a venue's or seat's vendors, browsing menus,
 * choosing item options and drink parts, and checking the cart total in the action bar. Every test
 * starts at the arena's coordinates with the frame clock paused. From there it steers from the
 * host home through venue and vendor screens by tapping text or ids, settling after each tap so
 * posted work and loads finish. Some tests change the test server's data mid-flow to model vendors
 * closing or prices changing. Totals are read from the cart button text, so each worked amount
 * includes the vendor's tax and, where charged, its fee and tip.
 */
package com.valtetro.android;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.nba.mobile.Host;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.fragments.MerchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderBuildingTest extends OrderingTestBase {

    @Before
    public void inTheArenaWithFramesPassingAsTheUserWaits() {
        // The menu's featured images rotate without end: frames pass only as the host waits.
        ShadowChoreographer.setPaused(true);
        // Each test starts at these coordinates, the same point the beacon and seat tests in this
        // package use.
        Host.putDeviceAt(35.4634, -97.5151);
    }

    @Test
    public void theVendorListShowsTheOpenVendorsOfTheSeatByDeliveryAndPickup() throws Exception {
        Activity vendors = openPrairieArenaVendors();

        assertTrue(vendors instanceof CountersActivity);
        // The first tab shows only the grill; tapping the second tab by its id lists the three
        // other vendors.
        assertEquals(List.of("Prairie Grill"), shownVendors(vendors));
        assertTrue(Host.tap(vendors, "#btn_second_layout"));
        Host.settle();
        assertEquals(List.of("Summit Bar", "Team Store", "Express Beer"), shownVendors(vendors));
    }

    @Test
    public void aSponsorMealAsksForTheCardAndOpensOnlyForTheSponsorsCard() throws Exception {
        Activity menu = openPrairieGrill();
        assertTrue(Host.tap(menu, "Meals"));
        Host.settle();

        ListView meals = menu.findViewById(R.id.meals_list);
        // The sponsor meal is the first row of the meals tab.
        assertEquals("Hot Dog Combo", ((Item) meals.getAdapter().getItem(0)).getName());

        meals.performItemClick(null, 0, 0);
        Host.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.chase_credit_card)).setText("4111111111111111");
        assertTrue(Host.tap(menu, "OK"));
        Host.settle();
        // This number is refused with a message dialog and no details screen opens; dismissing the
        // dialog lets the next click start fresh.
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
        // The details screen gets the meal under the "clicked_item" extra.
        assertEquals("Hot Dog Combo", ((Item) details.getIntent().getParcelableExtra("clicked_item")).getName());
    }

    @Test
    public void aVenueWithOneOpenVendorGoesStraightToItsMenu() throws Exception {
        Activity menu = openVenue("Riverfront Pavilion");

        assertTrue(menu instanceof MainActivity);
        // With a single open vendor the vendor list is skipped and its menu opens directly,
        // showing the item name and price.
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Fish Tacos"));
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "$11.00"));
    }

    @Test
    public void addingAndRemovingMenuItemsUpdatesTheCartAndItsTotal() throws Exception {
        Activity menu = openVenue("Riverfront Pavilion");

        assertTrue(Host.tap(menu, "#list_btn_add"));
        Host.settle();
        // Total with the tacos alone: $11.00 plus 8.5 % tax is $11.935, shown as $11.94; it is
        // checked again after the removal below.
        String tacosOnly = cartButton(menu);
        assertTrue(Host.tap(menu, "Drinks"));
        Host.settle();
        assertTrue(Host.tap(menu, "#list_btn_add"));
        Host.settle();
        // $11.00 + $4.00 and the vendor's 8.5 % tax
        assertEquals("$16.28", cartButton(menu));
        assertTrue(Host.tap(menu, "#btn_actionbar_cart"));
        Host.settle();
        // The cart button opens the sliding menu's secondary side, where the cart lists the tacos.
        assertTrue(((BaseActivity) menu).getSlidingMenu().isSecondaryMenuShowing());
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Fish Tacos"));

        assertTrue(Host.tap(menu, "#list_btn_remove"));
        Host.settle();
        // The total returns to exactly the tacos-only value, which shows that the remove tap took
        // out the drink.
        assertEquals(tacosOnly, cartButton(menu));
        assertEquals("$11.94", tacosOnly);
    }

    @Test
    public void whenNoVendorIsOpenTheVendorScreenClosesSayingSo() throws Exception {
        Activity venues = openFromHome("EAT / SHOP");
        Host.tap(venues, "Venues");
        Host.settle();
        // The pavilion's one vendor closes while the venue list shows.
        ((ArrayNode) server.venue(2).get("vendors")).removeAll();
        Host.tap(venues, "Riverfront Pavilion");
        Host.settle();
        Activity shown = Host.follow(venues);

        // The venue tap finds no open vendor, shows this toast and does not open the vendor
        // screen.
        assertEquals("Vendors are currently closed!", ShadowToast.getTextOfLatestToast());
        assertFalse(shown.getClass().getName(), shown instanceof CountersActivity);
    }

    @Test
    public void aBuiltDrinkGoesToTheCartAfterTheAgeConsentUntilTheEventsDrinkLimit() throws Exception {
        // Five drinks were ordered earlier at this event; Summit Bar allows six per event.
        SharedPreferencesUtil.putSharedPreferencesInt(RuntimeEnvironment.getApplication(), AppUtil.PER_EVENT_DRINK_LIMIT_QUANTITY, 5);
        // The last alcohol order time is set to now, alongside the stored count of five.
        SharedPreferencesUtil.putSharedPreferencesLong(RuntimeEnvironment.getApplication(), AppUtil.PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER, System.currentTimeMillis());
        Activity vendors = openPrairieArenaVendors();
        assertTrue(Host.tap(vendors, "#btn_second_layout"));
        Host.settle();
        assertTrue(Host.tap(vendors, "Summit Bar"));
        Host.settle();
        Activity menu = Host.follow(vendors);

        buildDrink(menu, "Tonic", "Lime wedge");
        // Before adding, the builder shows $10.00: $9.00 whiskey plus $1.00 tonic, with the
        // garnish free.
        assertEquals("$10.00", ((TextView) menu.findViewById(R.id.total_cost)).getText().toString());
        assertTrue(Host.tap(menu, "Add to cart"));
        Host.settle();
        assertEquals("You must be 21 or older to order alcohol. Please confirm your age.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Only after the age is confirmed does the drink reach the cart.
        assertTrue(Host.tap(menu, "Yes"));
        Host.settle();
        // $9.00 whiskey, $1.00 tonic, the free garnish; 8.5 % tax, the $1.50 fee, the preselected 10 % tip
        assertEquals("$13.35", cartButton(menu));
        // The cart item keeps the alcohol, and the chosen mixer and garnish in separate lists.
        ItemCart drink = ((MenuBaseActivity) menu).mCartInfo.getCartItems().get(0);
        assertEquals("Whiskey", drink.item.getName());
        assertEquals("Tonic", drink.selectedMixerItems.get(0).getName());
        assertEquals("Lime wedge", drink.selectedAdditionalItem.get(0).getName());

        // A second drink would be the seventh at the event, so it is refused and the total stays
        // the same.
        buildDrink(menu, "Cola", null);
        assertTrue(Host.tap(menu, "Add to cart"));
        Host.settle();
        assertEquals("You have reached the limit of alcoholic drinks for this event.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("$13.35", cartButton(menu));
    }

    @Test
    public void anItemWithOptionsGoesFromItsDetailsToTheCartWithThem() throws Exception {
        Activity menu = openPrairieGrill();
        assertTrue(Host.tap(menu, "Hot Dog"));
        Host.settle();
        Activity details = Host.follow(menu);
        assertTrue(details instanceof ItemDetailsActivity);

        Host.tap(details, "Onions +$0.50");
        Host.tap(details, "Chili +$1.50");
        // The two options add $0.50 and $1.50, so the base price is $6.00 and the price shown is
        // $8.00.
        assertEquals("$8.00", ((TextView) details.findViewById(R.id.item_details_price)).getText().toString());
        assertTrue(Host.tap(details, "Add to cart"));
        Host.settle();
        // Adding to the cart closes the details and returns to the same menu activity.
        assertTrue(Host.follow(details) == menu);

        // $8.00 and 8.5 % tax, the $1.50 fee, the preselected 10 % tip
        assertEquals("$10.98", cartButton(menu));
        ItemCart hotDog = ((MenuBaseActivity) menu).mCartInfo.getCartItems().get(0);
        assertEquals("Hot Dog", hotDog.item.getName());
        // Both chosen options are stored as additional items.
        assertEquals(2, hotDog.selectedAdditionalItem.size());
    }

    @Test
    public void theMerchTabShowsItsItemsByCategory() throws Exception {
        Activity vendors = openPrairieArenaVendors();
        assertTrue(Host.tap(vendors, "#btn_second_layout"));
        Host.settle();
        assertTrue(Host.tap(vendors, "Team Store"));
        Host.settle();
        Activity menu = Host.follow(vendors);
        // The merch tab first lists all four items; each category tap narrows the list to that
        // category's items.
        assertEquals(List.of("Home Jersey", "Team Cap", "Foam Finger", "Sticker Pack"), shownMerch(menu));

        assertTrue(Host.tap(menu, "GEAR"));
        Host.settle();
        assertEquals(List.of("Foam Finger"), shownMerch(menu));
        assertTrue(Host.tap(menu, "OTHER"));
        Host.settle();
        assertEquals(List.of("Sticker Pack"), shownMerch(menu));
    }

    @Test
    public void aRestaurantsFoodTypeFilterShowsThatTypesItemsOnly() throws Exception {
        Activity venues = openFromHome("EAT / SHOP");
        assertTrue(Host.tap(venues, "Northfield University"));
        Host.settle();
        Activity restaurants = Host.follow(venues);
        assertTrue(Host.tap(restaurants, "#restaurants_filter_type_button"));
        Host.settle();
        // Sort by name is picked and confirmed before the restaurant is chosen.
        assertTrue(Host.tap(restaurants, "Name (A–Z)"));
        assertTrue(Host.tap(restaurants, "Done"));
        Host.settle();
        assertTrue(Host.tap(restaurants, "Campus Pizza"));
        Host.settle();
        Activity menu = Host.follow(restaurants);
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Iced Tea"));

        assertTrue(Host.tap(menu, "#restaurants_food_type_button"));
        Host.settle();
        // The food type options are the child views of the fragment tagged FILTER_MENU; every
        // child that contains the text Pizza is clicked.
        ViewGroup options = (ViewGroup) ((MenuBaseActivity) menu).getSupportFragmentManager().findFragmentByTag("FILTER_MENU").getView();
        for (int i = 0; i < options.getChildCount(); i++) {
            if (Host.findText(options.getChildAt(i), "Pizza") != null) {
                options.getChildAt(i).performClick();
            }
        }
        Host.settle();

        // The label shows the chosen type, and items of other types, such as the iced tea, leave
        // the menu.
        assertEquals("Pizza", ((TextView) menu.findViewById(R.id.restaurants_food_type_label)).getText().toString());
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Cheese Pizza"));
        assertNull(Host.findText(menu.getWindow().getDecorView(), "Iced Tea"));
    }

    @Test
    public void withItemsOfflineModeOnTheNextVisitShowsTheStoredMenu() throws Exception {
        // With items offline mode on, the first visit stores the menu.
        server.settings().put("itemsOfflineModeEnabled", "y");
        Activity menu = openVenue("Riverfront Pavilion");
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "$11.00"));
        // The kitchen changes the tacos' price after the menu was stored.
        ((ObjectNode) server.venue(2).get("vendors").get(0).get("items").get(0)).put("cost", 12.0);

        // Going back and reopening the venue loads the menu again, and it must come from the
        // stored copy: the price stays $11.00 though the server now says 12.0.
        menu.onBackPressed();
        Host.follow(menu);
        Activity again = openVenue("Riverfront Pavilion");

        assertTrue(again instanceof MainActivity);
        assertNotNull(Host.findText(again.getWindow().getDecorView(), "Fish Tacos"));
        assertNotNull(Host.findText(again.getWindow().getDecorView(), "$11.00"));
    }

    @Test
    public void drinkLimitsCountEqualityAsReachedAndZeroAsNoLimit() {
        // Equal values count as reached and a lower second value does not; a zero first value is
        // not reached even against 5.
        assertTrue(AppUtil.isAlcoholLimitPerOrderReached(2, 2));
        assertFalse(AppUtil.isAlcoholLimitPerOrderReached(2, 1));
        assertFalse(AppUtil.isAlcoholLimitPerOrderReached(0, 5));
    }

    private static List<String> shownVendors(Activity vendors) {
        // Names are read from the counter list's adapter, so rows off screen count too.
        ListView list = vendors.findViewById(R.id.counter_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Counter) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Next step on the shown alcohol, then the mixer and the garnish (if any) from their pickers. */
    private static void buildDrink(Activity menu, String mixer, String garnish) throws Exception {
        assertTrue(Host.tap(menu, "Next step"));
        Host.settle();
        assertTrue(Host.tap(menu, "Add mixer"));
        Host.settle();
        assertTrue(Host.tap(menu, mixer));
        Host.settle();
        // With no garnish the drink goes without one, as the second drink in the limit test does.
        if (garnish != null) {
            assertTrue(Host.tap(menu, "Add garnish"));
            Host.settle();
            assertTrue(Host.tap(menu, garnish));
            Host.settle();
        }
    }

    private static List<String> shownMerch(Activity menu) {
        // Merch items live in the fragment tagged with MerchFragment's simple name, not in the
        // activity's own layout.
        ListView list = ((MainActivity) menu).getSupportFragmentManager()
                .findFragmentByTag(MerchFragment.class.getSimpleName()).getView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Item) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static String cartButton(Activity menu) {
        // The cart button's text is the cart total, which the tests use as the running amount.
        return ((TextView) menu.findViewById(R.id.btn_actionbar_cart)).getText().toString();
    }

    private static Activity openVenue(String name) throws Exception {
        // Opens the Venues tab, then the named venue, and returns whatever screen the venue opens:
        // the menu when only one vendor is open.
        Activity venues = openFromHome("EAT / SHOP");
        Host.tap(venues, "Venues");
        Host.settle();
        Host.tap(venues, name);
        Host.settle();
        return Host.follow(venues);
    }
}
