/*
 * Checks the cart controller's money sums against figures worked by hand. A counter's settings are
 * read from JSON, lines are added through a helper, and subtotal, tip, fees, tax and total are
 * each compared; a card type set afterwards changes the fees on the same controller, and a second
 * controller shows how a half cent rounds.
 */
package com.valtetro.android;

import com.belravel.nba.mobile.Host;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.belravel.nba.mobile.Host;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/** The cart's sums with the settings the stand-in serves: lines, tip, flat fee, tax on the subtotal, the Amex fee waiver. */
@RunWith(RobolectricTestRunner.class)
public class CartTotalsTest extends OrderingTestBase {

    /**
     * Ignores JSON keys that Counter or Item do not map, so the fixtures carry only the keys the
     * sums use.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Test
    public void linesTipFeeAndTaxMakeTheTotalAndAnAmexCardWaivesTheFee() throws Exception {
        Host.putDeviceAt(35.4634, -97.5151);
        until(openFromHome("EAT / SHOP"), VenuesActivity.class);
        Counter grill = JSON.readValue("{\"id\":11,\"fee\":1,\"fee_in_percent\":0,\"convince_fee\":1.5,"
                + "\"collected_tax_rate\":8.5,\"tax_on_total\":1,\"tax_on_fee\":0,\"tax_on_tip\":0}", Counter.class);
        CartInfo cart = new CartInfo(CartInfo.Tip.TEN, 0, new Venue(), grill, null);
        CartCheckoutController controller = new CartCheckoutController(RuntimeEnvironment.getApplication(), cart);

        controller.addCartItem(line(1101, 6.0));
        controller.addCartItem(line(1102, 8.0));
        controller.addCartItem(line(1101, 6.0));

        // Item 1101 added twice still leaves two entries, so a repeated item joins its earlier
        // line: 6 × 2 + 8 = 20.00.
        assertEquals(2, cart.getCartItems().size());
        // compareTo is used rather than equals, because BigDecimal.equals also weighs scale and
        // would tell 20.00 from 20.0.
        assertEquals(0, new BigDecimal("20.00").compareTo(controller.getSubtotal()));
        // Tip 10 % of 20.00 = 2.00, flat fee 1.50, tax 8.5 % of the subtotal alone = 1.70; 20.00 +
        // 2.00 + 1.50 + 1.70 = 25.20.
        assertEquals(0, new BigDecimal("2.00").compareTo(controller.getTip()));
        assertEquals(0, new BigDecimal("1.50").compareTo(controller.getFees()));
        assertEquals(0, new BigDecimal("1.70").compareTo(controller.getTax()));
        assertEquals(0, new BigDecimal("25.20").compareTo(controller.getTotal()));

        controller.setCardType("AMEX");
        assertEquals(0, BigDecimal.ZERO.compareTo(controller.getFees()));
        // The tip is rounded the same way, giving 4.35 + 0.44 + 0.44 = 5.23 with no fee.
        assertEquals(0, new BigDecimal("23.70").compareTo(controller.getTotal()));

        // 10 % of a 4.35 line is half a cent: 0.435 is rounded to even, 0.44.
        Counter tenPercent = JSON.readValue("{\"id\":12,\"fee\":0,\"collected_tax_rate\":10,\"tax_on_total\":1}", Counter.class);
        CartCheckoutController decimal = new CartCheckoutController(RuntimeEnvironment.getApplication(),
                new CartInfo(CartInfo.Tip.TEN, 0, new Venue(), tenPercent, null));
        decimal.addCartItem(line(1103, 4.35));
        assertEquals(0, new BigDecimal("0.44").compareTo(decimal.getTax()));
        assertEquals(0, new BigDecimal("5.23").compareTo(decimal.getTotal()));
    }

    /**
     * The double goes straight into the JSON text, so each line is one item with no additional
     * items.
     */
    private static ItemCart line(long id, double cost) throws Exception {
        Item item = JSON.readValue("{\"id\":" + id + ",\"cost\":" + cost + ",\"additional_items\":[]}", Item.class);
        return new ItemCart(item, 0, null, null, null);
    }
}
