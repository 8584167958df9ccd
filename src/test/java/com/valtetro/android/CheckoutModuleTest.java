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

import com.belravel.nba.mobile.Host;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutModuleTest extends OrderingTestBase {

    @Test
    public void aMemberChecksOutWithTheStoredCardAndTheServerHoldsTheOrder() throws Exception {
        Activity confirmation = checkOutAsSam();

        assertTrue(confirmation instanceof ConfirmationActivity);
        String orders = get("users/1001/orders");
        String code = orders.replaceAll(".*\"confirmation_code\":\"(\\w+)\".*", "$1");
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), code));
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "1111"));
        assertNotNull(Host.findText(confirmation.getWindow().getDecorView(), "$20.62"));
        assertTrue(orders, orders.contains("\"order_total\":20.62"));
        assertTrue(orders, orders.contains("\"name\":\"Fish Tacos\""));
        assertTrue(orders, orders.matches(".*\"name\":\"Lemonade\".*?\"quantity\":2.*"));
        picture(confirmation, "target/confirmation.png");
    }

    @Test
    public void theReceiptIsEmailedFromTheConfirmation() throws Exception {
        Activity confirmation = checkOutAsSam();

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        cart(main).getView().findViewById(R.id.btn_checkout).performClick();
        Host.settle();
        answer("405-555-0142");
        assertEquals("Pay with your saved card XXXX1111?", message());
        answer(null);
        return until(main, ConfirmationActivity.class);
    }

    @Test
    public void cardTypesAreToldByTheirNumbers() {
        assertEquals(AppUtil.CreditCardType.VISA, AppUtil.CreditCardType.getCardType("4111111111111111"));
        assertEquals(AppUtil.CreditCardType.MASTERCARD, AppUtil.CreditCardType.getCardType("5500000000000004"));
        assertEquals(AppUtil.CreditCardType.AMEX, AppUtil.CreditCardType.getCardType("340000000000009"));
        assertEquals(AppUtil.CreditCardType.DINERS_CLUB, AppUtil.CreditCardType.getCardType("30000000000004"));
        assertEquals(AppUtil.CreditCardType.DISCOVER, AppUtil.CreditCardType.getCardType("6011000000000004"));
        assertEquals(AppUtil.CreditCardType.JCB, AppUtil.CreditCardType.getCardType("3530111333300000"));
        assertEquals(null, AppUtil.CreditCardType.getCardType("9111111111111111"));
        assertTrue(AppUtil.CreditCardType.isAmex("AMERICAN EXPRESS"));
    }

    /** Home → EAT / SHOP → the Venues tab → Riverfront Pavilion (one vendor, no seats) → its menu. */
    private static Activity openVendorMenu(int venue) throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        Activity venues = until(openFromHome("EAT / SHOP"), VenuesActivity.class);
        venues.findViewById(R.id.btn_venues_layout).performClick();
        Host.settle();
        ListView list = venues.findViewById(R.id.venue_list);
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
                        throw new AssertionError(message);
                    }
                });
        Host.settle();
    }

    /** Puts the menu's items into the cart as the menu does (MainActivity.onAddItem → the cart's controller). */
    @SuppressWarnings("unchecked")
    private static void addToCart(Activity main, String... names) throws Exception {
        Field field = MenuBaseActivity.class.getDeclaredField("mAllItems");
        field.setAccessible(true);
        for (String name : names) {
            for (Item item : (ArrayList<Item>) field.get(main)) {
                if (name.equals(item.getName())) {
                    ((MainActivity) main).onAddItem(new ItemCart(item, 1, null, null, null));
                }
            }
        }
        Host.settle();
    }

    private static CartFragment cart(Activity main) {
        Fragment fragment = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        return (CartFragment) fragment;
    }

    /** Types the text into the dialog showing (if given) and confirms it. */
    private static void answer(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((TextView) dialog.findViewById(R.id.phone_edit_text)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("valtetro.api.url") + path).openConnection();
        c.setRequestProperty("X-AUTH-TOKEN", "thunder-api-token");
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void picture(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Follows the screens that open until one of the given type shows, waiting for the stand-in. */
    static Activity until(Activity activity, Class<? extends Activity> type) throws Exception {
        for (int i = 0; i < 10 && !type.isInstance(activity); i++) {
            Host.settle();
            activity = Host.follow(activity);
        }
        return activity;
    }
}
