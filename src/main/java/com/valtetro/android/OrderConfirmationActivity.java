/*
 * Shows the confirmation screen for a placed order, built from the cart, payments, total, counter
 * and checkout summary carried in the launching Intent. The header shows the confirmation code and
 * a delivery or pickup address with the wait time. A RecyclerView lists cart items, then one total
 * row, then payment rows. Pickup orders also get a map frame with a pin, a navigation button and a
 * full-screen button, while delivery orders hide that frame. Two CoordinatorLayout behaviors
 * couple frame and list: MapViewBehavior turns vertical nested scrolls and flings into an upward,
 * fading collapse of the frame, and OrderSummaryListBehavior reads its mScrollRange and
 * mCurrentInterpolatedOffset to size the list and keep it just below the frame.
 */
package com.valtetro.android;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OrderConfirmationActivity extends BaseActivity {

    private static final String TAG = "OrderConfirmation";

    /**
     * Counter from the "counter" extra; supplies the pickup address, image URL and map
     * coordinates, and is forwarded to the full-screen map screen.
     */
    private Counter restaurant;
    /**
     * Cart rows shown first in the summary list; the adapter reads its size for every position, so
     * it must be non-null.
     */
    private ArrayList<CartCheckoutController.MiniCartItem> mMiniCart;
    private OrderCheckoutSummary mOrderSummary;
    /**
     * Payment rows shown after the total row; getItemCount reads its size, so it must be non-null
     * too.
     */
    private ArrayList<PaymentMethod> mPayments;
    /**
     * Grand total from the TOTAL extra, 0 when the extra is absent; shown in the total row and
     * copied into a single payment that has no amount.
     */
    private double mTotal;
    private RecyclerView mRecyclerView;
    /**
     * Created only for pickup orders and released in onDestroy; loads the counter image onto the
     * map marker.
     */
    private MapMarkerImageLoader mMapMarkerImageLoader;
    /**
     * Stays null for delivery orders, which is why every lifecycle forward below checks it first.
     */
    private MapView mPickupMapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);

        initActionBar();

        Intent intent = getIntent();

        // The extras are read before any view is filled, because the header, the map frame and the
        // adapter all use these fields.
        restaurant = intent.getParcelableExtra("counter");
        mMiniCart = intent.getParcelableArrayListExtra("com.valtetro.android.MiniCheckoutDataConstants.MINI_CART_LIST");
        mPayments = intent.getParcelableArrayListExtra("com.valtetro.android.MiniCheckoutDataConstants.PAYMENTS");
        mTotal = intent.getDoubleExtra("com.valtetro.android.MiniCheckoutDataConstants.TOTAL", 0);
        mOrderSummary = intent.getParcelableExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY");

        ((TextView) findViewById(R.id.order_number)).setText(mOrderSummary.getSavedConfirmationCode());

        final TextView orderTypeAddressView = (TextView) findViewById(R.id.order_type_address);
        final TextView orderTypeInfoView = (TextView) findViewById(R.id.order_type_info_text);

        // The same "DELIVERY" test in initMapFrame hides the map, so delivery orders get a dorm
        // name and room with no map, and every other type is treated as pickup.
        if ("DELIVERY".equals(mOrderSummary.getCart().getCampusSelectedOrderType())) {
            orderTypeAddressView.setText(getString(
                    R.string.label_order_info_delivery_address,
                    mOrderSummary.getCart().getCampusSelectedDeliveryAddressData().getString("CartInfo.CampusDeliveryAddress.DORM_NAME"),
                    mOrderSummary.getCart().getCampusSelectedDeliveryAddressData().getString("CartInfo.CampusDeliveryAddress.DORM_ROOM")
            ));
            orderTypeInfoView.setText(getString(R.string.label_order_info_delivery, mOrderSummary.getWaitTime()));
        } else {
            // Pickup orders prefer the campus info address and fall back to the counter's
            // pickup_location text when there is no campus info.
            if (restaurant.getCampus_info() != null) orderTypeAddressView.setText(restaurant.getCampus_info().getAddress());
            else orderTypeAddressView.setText(restaurant.getPickup_location());
            orderTypeInfoView.setText(getString(R.string.label_order_info_pickup, mOrderSummary.getCart().getCounter().getName(), mOrderSummary.getWaitTime()));
        }

        final String imageUrl;
        // With no counter image the "stadium" Venue extra must be present, since its image URL is
        // read without a null check.
        if (TextUtils.isEmpty(restaurant.getImage_url())) {
            imageUrl = ((Venue) getIntent().getParcelableExtra("stadium")).getImageUrl();
        } else {
            imageUrl = restaurant.getImage_url();
        }

        // The header image uses event_stub as placeholder and passes through a tint transformation
        // with the venue_bg color.
        MImageLoader.displayImage(this,
                imageUrl,
                (ImageView) findViewById(R.id.restaurant_image),
                R.drawable.event_stub,
                null,
                new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg)));

        // Must run after mOrderSummary is set, since it reads the order type; savedInstanceState
        // goes on to MapView.onCreate.
        initMapFrame(savedInstanceState);

        // A single payment with no amount is taken to cover the whole order: it is rebuilt with
        // mTotal so its row has an amount to negate when bound. Example: one campus card with a
        // null amount and a total of 12.50 is shown as -12.50.
        if (mPayments != null && mPayments.size() == 1 && mPayments.get(0).getAmount() == null) {
            final PaymentMethod payment = mPayments.get(0);
            mPayments.set(0, new PaymentMethod(
                    payment.getMethodType(),
                    payment.getPaymentItemId(),
                    mTotal,
                    payment.getExtraData()
            ));
        }

        mRecyclerView = findViewById(R.id.order_summary_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The user id travels to each payment row holder, which uses it to look up stored campus
        // card icons.
        final SummaryAdapter adapter = new SummaryAdapter(getLayoutInflater(), new User(this).getId());
        mRecyclerView.setAdapter(adapter);
        // Divider height comes from a dimension resource and divider color from the session color
        // configuration; see ListDividerItemDecoration for which rows get one.
        mRecyclerView.addItemDecoration(new ListDividerItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.list_item_divider_height),
                AppetizeSession.getInstance(this).getColorConfigurator().getItems().getSeparatorBetweenItemsColor()));
    }

    private void initMapFrame(Bundle savedInstanceState) {
        final View mapFrame = findViewById(R.id.order_pickup_frame);
        // Delivery orders get no map, marker loader or MapView, so mPickupMapView stays null for
        // them.
        if ("DELIVERY".equals(mOrderSummary.getCart().getCampusSelectedOrderType())) {
            mapFrame.setVisibility(View.GONE);
        } else {
            final MImageLoader.CircleTransformation circleTransformation = new MImageLoader.CircleTransformation();
            // The marker loader is given the circle transformation as its only transformation.
            mMapMarkerImageLoader = new MapMarkerImageLoader(this, Arrays.asList(new Transformation[]{circleTransformation}));
            mapFrame.setVisibility(View.VISIBLE);

            final MapView mapView = mapFrame.findViewById(R.id.order_pickup_map);
            // MapView must receive onCreate before getMapAsync; later lifecycle calls reach it
            // through mPickupMapView in onResume, onPause and onDestroy.
            mapView.onCreate(savedInstanceState);
            mPickupMapView = mapView;
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // skip default map click behavior
                        }
                    });
                    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(LatLng latLng) {
                            // skip default map click behavior
                        }
                    });

                    // Turns off the map toolbar overlay, so the navigate and full-screen buttons
                    // in the frame are the only ways out of the map.
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    // A latitude or longitude of exactly 0 counts as no location: no marker is
                    // added and the camera keeps its default position.
                    if (restaurant.getCampus_info() != null
                            && restaurant.getCampus_info().getLatitude() != 0 && restaurant.getCampus_info().getLongitude() != 0) {
                        final LatLng restaurantLatLng = new LatLng(restaurant.getCampus_info().getLatitude(), restaurant.getCampus_info().getLongitude());
                        final Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(restaurantLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white)));
                        // The white pin stays as the icon when the counter has no image URL;
                        // otherwise the loader gets the marker, the URL and the pin resource.
                        if (!TextUtils.isEmpty(restaurant.getImage_url())) {
                            mMapMarkerImageLoader.setupMarkerIcon(marker, restaurant.getImage_url(), R.drawable.ic_pin_white);
                        }
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(restaurantLatLng));
                    }
                }
            });

            mapFrame.findViewById(R.id.order_pickup_navigate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (restaurant.getCampus_info() == null) return;
                    // Locale.US makes the coordinates format with a '.' decimal separator whatever
                    // the device locale, so the URI pattern parses the same everywhere.
                    final Uri uri = Uri.parse(String.format(Locale.US,
                            getString(R.string.navigation_app_uri_pattern),
                            restaurant.getCampus_info().getLatitude(),
                            restaurant.getCampus_info().getLongitude()));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // setPackage limits the VIEW intent to one navigation app, so resolveActivity
                    // returns null when that app is not installed and a toast is shown.
                    intent.setPackage(getString(R.string.navigation_app_package));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(OrderConfirmationActivity.this,
                                R.string.cannot_open_external_navigation_message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            mapFrame.findViewById(R.id.order_pickup_full_screen_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without campus info there are no coordinates to show, so the tap does
                    // nothing.
                    if (restaurant.getCampus_info() == null) return;
                    final Intent intent = new Intent(OrderConfirmationActivity.this, OrderConfirmationMapActivity.class);
                    intent.putExtra("counter", restaurant);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super.onResume, mirroring onPause, which forwards before super.onPause.
        if (mPickupMapView != null) mPickupMapView.onResume();
    }

    @Override
    protected void onPause() {
        if (mPickupMapView != null) mPickupMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The marker loader is released before the MapView is destroyed; both exist only for
        // pickup orders.
        if (mMapMarkerImageLoader != null) mMapMarkerImageLoader.onDestroyView();
        if (mPickupMapView != null) mPickupMapView.onDestroy();
    }

    /**
     * Enables action bar, sets title.
     */
    private void initActionBar() {
        // enable action bar
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        // Custom display is on and the home icon off, so the toolbar shows only the layout's own
        // title and buttons.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The root background takes the configured action bar color.
        getSupportActionBar().show();

        // hide login button, show title
        findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);
        TextView title = findViewById(R.id.label_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.title_order_confirmation);

        // init backgrounds
        findViewById(R.id.main_root).setBackgroundColor(AppetizeSession.getInstance(this)
                .getColorConfigurator().getGeneral().getActionBarColor());

        // setup colors
        setupActionBarButtonColorsIfTheyExist();
    }

    @Override
    public void setupActionBarButtonColorsIfTheyExist() {
        // The base class colors its buttons first; the cart tint, title color and client-app menu
        // tint below are then applied over it.
        super.setupActionBarButtonColorsIfTheyExist();
        ColorConfigurator colorConfigurator = AppetizeSession.getInstance(this).getColorConfigurator();

        TextView cartButton = findViewById(R.id.btn_actionbar_cart);
        //Change cart icon color using universal colour filter
        Drawable[] drawables = cartButton.getCompoundDrawables();
        // One color filter is shared by all compound drawables of the cart button; empty drawable
        // slots come back as null and are skipped.
        ColorFilter filter = AppUtil.getColorFilterWithColor(colorConfigurator.getGeneral().getCartButtonColor());
        for (Drawable currentDrawable : drawables) {
            if (currentDrawable != null) {
                currentDrawable.setColorFilter(filter);
            }
        }

        TextView title = findViewById(R.id.label_title);
        title.setTextColor(colorConfigurator.getGeneral().getActionBarTextColor());

        // The menu button background is tinted with the cart button color only in the client app.
        if (AppUtil.isClientApp(this)) {
            //Color customization for the menu button
            View menuBtn = findViewById(R.id.btn_actionbar_menu);
            menuBtn.getBackground().setColorFilter(
                    AppUtil.getColorFilterWithColor(colorConfigurator.getGeneral().getCartButtonColor()));
        }
    }

    /**
     * Positions follow a fixed layout: cart items at 0..n-1, the total at n, payments from n+1.
     * Example: two cart items and one payment give 4 rows, at positions 0 and 1 the items, at 2
     * the total, at 3 payment index 0.
     */
    private class SummaryAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private final LayoutInflater inflater;
        private final String userId;

        private SummaryAdapter(LayoutInflater inflater, String userId) {
            this.inflater = inflater;
            this.userId = userId;
            // Stable ids are safe because getItemId gives every position a distinct value.
            setHasStableIds(true);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseViewHolder.createHolder(inflater, viewType, parent, userId);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Each branch must match getItemViewType for the same position, or a holder would be
            // bound to the wrong data type.
            if (position < mMiniCart.size()) {
                holder.bindData(mMiniCart.get(position));
            } else if (position > mMiniCart.size()) {
                // The extra -1 skips the total row. Example: with 2 cart items, position 3 maps to
                // payment index 0.
                holder.bindData(mPayments.get(position - mMiniCart.size() - 1));
            } else {
                holder.bindData(mTotal);
            }
        }

        @Override
        public int getItemCount() {
            // The 1 is the total row, which is always present, even when both lists are empty.
            return mMiniCart.size() + 1 + mPayments.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mMiniCart.size()) {
                return BaseViewHolder.ITEM_CART_ITEM;
            } else if (position > mMiniCart.size()) {
                return BaseViewHolder.ITEM_PAYMENT_METHODS;
            } else {
                return BaseViewHolder.ITEM_TOTAL;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are relative to the total row: cart items get negative ids, the total gets 0 and
            // payments get 1, 2, and so on. PaymentMethodViewHolder shows this id as the payment's
            // sequence number.
            return position - mMiniCart.size();
        }
    }

    /**
     * One holder per row type; the view type constants pick both the row layout and the holder
     * class that binds it.
     */
    private abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {

        private static final int ITEM_CART_ITEM = 0;
        private static final int ITEM_PAYMENT_METHODS = 1;
        private static final int ITEM_TOTAL = 2;

        /**
         * Returns null for any view type other than the three constants.
         */
        static BaseViewHolder createHolder(LayoutInflater inflater, int viewType, ViewGroup parent, String userId) {
            switch (viewType) {
                case ITEM_CART_ITEM:
                    return new ItemViewHolder(inflater.inflate(R.layout.row_order_summary_item, parent, false));
                case ITEM_PAYMENT_METHODS:
                    return new PaymentMethodViewHolder(inflater.inflate(R.layout.row_order_summary_payment_method, parent, false), userId);
                case ITEM_TOTAL:
                    return new TotalViewHolder(inflater.inflate(R.layout.row_order_summary_grand_total, parent, false));
            }
            return null;
        }

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * T is the row's data: a cart item, a payment method or the Double total.
         */
        abstract void bindData(T data);
    }

    private static class ItemViewHolder extends BaseViewHolder<CartCheckoutController.MiniCartItem> {

        private final ImageView icon;
        private final TextView quantity;
        private final TextView name;
        private final TextView price;
        private final TextView additionalsText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ordered_item_image);
            quantity = itemView.findViewById(R.id.ordered_item_quantity);
            name = itemView.findViewById(R.id.ordered_item_name);
            price = itemView.findViewById(R.id.ordered_item_price);
            additionalsText = itemView.findViewById(R.id.ordered_item_additionals);
        }

        /**
         * Shows the quantity, the item name, the line price (unit cost with add-ons times
         * quantity) and the optional add-on names.
         */
        @Override
        void bindData(CartCheckoutController.MiniCartItem item) {
            final Item menuItem = item.getItem();

            MImageLoader.displayIconForItem(icon.getContext(), icon, menuItem);

            quantity.setText(item.getQuantity() + "");

            // The quantity is a String, so Integer.parseInt throws NumberFormatException if it is
            // not a decimal integer. The unit cost and the parsed count go to Money.getProduct,
            // and the result is formatted with FORMAT_PRICE.
            price.setText(Money.FORMAT_PRICE.format(Money.getProduct(calculateMiniItemCost(item), Integer.parseInt(item.getQuantity()))));
            name.setText(item.getItem().getName());
            String additionalItemsString = buildAdditionalItemsText(item);
            if (additionalItemsString != null) {
                additionalsText.setVisibility(View.VISIBLE);
                additionalsText.setText(additionalItemsString);
            } else {
                additionalsText.setVisibility(View.GONE);
            }
        }

        /**
         * Starts from the base cost and adds the cost of each selected add-on id found among the
         * item's offers; ids with no matching offer add nothing, and a repeated id adds its cost
         * again. Example: base 5.00 with add-on 7 at 1.50 gives 6.50, or 1.50 when the price
         * override is 1.
         */
        private BigDecimal calculateMiniItemCost(CartCheckoutController.MiniCartItem miniItem) {
            BigDecimal result = BigDecimal.valueOf(miniItem.getItem().getCost());

            if (miniItem.getAdditionalItems() != null) {
                // a price override of 1 means the additional items replace the base cost
                if (miniItem.getItem().getAdd_price_override() == 1 &&
                        miniItem.getAdditionalItems().size() > 0) {
                    result = BigDecimal.ZERO;
                }

                // break stops at the first offer with a matching id, so each selected id is
                // counted once per occurrence even if offers repeat ids.
                for (Long itemId : miniItem.getAdditionalItems()) {
                    for (AdditionalItem offer : miniItem.getItem().getAdditional_items()) {
                        if (itemId.equals(offer.getId())) {
                            result = result.add(offer.getCostBigDecimal());
                            break;
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Returns null only when the selection is null or empty, which hides the row. Otherwise it
         * returns the prefix plus matched names separated by ", "; if no id matches, that is just
         * the prefix. Example: ids [3, 9] matching "Cheese" and "Bacon" give the prefix followed
         * by "Cheese, Bacon".
         */
        private String buildAdditionalItemsText(CartCheckoutController.MiniCartItem mc) {
            if (mc.getAdditionalItems() != null && !mc.getAdditionalItems().isEmpty()) {
                final StringBuilder constructor = new StringBuilder(itemView.getContext().getString(R.string.label_additional_items_prefix));
                boolean needSeparator = false;
                for (Long itemId : mc.getAdditionalItems()) {
                    for (AdditionalItem offer : mc.getItem().getAdditional_items()) {
                        if (itemId.equals(offer.getId())) {
                            if (needSeparator) constructor.append(", ");
                            constructor.append(offer.getName());
                            needSeparator = true;
                            break;
                        }
                    }
                }
                return constructor.toString();
            }
            return null;
        }
    }

    private static class PaymentMethodViewHolder extends BaseViewHolder<PaymentMethod> {

        private final TextView order;
        private final TextView name;
        private final TextView value;
        private final String userId;
        /**
         * Last payment bound to this holder; the background icon load checks it to drop results
         * meant for an earlier binding.
         */
        private PaymentMethod data;

        public PaymentMethodViewHolder(View itemView, String userId) {
            super(itemView);
            order = itemView.findViewById(R.id.payment_method_order);
            name = itemView.findViewById(R.id.payment_method_name);
            value = itemView.findViewById(R.id.payment_method_value);
            this.userId = userId;
        }

        @Override
        void bindData(final PaymentMethod data) {
            this.data = data;
            // getItemId returns the adapter's stable id, which is 1 for the first payment, so this
            // shows a 1-based payment number.
            order.setText(getItemId() + "");
            name.setText(data.getPaymentItemId());
            // The amount is negated so the payment shows as a deduction from the total. getAmount
            // is a nullable object, so a null here would fail on unboxing; onCreate fills it in
            // only for a lone payment.
            value.setText(Money.FORMAT_PRICE.format(-data.getAmount()));
            if (data.getMethodType() == PaymentMethod.PaymentMethodType.CREDIT_CARD) {
                // For cards, the icon is chosen from the "card_type" string in the payment's extra
                // data.
                final int iconRes = AppUtil.CreditCardType.getIconForCardType(AppUtil.CreditCardType.forName(data.getExtraData().getString("card_type")));
                name.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            } else {
                // campus card
                name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_campus, 0, 0, 0);
                // load campus card image asynchronously
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Uses the user id from the adapter and the payment item id to find the
                        // stored card, and reads its icon bytes; when there are none, the generic
                        // icon stays.
                        final byte[] iconData = CampusCardsStorage.readCampusCardDataForId(name.getContext(),
                                userId, data.getPaymentItemId()).getIconData();
                        if (iconData != null) {
                            final BitmapDrawable iconDrawable = new BitmapDrawable(name.getResources(),
                                    BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
                            // View changes must happen on the UI thread, so the decoded drawable
                            // is posted to the name view.
                            name.post(new Runnable() {
                                @Override
                                public void run() {
                                    // update icon only if the holder is still bound to the same data
                                    if (PaymentMethodViewHolder.this.data == data) {
                                        name.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
        }
    }

    private static class TotalViewHolder extends BaseViewHolder<Double> {

        private final TextView text;

        public TotalViewHolder(View itemView) {
            super(itemView);
            // The total row layout exposes its text under the framework id android.R.id.text1.
            this.text = itemView.findViewById(android.R.id.text1);
        }

        @Override
        void bindData(Double data) {
            text.setText(Money.FORMAT_PRICE.format(data));
        }
    }

    /**
     * Draws a colored bar along the top edge of cart item rows and of the total row, but never
     * above payment rows.
     */
    private static class ListDividerItemDecoration extends RecyclerView.ItemDecoration {

        private final int separatorHeight;
        private final Rect mRect;
        private final Paint mPaint;

        ListDividerItemDecoration(int separatorHeight, int separatorColor) {
            this.separatorHeight = separatorHeight;
            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setColor(separatorColor);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Horizontal bounds are the list's padded area, narrowed further by each row's own
            // left and right padding.
            final int dividerLeft = parent.getPaddingLeft();
            final int dividerRight = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Starting at 1 means the first attached child never gets a divider, so nothing is
            // drawn at the very top of the visible list.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                final boolean isTotal = holder instanceof TotalViewHolder;
                final boolean skipThis = !(isTotal || holder instanceof ItemViewHolder);
                if (skipThis) continue;

                // the total row gets a divider of double height
                final int dividerTop = child.getTop();
                // Example: with a 2px separator, an item row gets a bar from its top down 2px and
                // the total row gets 4px.
                final int dividerBottom = dividerTop + separatorHeight + (isTotal ? separatorHeight : 0);

                mRect.set(
                        dividerLeft + child.getPaddingLeft(),
                        dividerTop,
                        dividerRight - child.getPaddingRight(),
                        dividerBottom);
                // onDrawOver paints after the rows, so the bar covers the top pixels of the row
                // instead of taking layout space.
                c.drawRect(mRect, mPaint);
            }
        }
    }

    /**
     * Moves the map frame up as the list scrolls, fading the map, until only the pickup actions
     * strip stays visible; it settles fully open or fully collapsed on release or fling.
     */
    public static class MapViewBehavior extends CoordinatorLayout.Behavior<FrameLayout> {
        private static final String TAG = "MapViewBehavior";
        /**
         * Pixels the frame can move up: its measured height minus the actions strip. Set once, on
         * the first onLayoutChild.
         */
        private int mScrollRange;
        /**
         * Set when an animation starts and cleared in onStopNestedScroll, so pre-scroll drags do
         * not fight a running settle animation.
         */
        private boolean skipNestedPreScroll;
        private TimeInterpolator mInterpolator;
        /**
         * Pixels the frame has actually been shifted so far, from 0 down to -mScrollRange;
         * OrderSummaryListBehavior reads it to place the list.
         */
        private float mCurrentInterpolatedOffset;
        private ValueAnimator mAnimator;
        private WeakReference<View> mMapView;

        /**
         * Raw scroll position from 0 (frame fully shown) down to -mScrollRange (collapsed); the
         * eased on-screen shift is derived from it.
         */
        private int offset = 0;

        public MapViewBehavior() {
        }

        public MapViewBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View target, int dx, int dy, int[] consumed) {
            // While a settle animation runs, scrolls go straight to the list.
            if (skipNestedPreScroll) return;
            boolean pass = false;
            // Handles every case except scrolling down (dy < 0) when already at 0 and scrolling up
            // (dy > 0) when already collapsed; in those cases the list scrolls normally.
            if (offset < 0 || dy >= 0) {
                if (offset > -mScrollRange || dy <= 0) {
                    pass = true;
                }
            }
            if (pass) {
                int applied = dy;
                int divAmount = 4;
                // The applied step is clamped so offset ends within 0..-mScrollRange. Example:
                // range 400, offset -380, dy 50 gives newOffset -430, so applied is 20 and offset
                // ends at -400.
                final int newOffset = offset - dy;
                if (newOffset >= 0) {
                    applied = offset;
                } else if (newOffset <= -mScrollRange) {
                    applied = mScrollRange + offset;
                }
                // Only a quarter of the step is reported as consumed (integer division, so a dy of
                // 30 consumes 7), and the list still scrolls by the rest while the frame moves.
                consumed[1] = applied / divAmount;
                applyOffsetChange(coordinatorLayout, child, applied);
            }
        }

        /**
         * Turns a raw offset change into a real pixel move of the frame, eased by mInterpolator,
         * which onStartNestedScroll must set first. Example: range 400 and offset -200 give ratio
         * 0.5, eased to 0.5, so the target shift is -200px and the map alpha is 0.5.
         */
        private void applyOffsetChange(CoordinatorLayout coordinatorLayout, FrameLayout child, int dy) {
            offset -= dy;
            final float offsetRatio = -(float)offset / mScrollRange;
            final float interpolatedOffset = mInterpolator.getInterpolation(offsetRatio);
            // interpolation:       0 - do not touch, 1 - up fully
            // current interpolated offset:         0 - at bottom (default position)
            //                                      -mScrollRange - at top
            final float scrollUpByPixels = -interpolatedOffset * mScrollRange;
            // Only the difference from the last applied shift is moved, because offsetTopAndBottom
            // is relative; the int cast drops fractions.
            final int diffFromPrevious = (int)(scrollUpByPixels - mCurrentInterpolatedOffset);
            ViewCompat.offsetTopAndBottom(child, diffFromPrevious);
            final View mapView = this.mMapView.get();
            if (mapView != null) {
                final float alpha = 1 - interpolatedOffset;
                mapView.setAlpha(alpha);
            }
            // store
            mCurrentInterpolatedOffset += diffFromPrevious;

            // Tells dependents (the summary list) to reposition via their onDependentViewChanged.
            coordinatorLayout.dispatchDependentViewsChanged(child);
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View directTargetChild, View target, int nestedScrollAxes) {
            // Only vertical nested scrolls are taken; returning false for others leaves the frame
            // alone.
            boolean support = (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
            if (support) {
                mInterpolator = new AccelerateDecelerateInterpolator();
                // The eased shift is recomputed from the current offset at each gesture start, and
                // any running settle animation is cancelled so the drag takes over.
                float interpolation = -(float) offset / mScrollRange;
                mCurrentInterpolatedOffset = -mScrollRange * mInterpolator.getInterpolation(interpolation);
                View mapView = child.findViewById(R.id.order_pickup_map);
                mMapView = new WeakReference<>(mapView);
                if (mAnimator!=null) {
                    mAnimator.cancel();
                }
            }
            return support;
        }

        @Override
        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View target) {
            super.onStopNestedScroll(coordinatorLayout, child, target);

            skipNestedPreScroll = false;
            // A frame already fully open or fully collapsed needs no settling.
            if (offset == 0) return;
            if (offset == -mScrollRange) return;
            if (mAnimator == null || !mAnimator.isStarted()) {
                // Settles to the nearer end: at half the range or less it goes back to 0,
                // otherwise to -mScrollRange. Example: range 400 and offset -150 give 0.375, so it
                // animates by +150 to 0.
                if (-(float)offset / mScrollRange <= .5f) {
                    final int shiftToTop = -offset;
                    animateOffsetChange(coordinatorLayout, child, shiftToTop);
                } else {
                    final int shiftToDown = -mScrollRange - offset;
                    animateOffsetChange(coordinatorLayout, child, shiftToDown);
                }
            }
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, FrameLayout child, int layoutDirection) {
            final boolean handled;
            // Measures the frame only while mScrollRange is still 0, laying it out first so both
            // measured heights are known; later passes return true so CoordinatorLayout does not
            // lay the frame out again and undo the offset shifts.
            if (mScrollRange == 0) {
                parent.onLayoutChild(child, layoutDirection);
                mScrollRange = child.getMeasuredHeight() - child.findViewById(R.id.order_pickup_actions).getMeasuredHeight();
                handled = super.onLayoutChild(parent, child, layoutDirection);
            } else {
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, FrameLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            // An upward fling (positive velocityY) collapses the frame; any other fling reopens it
            // when it is not already fully open. Either way the fling is reported as consumed.
            if (velocityY > 0 && offset > -mScrollRange) {
                final int shiftToDown = -mScrollRange - offset;
                animateOffsetChange(coordinatorLayout, child, shiftToDown);
                return true;
            } else if (velocityY <= 0 && offset < 0) {
                final int shiftToTop = - offset;
                animateOffsetChange(coordinatorLayout, child, shiftToTop);
                return true;
            }
            return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        }

        /**
         * Animates offset linearly from its current value to offset + shift. Each frame applies
         * only the delta to the animated value, so offset tracks it exactly. The listener is
         * created once and captures the first layout and child it was given.
         */
        private void animateOffsetChange(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final int shift) {
            if (mAnimator == null) {
                mAnimator = new ValueAnimator();
                mAnimator.setInterpolator(new LinearInterpolator());
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (int) animation.getAnimatedValue();
                        applyOffsetChange(coordinatorLayout, child, offset - val);
                    }
                });
            } else {
                // Reusing the animator means a new settle replaces any running one instead of
                // stacking.
                mAnimator.cancel();
            }
            skipNestedPreScroll = true;
            View mapView = child.findViewById(R.id.order_pickup_map);
            mMapView = new WeakReference<>(mapView);
            final int diff = shift;
            mAnimator.setIntValues(offset, offset + diff);
            mAnimator.start();
        }
    }

    /**
     * Sizes and positions the summary list so it sits right below the map frame and follows the
     * frame's collapse.
     */
    public static class OrderSummaryListBehavior extends CoordinatorLayout.Behavior<RecyclerView> {
        private int mLayoutTop;

        public OrderSummaryListBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public OrderSummaryListBehavior() {
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, RecyclerView child, View dependency) {
            // Depends on the pickup frame only while it is visible; for delivery orders it is
            // GONE, so the list has no dependency and is measured and laid out normally.
            return dependency.getId() == R.id.order_pickup_frame && dependency.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean onMeasureChild(CoordinatorLayout parent, RecyclerView child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only a MATCH_PARENT list is re-measured; any other height keeps the default
            // measurement.
            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                final List<View> dependencies = parent.getDependencies(child);
                if (dependencies.size() == 0) {
                    return false;
                }
                final View dependency = dependencies.get(0);

                if (ViewCompat.isLaidOut(dependency)) {
                    final int availableHeightSpec = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                    // A height spec of 0 is replaced by the parent's current height.
                    final int availableHeight = availableHeightSpec == 0
                            ? parent.getHeight()
                            : availableHeightSpec;
                    final CoordinatorLayout.LayoutParams depLp = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
                    // The frame's behavior must be a MapViewBehavior, or this cast throws.
                    final MapViewBehavior behavior = (MapViewBehavior) depLp.getBehavior();

                    // The list is given the height left once the frame is collapsed. Example:
                    // 1800px available, a 600px frame and a 480px range give 1680px, which is
                    // everything below the 120px actions strip.
                    final int availableChildHeight = availableHeight - dependency.getMeasuredHeight() + behavior.mScrollRange;

                    parent.onMeasureChild(
                            child,
                            parentWidthMeasureSpec,
                            widthUsed,
                            View.MeasureSpec.makeMeasureSpec(availableChildHeight, View.MeasureSpec.EXACTLY),
                            heightUsed);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, RecyclerView child, View dependency) {
            // Before the frame is laid out its height and shift are not reliable, so the list is
            // left to the default handling.
            if (ViewCompat.isLaidOut(dependency)) {
                layoutTopMargin(child, dependency);
                return true;
            }
            return super.onDependentViewChanged(parent, child, dependency);
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, RecyclerView child, int layoutDirection) {
            parent.onLayoutChild(child, layoutDirection);
            // mLayoutTop is the list's unshifted top after standard layout; layoutTopMargin
            // measures its own shifts from it.
            mLayoutTop = child.getTop();
            final List<View> dependencies = parent.getDependencies(child);
            if (dependencies.size() > 0) {
                layoutTopMargin(child, dependencies.get(0));
                return true;
            }
            return super.onLayoutChild(parent, child, layoutDirection);
        }

        /**
         * Moves the list so its top is at mLayoutTop plus the frame's height plus the frame's
         * current shift. Example: mLayoutTop 0, frame 600, shift -200 and list top 500 give a move
         * of -100, leaving the top at 400.
         */
        private void layoutTopMargin(RecyclerView child, View dependency) {
            final CoordinatorLayout.LayoutParams depLp = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
            final MapViewBehavior behavior = (MapViewBehavior) depLp.getBehavior();

            // keep the list right below the map frame, following its scroll offset
            final int bottom = dependency.getHeight();
            final int shift = bottom + (int)behavior.mCurrentInterpolatedOffset - (child.getTop() - mLayoutTop);
            ViewCompat.offsetTopAndBottom(child, shift);
        }
    }
}
