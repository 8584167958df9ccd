/*
 * Drives whole checkouts through the app's screens and then checks what they show against what the
 * server holds. Helpers open a vendor menu, log in, fill the cart by reflection, and answer
 * dialogs. Each dialog step is followed by Host.settle so queued work runs before the next
 * assertion. Orders are read back over HTTP with get, and card-type detection and a screenshot
 * helper round it out.
 */
package com.valtetro.android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belravel.nba.mobile.Host;
import com.valtetro.android.data.CheckoutEventDescriptor;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.User;
import com.valtetro.android.fragments.CartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets picture draw real pixels into its bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutModuleTest extends OrderingTestBase {

    @Test
    public void aMemberChecksOutWithTheStoredCardAndTheServerHoldsTheOrder() throws Exception {
        Activity confirmation = checkOutAsSam();

        assertTrue(confirmation instanceof ConfirmationActivity);
        String orders = get("users/1001/orders");
        // The greedy leading .* makes this capture the last confirmation code in the reply; if no
        // code is present, the whole reply is left unchanged.
        String code = orders.replaceAll(".*\"confirmation_code\":\"(\\w+)\".*", "$1");
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), code));
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "1111"));
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "$20.62"));
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "Pickup at: North gate window"));
        assertTrue(orders, orders.contains("\"order_total\":20.62"));
        assertTrue(orders, orders.contains("\"name\":\"Fish Tacos\""));
        // The lazy .*? ties the quantity to the nearest one after Lemonade, so the two Lemonade
        // adds must have merged into one line of 2.
        assertTrue(orders, orders.matches(".*\"name\":\"Lemonade\".*?\"quantity\":2.*"));
        picture(confirmation, "target/confirmation.png");
    }

    @Test
    public void theReceiptIsEmailedFromTheConfirmation() throws Exception {
        Activity confirmation = checkOutAsSam();

        // A null answer confirms the dialog the email button opens without typing into it.
        confirmation.findViewById(R.id.layout_send_email_btn).performClick();
        Host.settle();
        answer(null);

        assertEquals(1, server.mail("sam@example.com").size());
    }

    /** Sam (stored VISA 1111) orders tacos and two lemonades at Riverfront Pavilion, paying with the saved card. */
    private Activity checkOutAsSam() throws Exception {
        Activity main = openVendorMenu(1);
        logIn("sam@example.com", "thunder123");
        addToCart(main, "Fish Tacos", "Lemonade", "Lemonade");
        // The phone-state permission is granted before checkout, as the guest test also does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        cart(main).getView().findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        // The first checkout dialog takes the phone number; the saved-card question only follows
        // after it.
        answer("405-555-0142");
        assertEquals("Pay with your saved card XXXX1111?", message());
        answer(null);
        return until(main, ConfirmationActivity.class);
    }

    @Test
    public void aMemberPaysWithANewCardThatThePaymentServiceTokenisesForTheSeat() throws Exception {
        Activity confirmation = payWithANewCard("5555555555554444", "Hot Dog", "Nachos");

        assertTrue(confirmation instanceof ConfirmationActivity);
        View shown = confirmation.getWindow().getDecorView();
        assertNotNull(Host.findText(shown, "4444"));
        assertNotNull(Host.findText(shown, "100 Level/101/A/1"));
        String orders = get("users/1002/orders");
        assertTrue(orders, orders.contains("\"order_mode\":\"DELIVERY\""));
        assertTrue(orders, orders.contains("\"name\":\"Hot Dog\"") && orders.contains("\"name\":\"Nachos\""));
        // Greedy matching again takes the last order_total in the reply, and the confirmation must
        // show that amount with a dollar sign.
        String total = orders.replaceAll(".*\"order_total\":([0-9.]+).*", "$1");
        assertNotNull(Host.findText(shown, "$" + total));
    }

    @Test
    public void aNewCardOfATypeTheAppDoesNotKnowIsStillConfirmed() throws Exception {
        Activity confirmation = payWithANewCard("2223000048400011", "Hot Dog");

        assertTrue(confirmation instanceof ConfirmationActivity);
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "0011"));
    }

    /** Jamie orders the items at Prairie Grill to the seat and pays with a new card of that number. */
    private Activity payWithANewCard(String number, String... items) throws Exception {
        Activity main = openPrairieGrill();
        logIn("jamie@example.com", "courtside8");
        addToCart(main, items);

        cart(main).getView().findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        // The checkout first asks a question answered Yes here; the orders that follow carry
        // DELIVERY mode and show a seat.
        assertTrue(Host.tap(main, "Yes"));
        Host.settle();
        answer("405-555-0199");
        // Host.follow returns the activity the last step started, here the card form.
        Activity card = Host.follow(main);
        assertTrue(card instanceof PaymentProfileActivity);
        ((TextView) card.findViewById(R.id.edit_card_number)).setText(number);
        ((TextView) card.findViewById(R.id.edit_exp_month)).setText("09");
        ((TextView) card.findViewById(R.id.edit_exp_year)).setText("29");
        // Saving the new card places the order too; no further dialog is answered before the
        // confirmation.
        card.findViewById(R.id.btn_save).performClick();
        return until(card, ConfirmationActivity.class);
    }

    @Test
    public void aGuestPaysByCardAndAMalformedCardIsRefused() throws Exception {
        Activity main = openVendorMenu(1);
        addToCart(main, "Fish Tacos");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        cart(main).getView().findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        // With no one logged in, confirming this dialog without a phone number leads to the guest
        // card form.
        answer(null);
        Activity guest = Host.follow(main);
        assertTrue(guest instanceof GuestPaymentActivity);
        ((TextView) guest.findViewById(R.id.edit_exp_month)).setText("11");
        ((TextView) guest.findViewById(R.id.edit_exp_year)).setText("28");
        ((TextView) guest.findViewById(R.id.edit_email)).setText("pat@example.com");
        ((TextView) guest.findViewById(R.id.edit_name)).setText("Pat Quinn");

        ((TextView) guest.findViewById(R.id.edit_card_number)).setText("4111111111");
        // A ten-digit number keeps Continue disabled, so the length is checked as the user types.
        assertTrue(!guest.findViewById(R.id.btn_continue).isEnabled());
        ((TextView) guest.findViewById(R.id.edit_card_number)).setText("4111111111111112");
        guest.findViewById(R.id.btn_continue).performClick();
        Host.settle();
        assertEquals("The card number is not valid", message());
        // The refusal dialog is dismissed so the next message and answer calls reach the next
        // dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) guest.findViewById(R.id.edit_card_number)).setText("378282246310005");
        guest.findViewById(R.id.btn_continue).performClick();
        Activity confirmation = until(guest, ConfirmationActivity.class);

        assertTrue(confirmation instanceof ConfirmationActivity);
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "0005"));
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "$11.94"));
        // The guest's order is read back under user 1003.
        String orders = get("users/1003/orders");
        assertTrue(orders, orders.contains("\"order_total\":11.94") && orders.contains("\"name\":\"Fish Tacos\""));
    }

    @Test
    public void aPromoCodeDiscountsTheCartAndTheOrderAndAnUnknownOneShowsItsMessage() throws Exception {
        Activity main = openPrairieGrill();
        logIn("sam@example.com", "thunder123");
        addToCart(main, "Hot Dog", "Nachos");
        View cart = cart(main).getView();

        ((TextView) cart.findViewById(R.id.promo_edit_text)).setText("BOGUS");
        cart.findViewById(R.id.apply_promo_btn).performClick();
        Host.settle();
        assertEquals("Promo code BOGUS is not valid", message());
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) cart.findViewById(R.id.promo_edit_text)).setText("WELCOME10");
        cart.findViewById(R.id.apply_promo_btn).performClick();
        Host.settle();

        // $14.50 less 10 %, a 10 % tip on that (1.305, rounded half to even), the $1.50 fee and 8.5 % tax on the discounted subtotal
        assertEquals("-$1.45", ((TextView) cart.findViewById(R.id.discount)).getText().toString());
        // 8.5 % of 13.05 is 1.10925, shown as $1.11; with the tip at 1.30, 13.05 + 1.30 + 1.50 +
        // 1.11 = 16.96.
        assertEquals("$1.11", ((TextView) cart.findViewById(R.id.tax)).getText().toString());
        assertEquals("$1.50", ((TextView) cart.findViewById(R.id.fee)).getText().toString());
        assertEquals("$16.96", ((TextView) cart.findViewById(R.id.total)).getText().toString());
        cart.findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        assertTrue(Host.tap(main, "Yes"));
        Host.settle();
        answer("405-555-0142");
        answer(null);
        until(main, ConfirmationActivity.class);
        // The server keeps the discounted subtotal, 14.50 − 1.45 = 13.05, and the promo's id next
        // to the total.
        assertTrue(get("users/1001/orders").matches(".*\"order_total\":16.96,\"order_subtotal\":13.05.*\"promo_id\":\"501\".*"));
    }

    @Test
    public void aQuickOrderLogsInPaysTellsTheHostAndCountsTheDrinksForTheEvent() throws Exception {
        List<CheckoutEventDescriptor> heard = new ArrayList<>();
        Activity vendors = openPrairieArenaVendors();
        // The observer is set before the order so that the one checkout event is caught in heard.
        AppetizeSession.getInstance(vendors).setCheckoutObserver(heard::add);
        Activity quick = quickOrderAtExpressBeer(vendors);
        assertTrue(quick instanceof FastOrderActivity);
        assertTrue(Host.tap(quick, "#btn_add"));
        Host.settle();
        // Only the first add opens a dialog to confirm; the second add goes straight through.
        answer(null);
        assertTrue(Host.tap(quick, "#btn_add"));
        Host.settle();

        quick.findViewById(R.id.btn_instant_order).performClick();
        // Ordering while logged out opens the login screen, and following it back resumes the
        // order.
        Activity login = Host.follow(quick);
        ((TextView) login.findViewById(R.id.edit_email)).setText("sam@example.com");
        ((TextView) login.findViewById(R.id.edit_password)).setText("thunder123");
        login.findViewById(R.id.btn_login).performClick();
        Host.settle();
        Host.follow(login);
        // In this flow the saved-card question comes before the phone number, the reverse of the
        // cart checkout.
        assertEquals("Pay with your saved card XXXX1111?", message());
        answer(null);
        answer("405-555-0142");
        Activity confirmation = until(quick, ConfirmationActivity.class);

        assertTrue(confirmation instanceof ConfirmationActivity);
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "Pickup at: Section 110"));
        // two lagers at $9.00, the $1.50 fee and 8.5 % tax
        assertTrue(get("users/1001/orders").matches(".*\"order_total\":21.03,.*\"name\":\"Draft Lager\".*?\"quantity\":2.*"));
        assertEquals(1, heard.size());
        // The event carries the same total the server stored and the vendor's id.
        assertEquals(21.03, heard.get(0).getTotalAmount(), 0.001);
        assertEquals(14L, heard.get(0).getVendorId());
        // the two drinks now count towards the vendor's six per event
        assertTrue(AppUtil.isPerEventDrinkLimitReached(quick, 6, 4));
        assertTrue(!AppUtil.isPerEventDrinkLimitReached(quick, 6, 3));
    }

    @Test
    public void aQuickOrderRefreshedWithADrinkInTheCartStillCountsIt() throws Exception {
        Activity quick = quickOrderAtExpressBeer(openPrairieArenaVendors());
        assertTrue(Host.tap(quick, "#btn_add"));
        Host.settle();
        answer(null);

        // Reads SwipeRefreshLayout's private listener by reflection so the refresh runs as a swipe
        // would start it.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(quick.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        Host.settle();

        // After the list reloads, the first item still shows one in the cart.
        assertEquals(1, ((Item) ((ListView) quick.findViewById(R.id.fast_item_list)).getAdapter().getItem(0)).getInCart());
    }

    @Test
    public void thePaymentSettingsShowTheStoredCardAndSaveANewOne() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        Activity venues = until(openFromHome("EAT / SHOP"), VenuesActivity.class);
        logIn("sam@example.com", "thunder123");

        AppetizeSession.getInstance(venues).openPaymentSettingsModule(venues);
        Activity settings = Host.follow(venues);
        assertTrue(settings instanceof PaymentProfileActivity);
        // The stored card shows masked with only its last four digits.
        assertEquals("XXXX1111", ((TextView) settings.findViewById(R.id.edit_card_number)).getText().toString());
        assertEquals(settings.getString(R.string.modify_payment_method), ((TextView) settings.findViewById(R.id.sub_title)).getText().toString());
        assertEquals("30", ((TextView) settings.findViewById(R.id.edit_exp_year)).getText().toString());
        // Pressing modify opens the fields to a new card before they are filled.
        settings.findViewById(R.id.btn_modify).performClick();
        ((TextView) settings.findViewById(R.id.edit_card_number)).setText("6011000990139424");
        ((TextView) settings.findViewById(R.id.edit_exp_month)).setText("07");
        ((TextView) settings.findViewById(R.id.edit_exp_year)).setText("31");
        settings.findViewById(R.id.btn_save).performClick();
        Host.settle();

        // A save that finishes the screen means the server accepted the card.
        assertTrue(settings.isFinishing());
        String profile = get("users/1001/payment_profile");
        // The server keeps the new card masked to its last four digits, and the expiry as MM/YY.
        assertTrue(profile, profile.contains("\"card_number\":\"XXXX9424\"") && profile.contains("\"expiration_date\":\"07/31\""));
        // The locally stored user shows the new masked card as well.
        assertEquals("XXXX9424", new User(settings).getCreditCard());
    }

    @Test
    public void cardTypesAreToldByTheirNumbers() {
        assertEquals(AppUtil.CreditCardType.VISA, AppUtil.CreditCardType.getCardType("4111111111111111"));
        assertEquals(AppUtil.CreditCardType.MASTERCARD, AppUtil.CreditCardType.getCardType("5500000000000004"));
        assertEquals(AppUtil.CreditCardType.AMEX, AppUtil.CreditCardType.getCardType("340000000000009"));
        assertEquals(AppUtil.CreditCardType.DINERS_CLUB, AppUtil.CreditCardType.getCardType("30000000000004"));
        assertEquals(AppUtil.CreditCardType.DISCOVER, AppUtil.CreditCardType.getCardType("6011000000000004"));
        assertEquals(AppUtil.CreditCardType.JCB, AppUtil.CreditCardType.getCardType("3530111333300000"));
        // A number whose prefix matches no known type gives null instead of a type.
        assertEquals(null, AppUtil.CreditCardType.getCardType("9111111111111111"));
        // isAmex also accepts the card type's long name, not only AMEX.
        assertTrue(AppUtil.CreditCardType.isAmex("AMERICAN EXPRESS"));
    }

    /** Home → EAT / SHOP → the Venues tab → Riverfront Pavilion (one vendor, no seats) → its menu. */
    private static Activity openVendorMenu(int venue) throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        Activity venues = until(openFromHome("EAT / SHOP"), VenuesActivity.class);
        // The Venues tab must be open before the venue list is read.
        venues.findViewById(R.id.btn_venues_layout).performClick();
        Host.settle();
        ListView list = venues.findViewById(R.id.venue_list);
        // Builds the row for the position from the adapter and clicks it, relying on the row's own
        // click listener rather than the list's item click.
        list.getAdapter().getView(venue, null, list).performClick();
        return until(venues, MainActivity.class);
    }

    private static void logIn(String email, String password) throws Exception {
        AppetizeSession.loginOrRegisterUserWithEmail(email, password, null, null, RuntimeEnvironment.getApplication(),
                new User.UserLoginResponseHandler() {
                    @Override
                    public void onSuccess(User user) {
                    }

                    @Override
                    public void onFailure(Throwable exception, String message) {
                        // A failed login throws, so a wrong email or password fails the test at
                        // once.
                        throw new AssertionError(message);
                    }
                });
        // Settling lets the login finish before the caller adds items or checks out.
        Host.settle();
    }

    /** Puts the menu's items into the cart as the menu does (MainActivity.onAddItem → the cart's controller). */
    @SuppressWarnings("unchecked")
    private static void addToCart(Activity main, String... names) throws Exception {
        // The menu's items are private, so they are read by reflection from the field
        // MenuBaseActivity declares.
        Field field = MenuBaseActivity.class.getDeclaredField("mAllItems");
        field.setAccessible(true);
        for (String name : names) {
            for (Item item : (ArrayList<Item>) field.get(main)) {
                // Every item with the name is added, quantity 1 each; a repeated name adds it
                // again, and an unknown name adds nothing without failing.
                if (name.equals(item.getName())) {
                    ((MainActivity) main).onAddItem(new ItemCart(item, 1, null, null, null));
                }
            }
        }
        Host.settle();
    }

    private static CartFragment cart(Activity main) {
        // The cart fragment is found by its simple class name as tag; if none is attached this
        // returns null, and the caller's getView throws.
        Fragment fragment = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        return (CartFragment) fragment;
    }

    private static Activity quickOrderAtExpressBeer(Activity vendors) throws Exception {
        // The second tab on the vendors screen lists the quick-order vendors.
        assertTrue(Host.tap(vendors, "#btn_second_layout"));
        Host.settle();
        assertTrue(Host.tap(vendors, "Express Beer"));
        return until(vendors, FastOrderActivity.class);
    }

    /** Types the text into the dialog showing (if given) and confirms it. */
    private static void answer(String text) throws Exception {
        // Takes the most recently shown dialog, which must be an androidx AlertDialog or the cast
        // throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((TextView) dialog.findViewById(R.id.phone_edit_text)).setText(text);
        }
        // The positive button confirms; Host.settle then runs whatever the answer starts, often
        // the next dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Dialogs without a plain message view give null, so assertEquals reports the mismatch
        // instead of throwing.
        return message == null ? null : message.getText().toString();
    }

    private String get(String path) throws Exception {
        // The base URL comes from a system property and the path is appended as is, so the
        // property must end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("valtetro.api.url") + path).openConnection();
        c.setRequestProperty("X-AUTH-TOKEN", "thunder-api-token");
        // Error replies are read from the error stream, so a failed request returns its body as
        // text rather than throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void picture(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Lays the window out at exactly 480 × 800 before drawing, as a screen-free test has not
        // measured it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality argument has no effect; the target directory must
            // already exist or opening the file throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
