/*
 * Shows a user's past orders as cards grouped by venue, with pull-to-refresh. Orders come from the
 * fragment arguments when a list is passed; otherwise a REST request fetches orders placed in the
 * last 120 days, and a swipe refresh runs that request again. After a successful fetch the venue
 * map is rebuilt, the host activity receives the new list, and initScreen sorts the list newest
 * first. It then builds one card for each run of consecutive orders from the same venue, adding a
 * date header whenever the placed-at value changes inside a run. Tapping a row passes the whole
 * list and that row's index to the host activity.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Response;

public class PastOrdersFragment extends Fragment {

    /**
     * Blocking progress dialog, opened only for a load that is not a swipe refresh.
     */
    private Dialog mPg;
    private ListView mList;

    private Context mContext;

    private View mRoot;

    private Venue mStadium;

    /**
     * True while a swipe refresh runs, so the callbacks stop the swipe spinner instead of a
     * dialog; either callback clears it.
     */
    private boolean isRefresh = false;

    /**
     * Set only when the host activity implements the interface; a successful non-empty fetch calls
     * it directly.
     */
    private CurrentOrdersFragment.UpdateListener mUpdateListener;

    /**
     * Maps a venue id to an "imageUrl,name" string, holding one entry per distinct venue in the
     * list.
     */
    private HashMap<Long, String> mVenueInfoMap;
    private ShowPastOrderDetailListener mShowPastOrderListener;
    /**
     * Orders on screen; initScreen sorts and reverses this list in place, so the indexes sent to
     * the detail listener refer to the reordered list.
     */
    private ArrayList<Order> mPastOrderList;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.past_orders_fragment, container, false);
        mContext = getActivity();
        Bundle b = getArguments();
        if (b != null) {
            mStadium = b.getParcelable("stadium");
            mPastOrderList = b.getParcelableArrayList("past_order_list");
        }
        if (getActivity() instanceof CurrentOrdersFragment.UpdateListener) {
            mUpdateListener = (CurrentOrdersFragment.UpdateListener) getActivity();
        }
        if (getActivity() instanceof ShowPastOrderDetailListener) {
            mShowPastOrderListener = (ShowPastOrderDetailListener) getActivity();
        }
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) mRoot.findViewById(R.id.rootView);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // A list passed in the arguments is shown with no network call; only a missing list
        // triggers a fetch.
        if (mPastOrderList != null) {
            mVenueInfoMap = new HashMap<>();
            initHashMap();
            initScreen();
        } else {
            getPastOrders();
        }
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The flag is set before fetching so getPastOrders opens no progress
                        // dialog over the swipe spinner.
                        isRefresh = true;
                        getPastOrders();
                    }
                }
        );
        return mRoot;
    }


    /**
     * Implemented by the host activity to open the tapped order; position indexes the list in the
     * newest-first order that initScreen leaves it in.
     */
    public interface ShowPastOrderDetailListener {
        void onShowPastOrderDetail(ArrayList<Order> list, int position);
    }

    /**
     * Fetches the user's past orders placed on or after a cutoff 120 days before now, formatted as
     * yyyy-MM-dd in the device's default time zone. The venue id stays null when no stadium
     * argument was given, and the session's API token is sent with the request.
     */
    private void getPastOrders() {
        User user = new User(mContext);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -120);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = sdf.format(new Date(c.getTimeInMillis()));
        if (!isRefresh) {
            mPg = ProgressDialog.show(mContext, getString(R.string.loading));
        }
        String venueId = null;
        if (mStadium != null) {
            venueId = String.valueOf(mStadium.getId());
        }
        RestClient.getUserApi(mContext)
                .getCurrentOrders(String.valueOf(user.getId()),
                        venueId, "past", formattedDate,
                        AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getAPIToken())
                .enqueue(new RestCallback<ArrayList<Order>>() {
                    @Override
                    public void failure(String reason, boolean isNetworkError) {
                        // Both callbacks close whichever indicator is open: the dialog for a first
                        // load, the swipe spinner for a refresh.
                        if (mPg != null && mPg.isShowing()) {
                            mPg.dismiss();
                        }
                        if (isRefresh) {
                            isRefresh = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        AppUtil.showErrorDialog(reason,
                                mContext,
                                new AppUtil.DialogListener() {
                                    @Override
                                    public void onOkClick() {
                                        // OK on the error dialog retries; isRefresh is already
                                        // false by then, so the retry shows the progress dialog.
                                        getPastOrders();
                                    }

                                    @Override
                                    public void onCancelClick() {
                                    }
                                });
                    }

                    @Override
                    public void success(ArrayList<Order> ordersList, Response<ArrayList<Order>> response) {
                        if (mPg != null && mPg.isShowing()) {
                            mPg.dismiss();
                        }
                        if (isRefresh) {
                            isRefresh = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        // A null or empty result hides the list and shows the no-orders view,
                        // leaving the previous list and map unchanged.
                        if (ordersList != null && ordersList.size() > 0) {
                            mRoot.findViewById(R.id.no_orders).setVisibility(View.GONE);
                            mRoot.findViewById(R.id.rootView).setVisibility(View.VISIBLE);
                            mPastOrderList = ordersList;
                            mVenueInfoMap = new HashMap<Long, String>();
                            initHashMap();
                            mUpdateListener.onUpdatePastOrderList(mPastOrderList);
                            initScreen();
                        } else {
                            mRoot.findViewById(R.id.rootView).setVisibility(View.GONE);
                            mRoot.findViewById(R.id.no_orders).setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Keeps the first image and name seen for each venue id, so later orders from the same venue
     * do not overwrite it; every order must have a non-null venue.
     */
    private void initHashMap() {
        mVenueInfoMap = new HashMap<Long, String>();
        for (int i = 0; i < mPastOrderList.size(); i++) {
            if (!mVenueInfoMap.containsKey(mPastOrderList.get(i).getVenue().getVenue_id())) {
                mVenueInfoMap.put(mPastOrderList.get(i).getVenue().getVenue_id(),
                                  mPastOrderList.get(i).getVenue().getImageUrl() + "," +
                                          mPastOrderList.get(i).getVenue().getName());
            }
        }

    }

    private void initScreen() {
        // Sorting ascending by getDate() and then reversing gives newest first; because
        // Collections.sort is stable, orders with equal dates end up in reverse input order.
        Collections.sort(mPastOrderList, new Comparator<Order>() {
            @Override
            public int compare(Order o1, Order o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        Collections.reverse(mPastOrderList);
        LinearLayout pastOrdersContainer =
                (LinearLayout) mRoot.findViewById(R.id.past_order_layout);
        // Existing cards are cleared so a refresh replaces them instead of appending.
        pastOrdersContainer.removeAllViews();

        pastOrdersContainer.setBackgroundColor(AppetizeSession.getInstance(getActivity()).
                getColorConfigurator().getPastOrder().getPastOrderListBackgroundColor());

        // tempOrder holds the previous order placed, and tempLayout holds the row container of the
        // card being filled.
        Order tempOrder = null;
        LinearLayout tempLayout = null;
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Example with newest-first orders A/t1, A/t1, A/t2, B/t1 (venue/placed-at): card A gets
        // two rows, then a t2 date header and one row; card B gets one row.
        for (int i = 0; i < mPastOrderList.size(); i++) {
            if (tempOrder == null) {
                tempOrder = mPastOrderList.get(i);
                View view = inflater.inflate(R.layout.row_past_order_item, pastOrdersContainer, false);
                tempLayout = (LinearLayout) view.findViewById(R.id.orders_layout);
                tempLayout.removeAllViews();
                addView(tempOrder, view, tempLayout, inflater, i);
                if (i == mPastOrderList.size()) {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                pastOrdersContainer.addView(view);
            } else if (mPastOrderList.get(i).getVenue().getVenue_id() ==
                    tempOrder.getVenue().getVenue_id()) {
                // Within the same venue, an equal placed-at value adds only a row; a different
                // value first adds a date header so every placed-at group in a card is labelled.
                if (mPastOrderList.get(i).getOrderPlacedAt().equals(tempOrder.getOrderPlacedAt())) {
                    tempOrder = mPastOrderList.get(i);
                    addRowPastOrders(tempLayout, tempOrder, inflater, i);
                } else {
                    tempOrder = mPastOrderList.get(i);

                    View dateView = inflater.inflate(R.layout.row_text, tempLayout, false);
                    ((TextView) dateView.findViewById(R.id.date)).setText(tempOrder.
                            getOrderPlacedAt());
                    ((TextView) dateView.findViewById(R.id.date)).setTextColor(AppetizeSession.
                            getInstance(mContext).getColorConfigurator().
                            getPastOrder().getPastOrderListRowDateColor());
                    tempLayout.addView(dateView);
                    addRowPastOrders(tempLayout, tempOrder, inflater, i);
                }
            } else {
                tempOrder = mPastOrderList.get(i);
                View view = inflater.inflate(R.layout.row_past_order_item, pastOrdersContainer, false);
                tempLayout = (LinearLayout) view.findViewById(R.id.orders_layout);
                tempLayout.removeAllViews();
                addView(tempOrder, view, tempLayout, inflater, i);
                if (i == mPastOrderList.size()) {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                pastOrdersContainer.addView(view);
            }
        }
        // Only the last card loses its divider, so the cards are separated but the list does not
        // end with one.
        if (pastOrdersContainer.getChildCount() > 0) {
            pastOrdersContainer.getChildAt(pastOrdersContainer.getChildCount() - 1)
                    .findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }

    /**
     * Fills a new venue card's header with the image, venue name and first placed-at date, then
     * adds that order's row. An empty or null image URL is passed to the loader as null, together
     * with the event_stub resource.
     */
    private void addView(Order tempOrder, View view, LinearLayout tempLayout, final LayoutInflater inflater, final int selectedPosition) {
        // The image URL and the name are read from the order's venue.
        String imageUrl = tempOrder.getVenue().getImageUrl();
        String venueName = tempOrder.getVenue().getName();
        if (imageUrl != null && imageUrl.length() > 0) {
            MImageLoader.displayImage(mContext, imageUrl, (ImageView) view.findViewById(R.id.venue_image), R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(mContext, null, (ImageView) view.findViewById(R.id.venue_image), R.drawable.event_stub);
        }

        ((TextView)view.findViewById(R.id.venue_name)).setTextColor(AppetizeSession.
                getInstance(mContext).getColorConfigurator().
                getPastOrder().getPastOrderListVenueAndDateTitleColor());
        ((TextView)view.findViewById(R.id.top_order_date)).setTextColor(AppetizeSession.
                getInstance(mContext).getColorConfigurator().
                getPastOrder().getPastOrderListRowDateColor());

        // A null or empty name leaves the layout's own text in place.
        if (venueName != null && venueName.length() > 0) {
            ((TextView) view.findViewById(R.id.venue_name)).setText(venueName);
        }
        ((TextView) view.findViewById(R.id.top_order_date)).setText(tempOrder.
                getOrderPlacedAt());
        addRowPastOrders(tempLayout, tempOrder, inflater, selectedPosition);
    }

    /**
     * Adds one order row showing the time, the total, and either the cart item names or the
     * refunded label.
     */
    private void addRowPastOrders(LinearLayout layout, Order order,
                                  LayoutInflater inflater, final int selectedPosition) {
        View row = inflater.inflate(R.layout.row_past_orders, layout, false);
        ((TextView) row.findViewById(R.id.time)).setTextColor(AppetizeSession.
                getInstance(mContext).getColorConfigurator().getPastOrder()
                .getPastOrderListRowDateColor());
        ((TextView) row.findViewById(R.id.refunded)).setTextColor(AppetizeSession.
                getInstance(mContext).getColorConfigurator().getPastOrder()
                .getPastOrderListRowRefundTitleColor());
        ((TextView) row.findViewById(R.id.item_name)).setTextColor(AppetizeSession.
                getInstance(mContext).getColorConfigurator().getPastOrder()
                .getPastOrderListRowItemColor());
        ((TextView) row.findViewById(R.id.cost)).setTextColor(AppetizeSession.
                getInstance(mContext).getColorConfigurator().getPastOrder()
                .getPastOrderListRowPriceColor());

        ((TextView) row.findViewById(R.id.time)).setText(order.getTime());
        ((TextView) row.findViewById(R.id.cost)).
                setText("$" + String.format("%.2f", Double.valueOf(order.getOrder_total())));
        // The status check is case-sensitive and needs a non-null status; REFUNDED shows the label
        // in place of the item names.
        if (order.getOrder_status().equals("REFUNDED")) {
            row.findViewById(R.id.refunded).setVisibility(View.VISIBLE);
            row.findViewById(R.id.item_name).setVisibility(View.GONE);
        } else {
            row.findViewById(R.id.refunded).setVisibility(View.GONE);
            row.findViewById(R.id.item_name).setVisibility(View.VISIBLE);
        }
        ((TextView) row.findViewById(R.id.item_name)).setText(buildName(order) + "");
        row.findViewById(R.id.list_item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedPosition is captured when the row is built, so it matches only while
                // mPastOrderList keeps the order initScreen gave it.
                mShowPastOrderListener.onShowPastOrderDetail(mPastOrderList, selectedPosition);
            }
        });
        layout.addView(row);
    }

    /**
     * Joins the cart's item names with ", ": a cart holding Beer and Fries gives "Beer, Fries",
     * and an empty cart gives "".
     */
    private String buildName(Order order) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < order.getCart().size(); k++) {
            b.append(order.getCart().get(k).item.getName());
            if (k < order.getCart().size() - 1) {
                b.append(", ");
            }
        }
        return b.toString();
    }

}
