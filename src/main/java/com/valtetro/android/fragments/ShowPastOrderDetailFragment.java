/*
 * Builds a read-only order detail screen from the fragment's arguments. onCreateView reads the
 * order list and index and hands the chosen order to showOrder. showOrder fills the fixed fields,
 * inflates one row per cart line into the items container and formats every amount with price.
 * Missing arguments or an index outside the list leave the layout unfilled. Colours come from the
 * session's past-order scheme when one is configured; otherwise the layout's own colours stay.
 */
package com.valtetro.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.SeatInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The details of one order: entry "pos" of the "past_order_list" argument. Shows where and when
 * it was placed, its confirmation code and status, the delivery seat, each line with its options
 * and the amounts that make up the total. The view covers the list it is shown over.
 */
public class ShowPastOrderDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.show_past_order_detail_fragment, container, false);
        ArrayList<Order> orders = getArguments() != null
                ? getArguments().<Order>getParcelableArrayList("past_order_list") : null;
        // A missing "pos" defaults to the first order.
        int pos = getArguments() != null ? getArguments().getInt("pos", 0) : 0;
        // Out-of-range or absent data shows the bare layout instead of throwing.
        if (orders != null && pos >= 0 && pos < orders.size()) {
            showOrder(root, inflater, orders.get(pos));
        }
        return root;
    }

    private void showOrder(View root, LayoutInflater inflater, Order order) {
        ColorConfigurator colors = AppetizeSession.getInstance(getActivity()).getColorConfigurator();
        // Read once so that every styling step below uses the same check, including the per-row
        // colours inside the loop.
        boolean styled = colors != null && colors.getPastOrder() != null;
        if (styled) {
            root.setBackgroundColor(colors.getPastOrder().getPastOrderListBackgroundColor());
        }

        TextView venue = (TextView) root.findViewById(R.id.past_order_detail_venue);
        venue.setText(order.getVenue() != null ? order.getVenue().getName() : "");
        TextView date = (TextView) root.findViewById(R.id.past_order_detail_date);
        date.setText(order.getOrderPlacedAt() != null ? order.getOrderPlacedAt() + " " + order.getTime() : "");
        ((TextView) root.findViewById(R.id.past_order_detail_code)).setText(getString(R.string.current_orders_code,
                order.getConfirmation_code() != null ? order.getConfirmation_code() : ""));
        ((TextView) root.findViewById(R.id.past_order_detail_status)).setText(order.getOrder_status());

        TextView seat = (TextView) root.findViewById(R.id.past_order_detail_seat);
        SeatInfo seatInfo = order.getSeat_info();
        // The seat line appears only when the order records a selected seat; otherwise it is
        // removed from the layout.
        if (seatInfo != null && seatInfo.isSeatSelected()) {
            seat.setText(getString(R.string.past_order_detail_seat, seatInfo.getLevelName(),
                    seatInfo.getSectionName(), seatInfo.getRowName(), seatInfo.getSeatName()));
        } else {
            seat.setVisibility(View.GONE);
        }

        LinearLayout lines = (LinearLayout) root.findViewById(R.id.past_order_detail_items);
        if (order.getCart() != null) {
            for (ItemCart line : order.getCart()) {
                // Lines without an item are skipped, because lineText needs the item's name.
                if (line.item == null) {
                    continue;
                }
                View row = inflater.inflate(R.layout.row_past_order_detail_item, lines, false);
                TextView name = (TextView) row.findViewById(R.id.past_order_detail_item_name);
                TextView cost = (TextView) row.findViewById(R.id.past_order_detail_item_cost);
                name.setText(lineText(line));
                // The line cost is the unit cost times the count, with any count below one treated
                // as one: a cost of 3.5 for 2 units shows $7.00.
                cost.setText(price(line.getCartItemCost() * Math.max(1, line.getInCart())));
                if (styled) {
                    name.setTextColor(colors.getPastOrder().getPastOrderListRowItemColor());
                    cost.setTextColor(colors.getPastOrder().getPastOrderListRowPriceColor());
                }
                // Rows are appended in cart order, so the list follows the order's own line order.
                lines.addView(row);
            }
        }

        ((TextView) root.findViewById(R.id.past_order_detail_subtotal)).setText(price(order.getOrder_subtotal()));
        ((TextView) root.findViewById(R.id.past_order_detail_tax)).setText(price(order.getOrder_tax()));
        ((TextView) root.findViewById(R.id.past_order_detail_fee)).setText(price(order.getOrder_fee()));
        ((TextView) root.findViewById(R.id.past_order_detail_tip)).setText(price(order.getOrder_tip()));
        ((TextView) root.findViewById(R.id.past_order_detail_total)).setText(price(order.getOrder_total()));
        // Venue and date take the title and date colours of the same scheme that colours the
        // current-orders rows.
        if (styled) {
            venue.setTextColor(colors.getPastOrder().getPastOrderListVenueAndDateTitleColor());
            date.setTextColor(colors.getPastOrder().getPastOrderListRowDateColor());
        }
    }

    /**
     * "2 x Burger (Cheese, Bacon)"; a single unit drops the count.
     */
    private static String lineText(ItemCart line) {
        StringBuilder text = new StringBuilder();
        if (line.getInCart() > 1) {
            text.append(line.getInCart()).append(" x ");
        }
        text.append(line.item.getName());
        // Options follow in parentheses, in their stored order. An option with a null or empty
        // name adds nothing but its separating comma.
        if (line.selectedAdditionalItem != null && !line.selectedAdditionalItem.isEmpty()) {
            text.append(" (");
            for (int i = 0; i < line.selectedAdditionalItem.size(); i++) {
                AdditionalItem option = line.selectedAdditionalItem.get(i);
                if (i > 0) {
                    text.append(", ");
                }
                text.append(TextUtils.isEmpty(option.getName()) ? "" : option.getName());
            }
            text.append(")");
        }
        return text.toString();
    }

    /**
     * Uses a dollar sign and two decimals with Locale.US, so the separator is always a point: 4
     * becomes $4.00.
     */
    private static String price(double amount) {
        return "$" + String.format(Locale.US, "%.2f", amount);
    }
}
