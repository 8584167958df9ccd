/*
 * Checks the MY ORDERS screen against the orders the test ordering server returns for the
 * signed-in member. The @Before step places the device, opens EAT / SHOP so the module's session
 * exists, and signs in through the module's login screen. It then opens the home menu again on MY
 * ORDERS and keeps that screen in orders. One test reads the current-orders list and opens an
 * order's detail fragment. The other switches to the past tab and checks how past orders are
 * grouped into venue cards and opened.
 */
package com.valtetro.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belravel.nba.mobile.Host;
import com.valtetro.android.data.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The home menu's MY ORDERS: the signed-in member's current and past orders and an order's detail. */
@RunWith(RobolectricTestRunner.class)
public class RecentOrdersModuleTest extends OrderingTestBase {

    private Activity orders;

    /** Sam logs in through the module, then opens MY ORDERS from the home menu. */
    @Before
    public void logInAndOpenMyOrders() throws Exception {
        // Places the device at the arena coordinates before EAT / SHOP opens; VenuesModuleTest
        // shows that without them the launcher shows an overlay instead of the venues screen.
        Host.putDeviceAt(35.4634, -97.5151);
        Activity venues = openFromHome("EAT / SHOP");
        // The session is taken from the venues screen just opened, and openSigninModule starts the
        // login screen that Host.follow returns on the next line.
        AppetizeSession.getInstance(venues).openSigninModule(venues);
        Activity login = Host.follow(venues);
        ((TextView) login.findViewById(R.id.edit_email)).setText("sam@example.com");
        ((TextView) login.findViewById(R.id.edit_password)).setText("thunder123");
        // settle lets the login request and its reply finish before the home menu is opened again,
        // so MY ORDERS opens for a signed-in member.
        login.findViewById(R.id.btn_login).performClick();
        Host.settle();

        // openFromHome launches HomeActivity afresh instead of going back, then taps MY ORDERS and
        // follows the screen it starts.
        orders = openFromHome("MY ORDERS");
        assertTrue(orders instanceof RecentOrdersActivity);
    }

    @Test
    public void myOrdersShowsTheOrderInProgressAndItsDetail() throws Exception {
        ListView current = orders.findViewById(R.id.current_orders_list);
        // Exactly one current order is expected, so item 0 is that order; its values are used
        // below to build the expected texts of the detail.
        assertEquals(1, current.getAdapter().getCount());
        Order order = (Order) current.getAdapter().getItem(0);
        assertEquals("IN_PROGRESS", order.getOrder_status());
        // getView with a null convertView inflates a new row, so its texts can be read without the
        // ListView being laid out.
        View row = current.getAdapter().getView(0, null, current);
        assertEquals("Prairie Arena", text(row, R.id.current_order_venue));
        // The row joins the order's item names with a comma and a space.
        assertEquals("Soft Pretzel, Fountain Soda", text(row, R.id.current_order_items));

        // The click opens the detail as a fragment tagged ShowPastOrderDetailFragment inside the
        // same activity, not as a new screen; settle lets the fragment transaction run before the
        // lookup below.
        current.performItemClick(row, 0, 0);
        Host.settle();

        View detail = ((FragmentActivity) orders).getSupportFragmentManager().findFragmentByTag("ShowPastOrderDetailFragment").getView();
        assertEquals("Prairie Arena", text(detail, R.id.past_order_detail_venue));
        // The expected code and total are built from the Order, so the test checks formatting
        // rather than fixed values: a total of 7.5 must show as $7.50.
        assertEquals("Confirmation: " + order.getConfirmation_code(), text(detail, R.id.past_order_detail_code));
        assertEquals("$" + String.format("%.2f", order.getOrder_total()), text(detail, R.id.past_order_detail_total));
    }

    @Test
    public void pastOrdersAreCardsOfConsecutiveOrdersAtOneVenueNewestFirst() throws Exception {
        // The second tab button switches the screen from current to past orders.
        orders.findViewById(R.id.btn_second_layout).performClick();
        Host.settle();

        ViewGroup cards = orders.findViewById(R.id.past_order_layout);
        List<String> venues = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        // Each child of past_order_layout is one venue card; within its orders_layout only
        // children with the id list_item_layout are counted, so date headers and other children
        // are left out of the count.
        for (int i = 0; i < cards.getChildCount(); i++) {
            venues.add(text(cards.getChildAt(i), R.id.venue_name));
            ViewGroup lines = cards.getChildAt(i).findViewById(R.id.orders_layout);
            int count = 0;
            for (int j = 0; j < lines.getChildCount(); j++) {
                count += lines.getChildAt(j).getId() == R.id.list_item_layout ? 1 : 0;
            }
            rows.add(count);
        }
        assertEquals(List.of("Prairie Arena", "Riverfront Pavilion", "Prairie Arena"), venues);
        // Three orders in a row at Prairie Arena share one card; the Riverfront Pavilion order
        // breaks the run, so the next Prairie Arena order starts a new card instead of joining the
        // first.
        assertEquals(List.of(3, 1, 1), rows);
        ViewGroup first = cards.getChildAt(0).findViewById(R.id.orders_layout);
        assertNotNull("an earlier day in the same card gets its date", first.findViewById(R.id.date));

        // The third card holds the oldest order because cards run newest first; child 0 of its
        // orders_layout must be the order line itself, so this card is expected to start without a
        // date header.
        View oldest = ((ViewGroup) cards.getChildAt(2).findViewById(R.id.orders_layout)).getChildAt(0);
        assertEquals("Nachos, Bottled Water", text(oldest, R.id.item_name));
        oldest.performClick();
        Host.settle();
        View detail = ((FragmentActivity) orders).getSupportFragmentManager().findFragmentByTag("ShowPastOrderDetailFragment").getView();
        assertEquals("COMPLETED", text(detail, R.id.past_order_detail_status));
        // The card's cost text and the detail's total must match character for character, so both
        // must be formatted the same way.
        assertEquals(text(oldest, R.id.cost), text(detail, R.id.past_order_detail_total));
    }

    /**
     * Casts the found view to TextView; a missing id or a view of another type makes the test fail
     * here with an exception.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
