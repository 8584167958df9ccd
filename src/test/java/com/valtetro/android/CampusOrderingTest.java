/*
 * Drives campus ordering end to end on a tall simulated screen with native graphics. It goes from
 * the home menu to the campus restaurant list, into a menu, through checkout, delivery options,
 * sign-in, adding a campus card and paying, and on to the confirmation. Screens are chained with
 * Host.follow and Host.launch, and returnResult passes results back as Android would deliver them.
 * Steps that touch the key store stop for a lock screen prompt, which confirmLockScreen answers. A
 * few tests call the open-hours parser and the card storage directly. Screens are read through
 * texts, rowTexts and waitForText, and some are saved as PNG files.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belravel.nba.mobile.Host;
import com.google.android.material.tabs.TabLayout;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.fragments.RestaurantInfoFragment;
import com.valtetro.android.fragments.RestaurantsListFragment;
import com.valtetro.android.util.TravelTimeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Campus ordering from the home menu: restaurants, a menu, delivery option, payment and the confirmation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class CampusOrderingTest extends OrderingTestBase {

    /**
     * Every test starts on a device with a key store and a lock screen set up, the state in which
     * the card and payment steps below meet a credential prompt.
     */
    @Before
    public void deviceWithKeyStoreAndLockScreen() {
        Host.secureDevice();
    }

    @After
    public void dropCardStorage() throws Exception {
        // The card storage keeps a static instance holding a database helper; closing that helper
        // and clearing the instance after each test keeps the next test from reusing a database
        // opened in this one.
        Field instance = com.valtetro.android.data.CampusCardsStorage.class.getDeclaredField("currentInstance");
        Field helper = com.valtetro.android.data.CampusCardsStorage.class.getDeclaredField("databaseHelper");
        instance.setAccessible(true);
        helper.setAccessible(true);
        // Tests that never touched the storage leave the instance null, so there is nothing to
        // close.
        if (instance.get(null) != null) {
            ((android.database.sqlite.SQLiteOpenHelper) helper.get(instance.get(null))).close();
        }
        instance.set(null, null);
    }

    @Test
    public void theCampusListsItsRestaurantsOnTheListAndMapTabs() throws Exception {
        RestaurantsActivity restaurants = openCampus();

        assertNotNull(Host.findText(restaurants.getWindow().getDecorView(), "Northfield University"));
        assertEquals(List.of("Greens Bar", "Campus Pizza", "Noodle House", "Night Owl Tacos"), shownRestaurants(restaurants));
        TabLayout tabs = restaurants.findViewById(R.id.tab_layout);
        // The restaurants screen opens on the tab at position 1 with the map frame visible;
        // selecting the tab at position 0 hides the map frame.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, restaurants.findViewById(R.id.restaurants_map_frame).getVisibility());
        tabs.getTabAt(0).select();
        Host.settle();
        assertEquals(View.GONE, restaurants.findViewById(R.id.restaurants_map_frame).getVisibility());
        savePng(restaurants, "restaurants");
    }

    @Test
    public void eachRestaurantShowsTheWalkFromTheUsersLocation() throws Exception {
        // Android starts the service the list binds; Robolectric hands its binder over.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TravelTimeService.class),
                Robolectric.setupService(TravelTimeService.class).onBind(null));
        // The service binding is registered before the campus list opens, since the list binds the
        // service while it loads.
        RestaurantsActivity restaurants = openCampus();
        // Robolectric has no fused location provider: the fix is handed over as the provider would.
        Location campusCentre = new Location("fused");
        campusCentre.setLatitude(35.2058);
        campusCentre.setLongitude(-97.4457);
        ((RestaurantsListFragment) restaurants.getFragmentManager().findFragmentById(R.id.restaurants_list_frame)).gotLocation(campusCentre);

        // One walk time per restaurant, in the list's default order, once the fragment has
        // received the location.
        assertEquals(List.of("8 min", "3 min", "4 min", "23 min"), rowTexts(restaurants, R.id.restaurant_distance));
    }

    @Test
    public void aRestaurantsMenuIsGroupedByFoodTypeWithItsOpenHoursAndTakesItems() throws Exception {
        Activity menu = openRestaurant("Campus Pizza");

        assertTrue(menu instanceof RestaurantFoodListActivity);
        // The menu arrives from the server, so the test waits for its last expected item before
        // reading the screen.
        waitForText(menu, "Garden Salad");
        List<String> shown = texts(menu.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Drinks", "Iced Tea", "Pizza", "Cheese Pizza", "Salads", "Garden Salad")));
        // texts walks the views depth first, so list order follows screen order and the headings
        // must come Drinks, then Pizza, then Salads.
        assertTrue(shown.indexOf("Drinks") < shown.indexOf("Pizza") && shown.indexOf("Pizza") < shown.indexOf("Salads"));
        // Opening the info panel brings the restaurant's address among the visible texts.
        menu.findViewById(R.id.info_open_close_btn).performClick();
        Host.settle();
        assertTrue(texts(menu.getWindow().getDecorView()).contains("120 College Ave"));

        tapInRow(menu, "Garden Salad", R.id.list_btn_add);

        // cart reads the menu screen's own cart object, so the check does not depend on how the
        // cart is displayed.
        assertEquals(1, cart(menu).getCartItems().size());
        assertEquals("Garden Salad", cart(menu).getCartItems().get(0).item.getName());
    }

    @Test
    public void aClosedRestaurantSaysSoAndTakesNothing() throws Exception {
        Activity menu = openRestaurant("Night Owl Tacos");

        // The closed message is shown as soon as the menu opens; it is dismissed so the add button
        // underneath can be tapped.
        assertEquals(getString(R.string.dialog_restaurant_food_list_closed_now),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        tapInRow(menu, "Fish Taco", R.id.list_btn_add);

        assertTrue(cart(menu).getCartItems().isEmpty());
    }

    @Test
    public void aRestaurantWithoutCampusInfoStillOpensItsMenu() throws Exception {
        ((com.fasterxml.jackson.databind.node.ObjectNode) server.venue(3).path("vendors").get(0)).remove("campus_info");

        // Campus info was removed from the first vendor of venue 3 on the server before the list
        // loaded, so this shows the menu still opens without it.
        Activity menu = openRestaurant("Campus Pizza");

        assertTrue(menu instanceof RestaurantFoodListActivity);
        assertNotNull(waitForText(menu, "Garden Salad"));
    }

    @Test
    public void aDeliveryRestaurantsCheckoutAsksForPickupOrADormAndRoom() throws Exception {
        Activity menu = openRestaurant("Campus Pizza");
        tapInRow(menu, "Cheese Pizza", R.id.list_btn_add);

        CampusDeliveryOptionActivity delivery = (CampusDeliveryOptionActivity) checkout(menu);

        Spinner dorms = delivery.findViewById(R.id.delivery_address_dorm);
        // The restaurant's two dorms fill the spinner in order, and saving stays disabled until a
        // room is given.
        assertEquals(2, dorms.getCount());
        assertEquals("Maple Hall", ((com.valtetro.android.data.Dorm) dorms.getItemAtPosition(0)).getName());
        assertEquals("Oak Hall", ((com.valtetro.android.data.Dorm) dorms.getItemAtPosition(1)).getName());
        assertFalse(delivery.findViewById(R.id.btn_save).isEnabled());
        EditText room = delivery.findViewById(R.id.delivery_address_room_number);
        room.setText("12-B");
        // The room field refuses text with a hyphen: setting 12-B leaves it empty, while 214B is
        // kept.
        assertEquals("", room.getText().toString());
        room.setText("214B");
        dorms.setSelection(1);
        Host.settle();
        // Save becomes enabled once a room is typed and a dorm chosen.
        assertTrue(delivery.findViewById(R.id.btn_save).isEnabled());
        savePng(delivery, "delivery-option");
        delivery.findViewById(R.id.btn_save).performClick();
        // Once the delivery choice comes back, the cart holds the order type and the dorm and
        // room, and the menu moves on to the payment card screen.
        returnResult(delivery, menu);

        assertEquals("DELIVERY", cart(menu).getCampusSelectedOrderType());
        assertEquals("Oak Hall", cart(menu).getCampusSelectedDeliveryAddressData().getString("CartInfo.CampusDeliveryAddress.DORM_NAME"));
        assertEquals("214B", cart(menu).getCampusSelectedDeliveryAddressData().getString("CartInfo.CampusDeliveryAddress.DORM_ROOM"));
        assertEquals(SelectMultipleCardsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickupOrderPaidWithANewCampusCardIsConfirmedWithItsMap() throws Exception {
        Activity menu = openRestaurant("Greens Bar");
        tapInRow(menu, "Cobb Salad", R.id.list_btn_add);
        Activity cards = checkout(menu);
        // Checking out while signed out sends the card screen on to login first; signing in
        // returns its result to the card screen.
        Activity login = Host.follow(cards);
        signIn(login, cards);

        Activity editCard = addCampusCard(cards);
        ((EditText) editCard.findViewById(R.id.edit_campus_card_name)).setText("Sam Student");
        ((EditText) editCard.findViewById(R.id.edit_campus_card_number)).setText("6012 3456 7890");
        editCard.findViewById(R.id.edit_campus_card_save).performClick();
        // Saving the card stops for a lock screen confirmation before the edit screen finishes.
        confirmLockScreen(editCard);
        returnResult(editCard, cards);
        // The saved card is listed by its last four digits: 6012 3456 7890 shows as **** 7890.
        assertTrue(Host.tap(waitForText(cards, "**** 7890")));
        cards.findViewById(R.id.confirm_button).performClick();
        // Confirming the payment asks for the lock screen credential again.
        confirmLockScreen(cards);
        returnResult(cards, menu);

        Activity confirmation = Host.follow(menu);
        assertTrue(confirmation instanceof OrderConfirmationActivity);
        List<String> shown = texts(confirmation.getWindow().getDecorView());
        // The confirmation lists the ordered item and the card used, and its order number is
        // filled in.
        assertTrue(shown.toString(), shown.contains("Cobb Salad") && shown.contains("**** 7890"));
        assertFalse(((TextView) confirmation.findViewById(R.id.order_number)).getText().toString().isEmpty());
        savePng(confirmation, "order-confirmation");
        confirmation.findViewById(R.id.order_pickup_full_screen_map).performClick();
        // Tapping the pickup map opens the full screen map.
        assertTrue(Host.follow(confirmation) instanceof OrderConfirmationMapActivity);
    }


    @Test
    public void aSplitPaymentIsAcceptedOnceTheCardsCoverTheTotalAndIsConfirmedPerCard() throws Exception {
        Activity menu = openRestaurant("Greens Bar");
        tapInRow(menu, "Cobb Salad", R.id.list_btn_add);
        CartFragment cart = (CartFragment) ((androidx.fragment.app.FragmentActivity) menu).getSupportFragmentManager()
                .findFragmentByTag(CartFragment.class.getSimpleName());
        cart.getView().findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        // The cart asks for a single method; the screen's split mode opens without that extra.
        Intent split = new Intent(shadowOf(menu).getNextStartedActivity());
        split.removeExtra(SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD);
        Activity cards = Host.launch(split);
        // After sign-in the account's own card, ending in 1111, is listed next to the campus card
        // added below, and the second charge goes to it.
        signIn(Host.follow(cards), cards);
        Activity editCard = addCampusCard(cards);
        ((EditText) editCard.findViewById(R.id.edit_campus_card_name)).setText("Sam Student");
        ((EditText) editCard.findViewById(R.id.edit_campus_card_number)).setText("601234567890");
        editCard.findViewById(R.id.edit_campus_card_save).performClick();
        confirmLockScreen(editCard);
        returnResult(editCard, cards);

        ((TabLayout) cards.findViewById(R.id.tabBar)).getTabAt(1).select();
        // The tab at position 1 is the one where a charge can be typed per card.
        Host.settle();
        setCharge(cards, "**** 7890", "5.00");
        TextView remaining = cards.findViewById(R.id.amount_remaining);
        // The order total is $12.11, so charging $5.00 to the campus card leaves $7.11, and
        // confirm stays disabled while any amount remains.
        assertEquals("Remaining to pay: $7.11", remaining.getText().toString());
        assertFalse(cards.findViewById(R.id.confirm_button).isEnabled());
        setCharge(cards, "1111", "7.11");
        // Charging the remaining $7.11 to the card ending in 1111 brings the charges to $12.11 and
        // enables confirm.
        assertTrue(cards.findViewById(R.id.confirm_button).isEnabled());
        cards.findViewById(R.id.confirm_button).performClick();
        confirmLockScreen(cards);
        java.util.ArrayList<PaymentMethod> paid = shadowOf(cards).getResultIntent()
                .getParcelableArrayListExtra(SelectMultipleCardsActivity.EXTRA_SELECTED_PAYMENT_METHODS);
        // The result carries one payment method per charged card, the campus card first, with its
        // full number in the extra data.
        assertEquals(2, paid.size());
        assertEquals("601234567890", paid.get(0).getExtraData().getString("cardNumber"));
        returnResult(cards, menu);

        Activity confirmation = Host.follow(menu);
        List<String> shown = texts(confirmation.getWindow().getDecorView());
        // The confirmation shows the total and one deduction per card, -$5.00 and -$7.11.
        assertTrue(shown.toString(), shown.containsAll(List.of("$12.11", "-$5.00", "-$7.11")));
    }

    /** Checks the card row showing the text and types the amount to charge it. */
    private static void setCharge(Activity cards, String ending, String amount) throws Exception {
        View row = textEnding(cards.getWindow().getDecorView(), ending);
        assertTrue(ending, Host.tap(row));
        Host.settle();
        // After the tap the main looper is run 100 ms ahead, so any work the row posts with a
        // delay has run before the amount field is looked for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The charge field sits in the card's row, not inside the matched text, so the walk climbs
        // parents until one contains it.
        while (row.findViewById(R.id.card_charge) == null) {
            row = (View) row.getParent();
        }
        ((EditText) row.findViewById(R.id.card_charge)).setText(amount);
        Host.settle();
    }

    /**
     * Depth-first search for the first TextView whose text ends with the given suffix; returns
     * null when none matches, so callers assert on the result.
     */
    private static View textEnding(View view, String ending) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(ending)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textEnding(((ViewGroup) view).getChildAt(i), ending);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void restaurantsSortByEachOrderAndFilterByFoodType() throws Exception {
        RestaurantsActivity restaurants = openCampus();

        // Each sort reorders the whole list: by rating, by votes, and by name in both directions.
        choose(restaurants, R.id.restaurants_filter_type_button, "Rating");
        assertEquals(List.of("Night Owl Tacos", "Campus Pizza", "Noodle House", "Greens Bar"), shownRestaurants(restaurants));
        choose(restaurants, R.id.restaurants_filter_type_button, "Votes");
        assertEquals(List.of("Campus Pizza", "Noodle House", "Greens Bar", "Night Owl Tacos"), shownRestaurants(restaurants));
        choose(restaurants, R.id.restaurants_filter_type_button, "Name (A–Z)");
        assertEquals(List.of("Campus Pizza", "Greens Bar", "Night Owl Tacos", "Noodle House"), shownRestaurants(restaurants));
        choose(restaurants, R.id.restaurants_filter_type_button, "Name (Z–A)");
        assertEquals(List.of("Noodle House", "Night Owl Tacos", "Greens Bar", "Campus Pizza"), shownRestaurants(restaurants));
        // Tapping All, Salads and Tacos leaves only Salads and Tacos selected, as the label shows.
        // Noodle House drops out, and the other three keep the Z to A order chosen last.
        choose(restaurants, R.id.restaurants_food_type_button, "All", "Salads", "Tacos");
        assertEquals(List.of("Night Owl Tacos", "Greens Bar", "Campus Pizza"), shownRestaurants(restaurants));
        assertEquals("Salads, Tacos", ((TextView) restaurants.findViewById(R.id.restaurants_food_type_label)).getText().toString());
        // Tapping the same two again deselects them; with nothing selected the label falls back to
        // All and all four restaurants return.
        choose(restaurants, R.id.restaurants_food_type_button, "Salads", "Tacos");
        assertEquals(4, shownRestaurants(restaurants).size());
        assertEquals("All", ((TextView) restaurants.findViewById(R.id.restaurants_food_type_label)).getText().toString());
    }

    @Test
    public void openHoursOpenTodayOnlyWhenTodayHasHours() throws Exception {
        // Today is read in that zone and shifted to the hours' day numbering with Sunday as 0, so
        // a Wednesday, Calendar day 4, gives 3.
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Los_Angeles"));
        int today = now.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        List<com.valtetro.android.data.CampusInfo.OpenHours> otherDays = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            if (day != today) {
                // The arguments are closing hour, minute and day, then opening hour, minute and
                // day, so each entry runs from 00:00 to 23:59 on one day other than today.
                otherDays.add(new com.valtetro.android.data.CampusInfo.OpenHours(23, 59, day, 0, 0, day));
            }
        }
        RestaurantInfoFragment.OpenHoursParser parser = new RestaurantInfoFragment.OpenHoursParser(RuntimeEnvironment.getApplication());
        TextView line = new TextView(RuntimeEnvironment.getApplication());

        parser.parseOpenHours(otherDays.toArray(new com.valtetro.android.data.CampusInfo.OpenHours[0]));
        assertFalse(parser.isNowOpen());
        // updateOpenText takes the Calendar day, one more than the hours' numbering; matching
        // losed accepts either capital letter.
        parser.updateOpenText(line, today + 1);
        assertTrue(line.getText().toString(), line.getText().toString().contains("losed"));

        parser.parseOpenHours(new com.valtetro.android.data.CampusInfo.OpenHours[]{
                new com.valtetro.android.data.CampusInfo.OpenHours(23, 59, today, 0, 0, today)});
        // The one moment today's all-day hours do not count as open is 23:59 itself, the closing
        // minute, which the second alternative allows for.
        assertTrue(parser.isNowOpen() || now.get(java.util.Calendar.HOUR_OF_DAY) == 23 && now.get(java.util.Calendar.MINUTE) == 59);

        parser.parseOpenHours(null);
        // Null hours are treated as closed.
        assertFalse(parser.isNowOpen());
    }

    @Test
    public void openHoursThatWrapPastTheWeeksEndAreOpenBeforeTheClose() throws Exception {
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Los_Angeles"));
        RestaurantInfoFragment.OpenHoursParser parser = new RestaurantInfoFragment.OpenHoursParser(RuntimeEnvironment.getApplication());

        // Opens at the week's last minute, Saturday 23:59, and closes a week later at 23:58.
        parser.parseOpenHours(new com.valtetro.android.data.CampusInfo.OpenHours[]{
                new com.valtetro.android.data.CampusInfo.OpenHours(23, 58, 6, 23, 59, 6)});

        // Hours that open Saturday 23:59 and wrap round to the next Saturday 23:58 leave only the
        // last minutes of Saturday uncertain, which the alternative allows for.
        assertTrue(parser.isNowOpen() || now.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY
                && now.get(java.util.Calendar.HOUR_OF_DAY) == 23 && now.get(java.util.Calendar.MINUTE) >= 58);
    }

    @Test
    public void aCampusCardIsStoredEncryptedPerUserAndReadBack() throws Exception {
        // A plain activity is enough to host the storage manager and receive its lock screen
        // prompt.
        Activity activity = Robolectric.setupActivity(Activity.class);
        com.valtetro.android.security.SecureStorageManager storage = new com.valtetro.android.security.SecureStorageManager(activity);
        assertTrue(storage.authenticateManager("Campus card", "Confirm"));
        confirmLockScreen(activity);
        // The manager must claim the confirmation's result as its own, returning true.
        assertTrue(storage.onActivityResult(52954, Activity.RESULT_OK, null));
        byte[] card = "Sam Student|3|**** 7890|601234567890".getBytes("UTF-8");

        // The record is keyed by user id and masked card label, with the university id kept beside
        // the encrypted bytes.
        com.valtetro.android.data.CampusCardsStorage.storeCampusCardData(activity, "1001", "**** 7890", 3, storage.encryptData(card), null);

        com.valtetro.android.data.CampusCardsStorage.CampusCardDataWrapper stored =
                com.valtetro.android.data.CampusCardsStorage.readCampusCardDataForId(activity, "1001", "**** 7890");
        assertEquals(3, stored.getUniversityId());
        // What is stored differs from the plain bytes, yet decrypting it gives them back exactly.
        assertFalse(java.util.Arrays.equals(card, stored.getEncodedCardData()));
        assertTrue(java.util.Arrays.equals(card, storage.decryptData(stored.getEncodedCardData())));
        assertEquals(1, com.valtetro.android.data.CampusCardsStorage.getCampusCardIdsForUser(activity, "1001").size());
        // Card ids are kept per user, so another user id finds none.
        assertTrue(com.valtetro.android.data.CampusCardsStorage.getCampusCardIdsForUser(activity, "1002").isEmpty());
        com.valtetro.android.data.CampusCardsStorage.removeCampusCard(activity, "1001", "**** 7890");
        // After removal, reading the same key returns null.
        assertEquals(null, com.valtetro.android.data.CampusCardsStorage.readCampusCardDataForId(activity, "1001", "**** 7890"));
    }

    /**
     * Opens a chooser from a button, taps each option by its label in the given order, then
     * presses its positive button; the chooser is taken to be the most recently added support
     * fragment.
     */
    private static void choose(Activity activity, int button, String... options) throws Exception {
        activity.findViewById(button).performClick();
        Host.settle();
        List<androidx.fragment.app.Fragment> shown = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments();
        View chooser = shown.get(shown.size() - 1).getView();
        for (String option : options) {
            assertTrue(option, Host.tap(Host.findText(chooser, option)));
            Host.settle();
        }
        chooser.findViewById(android.R.id.button1).performClick();
        Host.settle();
    }

    /**
     * The tab at position 0 is selected first, so the name is found in the list and not only on
     * the map.
     */
    private static Activity openRestaurant(String name) throws Exception {
        RestaurantsActivity restaurants = openCampus();
        ((TabLayout) restaurants.findViewById(R.id.tab_layout)).getTabAt(0).select();
        Host.settle();
        assertTrue(Host.tap(waitForText(restaurants, name)));
        Host.settle();
        return Host.follow(restaurants);
    }

    /** The cart slides in from the action bar's cart button, and its checkout is tapped. */
    private static Activity checkout(Activity menu) throws Exception {
        // The cart button opens the sliding menu's secondary side, and the cart fragment is then
        // found by its class name tag.
        menu.findViewById(R.id.btn_actionbar_cart).performClick();
        assertTrue(((BaseActivity) menu).getSlidingMenu().isSecondaryMenuShowing());
        CartFragment cart = (CartFragment) ((androidx.fragment.app.FragmentActivity) menu).getSupportFragmentManager()
                .findFragmentByTag(CartFragment.class.getSimpleName());
        cart.getView().findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        // The screen that checkout started is launched so the test can drive it.
        return Host.launch(shadowOf(menu).getNextStartedActivity());
    }

    private static com.valtetro.android.data.CartInfo cart(Activity menu) throws Exception {
        // Reads the menu screen's private cart field by reflection.
        Field field = MenuBaseActivity.class.getDeclaredField("mCartInfo");
        field.setAccessible(true);
        return (com.valtetro.android.data.CartInfo) field.get(menu);
    }

    /**
     * Logs in with the test account and hands the login result back to the screen that asked for
     * it.
     */
    private static void signIn(Activity login, Activity asking) throws Exception {
        ((EditText) login.findViewById(R.id.edit_email)).setText("sam@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("thunder123");
        login.findViewById(R.id.btn_login).performClick();
        Host.settle();
        returnResult(login, asking);
    }

    /**
     * Taps the add-payment label, picks the first entry of the dialog's list, which must be Campus
     * card, and follows on to the card edit screen.
     */
    private static Activity addCampusCard(Activity cards) throws Exception {
        assertTrue(Host.tap(waitForText(cards, getString(R.string.label_add_new_payment_method))));
        android.widget.ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Campus card", options.getAdapter().getItem(0).toString());
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Host.settle();
        return Host.follow(cards);
    }

    /** The device asks for its lock screen credential, and the user gives it. */
    private static void confirmLockScreen(Activity activity) throws Exception {
        Host.settle();
        // The prompt is the last screen started for a result, and answering OK stands for the user
        // entering the credential.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.getAction());
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        Host.settle();
    }

    /** Android hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity finished, Activity asking) throws Exception {
        assertTrue(finished.isFinishing());
        // receiveResult matches the intent against those the asking screen started, so the
        // finished screen's own intent is passed along with its result code and data.
        shadowOf(asking).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.settle();
    }

    private static void tapInRow(Activity activity, String title, int button) throws Exception {
        View row = waitForText(activity, title);
        // Climbs from the title text to the nearest ancestor that contains the button, so the tap
        // lands on the button in that title's row.
        while (row.findViewById(button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(button).performClick();
        Host.settle();
    }

    /** The stand-in answers over HTTP: a busy machine may take a few rounds. */
    private static View waitForText(Activity activity, String text) throws Exception {
        // Up to 20 rounds, each settling and running the main looper 100 ms ahead, about 2 seconds
        // of simulated time; the result is null if the text never shows.
        for (int i = 0; i < 20 && Host.findText(activity.getWindow().getDecorView(), text) == null; i++) {
            Host.settle();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return Host.findText(activity.getWindow().getDecorView(), text);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Invisible and gone views are skipped along with their whole subtrees, and empty texts
        // are left out, so only readable text is collected.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Each call starts again from the home menu at the same location and follows screens up to 20
     * times until the venues list appears, then taps the campus.
     */
    private static RestaurantsActivity openCampus() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        Activity venues = openFromHome("EAT / SHOP");
        for (int i = 0; i < 20 && !(venues instanceof VenuesActivity); i++) {
            Host.settle();
            venues = Host.follow(venues);
        }
        assertTrue(Host.tap(waitForText(venues, "Northfield University")));
        Host.settle();
        return (RestaurantsActivity) Host.follow(venues);
    }

    private static List<String> shownRestaurants(Activity restaurants) {
        return rowTexts(restaurants, R.id.restaurant_name);
    }

    private static List<String> rowTexts(Activity restaurants, int id) {
        // The list frame's first child is the RecyclerView; each position is bound into a fresh
        // holder, so rows not laid out on screen are read too.
        RecyclerView list = (RecyclerView) ((ViewGroup) restaurants.findViewById(R.id.restaurants_list_frame)).getChildAt(0);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(id)).getText().toString());
        }
        return names;
    }

    private static void savePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 480 by 800, so every picture has the same
        // size whatever the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The picture is written as a PNG under target, named after the given label.
        try (FileOutputStream out = new FileOutputStream(new File("target/issue-9-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
