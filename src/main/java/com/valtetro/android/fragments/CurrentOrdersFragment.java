/*
 * Loads and lists the signed-in user's current orders. onCreateView reads the optional venue
 * argument, picks up the two optional listeners from the host activity, wires swipe-to-refresh and
 * row taps, then either loads at once or shows a sign-in prompt. getCurrentOrders sends one
 * request, and both of its callbacks first go through finishLoading, which ends whichever
 * indicator that request started: the blocking progress dialog for a first load or a retry, or the
 * swipe spinner for a pull. A successful response replaces mOrders, which the adapter reads on
 * every call, so the list is sorted before the rows are redrawn.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

/**
 * The signed-in user's orders still in progress ("current" orders since yesterday, at the
 * "stadium" argument's venue when one is given), newest first, with status, confirmation code and
 * expected wait. Tapping one opens its details through the host; the host also hears of each
 * loaded list and chosen position.
 */
public class CurrentOrdersFragment extends Fragment {

    /**
     * Implemented by the host activity and picked up by a cast in onCreateView. This fragment
     * calls only the current-list and position methods, never onUpdatePastOrderList.
     */
    public interface UpdateListener {
        void onUpdateCurrentOrderList(ArrayList<Order> orderList);

        void onUpdatePos(int pos);

        void onUpdatePastOrderList(ArrayList<Order> orderList);
    }

    private Context mContext;
    private View mRoot;
    private ListView mList;
    private TextView mEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Dialog mPg;
    private Venue mStadium;
    private UpdateListener mUpdateListener;
    /**
     * Also taken from the host. On a tap it receives the whole current list together with the
     * tapped index.
     */
    private PastOrdersFragment.ShowPastOrderDetailListener mDetailListener;
    /**
     * The load callback swaps in a new list and sorts it. The adapter reads through this field on
     * each call, so it sees the swap without being recreated.
     */
    private ArrayList<Order> mOrders = new ArrayList<Order>();
    /**
     * True only while a pull-to-refresh load runs. It makes getCurrentOrders skip the progress
     * dialog and makes finishLoading stop the spinner.
     */
    private boolean isRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.current_orders_fragment, container, false);
        mContext = getActivity();
        if (getArguments() != null) {
            mStadium = getArguments().getParcelable("stadium");
        }
        // Both listeners are optional. A host that implements neither still gets the list, and
        // taps then do nothing.
        if (getActivity() instanceof UpdateListener) {
            mUpdateListener = (UpdateListener) getActivity();
        }
        if (getActivity() instanceof PastOrdersFragment.ShowPastOrderDetailListener) {
            mDetailListener = (PastOrdersFragment.ShowPastOrderDetailListener) getActivity();
        }

        mList = (ListView) mRoot.findViewById(R.id.current_orders_list);
        mEmpty = (TextView) mRoot.findViewById(R.id.current_orders_empty);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.current_orders_refresh);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before loading so that the swipe spinner shows progress instead of a dialog,
                // and so that finishLoading knows to stop the spinner.
                isRefresh = true;
                getCurrentOrders();
            }
        });

        // The adapter holds no data of its own; it reads mOrders, so later loads only need
        // notifyDataSetChanged.
        final OrdersAdapter adapter = new OrdersAdapter();
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mOrders in its sorted order, which is the order both
                // listeners receive.
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdatePos(position);
                }
                if (mDetailListener != null) {
                    mDetailListener.onShowPastOrderDetail(mOrders, position);
                }
            }
        });

        // Reuses the past-order colour scheme. Without a configurator, the layout's own background
        // stays.
        ColorConfigurator colors = AppetizeSession.getInstance(mContext).getColorConfigurator();
        if (colors != null && colors.getPastOrder() != null) {
            mList.setBackgroundColor(colors.getPastOrder().getPastOrderListBackgroundColor());
        }

        // Signed-out users get a prompt and no request is sent, since the request is keyed by the
        // stored user's id.
        if (User.isUserLoggedIn(mContext)) {
            getCurrentOrders();
        } else {
            showEmpty(R.string.current_orders_sign_in);
        }
        return mRoot;
    }

    /**
     * Hides the refresh layout, so pulling to refresh is unavailable while a message shows. Only a
     * non-empty load makes the list visible again.
     */
    private void showEmpty(int message) {
        mEmpty.setText(message);
        mEmpty.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    private void getCurrentOrders() {
        User user = new User(mContext);
        // The query starts one calendar day before now, in device time. It is formatted yyyy-MM-dd
        // with Locale.US so the digits stay ASCII whatever the device language.
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DATE, -1);
        String fromDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(since.getTime());
        String venueId = mStadium != null ? String.valueOf(mStadium.getId()) : null;
        // A refresh already shows the swipe spinner, so only first loads and retries from the
        // error dialog block the screen with a dialog.
        if (!isRefresh) {
            mPg = ProgressDialog.show(mContext, getString(R.string.loading));
        }
        RestClient.getUserApi(mContext)
                .getCurrentOrders(user.getId(), venueId, "current", fromDate,
                        AppetizeSession.getInstance(mContext).getAppetizeSettings().getAPIToken())
                .enqueue(new RestCallback<ArrayList<Order>>() {
                    @Override
                    public void success(ArrayList<Order> orders, Response<ArrayList<Order>> response) {
                        // Indicators are stopped before the isAdded check so that a dialog is not
                        // left on screen after the fragment has gone.
                        finishLoading();
                        if (!isAdded()) {
                            return;
                        }
                        // A null body counts as no orders, so the empty message shows and the
                        // adapter never reads null.
                        mOrders = orders != null ? orders : new ArrayList<Order>();
                        // Sorts newest first, with dateless orders last. d2.compareTo(d1) is
                        // negative when o1 is newer, and a null d1 returns 1 to push o1 later. For
                        // example, an older A, a newer B and one dateless order end up as B, A,
                        // dateless.
                        Collections.sort(mOrders, new Comparator<Order>() {
                            @Override
                            public int compare(Order o1, Order o2) {
                                Date d1 = o1.getDate();
                                Date d2 = o2.getDate();
                                if (d1 == null || d2 == null) {
                                    return d1 == null ? (d2 == null ? 0 : 1) : -1;
                                }
                                return d2.compareTo(d1);
                            }
                        });
                        // The host hears of the sorted list before the view changes, even when the
                        // list is empty.
                        if (mUpdateListener != null) {
                            mUpdateListener.onUpdateCurrentOrderList(mOrders);
                        }
                        if (mOrders.isEmpty()) {
                            showEmpty(R.string.current_orders_none);
                        } else {
                            // Restores the list that an earlier empty or signed-out message hid,
                            // before the adapter redraws from the new mOrders.
                            mEmpty.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            ((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void failure(String reason, boolean isNetworkError) {
                        finishLoading();
                        if (!isAdded()) {
                            return;
                        }
                        // Confirming the error dialog retries the whole load with isRefresh
                        // already false, so the retry shows the progress dialog. Cancelling leaves
                        // the view as it was.
                        AppUtil.showErrorDialog(reason, mContext, new AppUtil.DialogListener() {
                            @Override
                            public void onOkClick() {
                                getCurrentOrders();
                            }

                            @Override
                            public void onCancelClick() {
                            }
                        });
                    }
                });
    }

    /**
     * Handles either indicator. mPg may be null or an earlier, already dismissed dialog, and the
     * spinner is touched only when this load was a refresh.
     */
    private void finishLoading() {
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }
        if (isRefresh) {
            isRefresh = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private class OrdersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrders.size();
        }

        @Override
        public Order getItem(int position) {
            return mOrders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mOrders.get(position).getOrder_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. Every field below, including the wait
            // label's visibility, is set on each call, so nothing from a previous order carries
            // over.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.row_current_order, parent, false);
            Order order = getItem(position);

            TextView venue = (TextView) row.findViewById(R.id.current_order_venue);
            TextView placed = (TextView) row.findViewById(R.id.current_order_placed);
            TextView status = (TextView) row.findViewById(R.id.current_order_status);
            TextView code = (TextView) row.findViewById(R.id.current_order_code);
            TextView items = (TextView) row.findViewById(R.id.current_order_items);
            TextView total = (TextView) row.findViewById(R.id.current_order_total);
            TextView wait = (TextView) row.findViewById(R.id.current_order_wait);

            venue.setText(order.getVenue() != null ? order.getVenue().getName() : "");
            // Date and time are joined with a space only when a placed-at value exists; otherwise
            // the label is blank.
            placed.setText(order.getOrderPlacedAt() != null ? order.getOrderPlacedAt() + " " + order.getTime() : "");
            status.setText(order.getOrder_status());
            code.setText(getString(R.string.current_orders_code, order.getConfirmation_code() != null ? order.getConfirmation_code() : ""));
            items.setText(itemNames(order));
            // Always a dollar sign and two decimals with a point: 12.5 becomes $12.50.
            total.setText("$" + String.format(Locale.US, "%.2f", order.getOrder_total()));
            // A wait of zero or less hides the label.
            if (order.getWait_time() > 0) {
                wait.setText(getString(R.string.current_orders_wait, order.getWait_time()));
                wait.setVisibility(View.VISIBLE);
            } else {
                wait.setVisibility(View.GONE);
            }

            ColorConfigurator colors = AppetizeSession.getInstance(mContext).getColorConfigurator();
            if (colors != null && colors.getPastOrder() != null) {
                venue.setTextColor(colors.getPastOrder().getPastOrderListVenueAndDateTitleColor());
                placed.setTextColor(colors.getPastOrder().getPastOrderListRowDateColor());
                items.setTextColor(colors.getPastOrder().getPastOrderListRowItemColor());
                total.setTextColor(colors.getPastOrder().getPastOrderListRowPriceColor());
            }
            return row;
        }

        /**
         * Builds a comma-separated summary. Lines without an item are skipped, and counts above
         * one are prefixed: a line of 2 burgers and a line of 1 soda give "2 x Burger, Soda".
         */
        private String itemNames(Order order) {
            StringBuilder names = new StringBuilder();
            if (order.getCart() != null) {
                for (ItemCart line : order.getCart()) {
                    if (line.item == null) {
                        continue;
                    }
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    if (line.getInCart() > 1) {
                        names.append(line.getInCart()).append(" x ");
                    }
                    names.append(line.item.getName());
                }
            }
            return names.toString();
        }
    }
}
