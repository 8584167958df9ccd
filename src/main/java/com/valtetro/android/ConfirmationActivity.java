/*
 * Shows the final confirmation for a placed order, built from extras the caller puts in the
 * launching intent: the counter, venue, seat info, card type, user and an order checkout summary
 * whose cart drives most of the screen. onCreate reads those extras and wraps the summary's cart
 * in a CartCheckoutController. It then runs initActionBar, initScreen and
 * setViewColorsFromColorConfigurator in that order. initScreen fills the header, card logo,
 * delivery or pickup text, Amex fee notice, pre-promo and bundle savings lines and total, and
 * binds the cart items to a ListView through ConfirmAdapter. Colors come from the session's color
 * configurator, and several sections are shown or hidden by flags in the session's settings.
 */
package com.valtetro.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Confirmation screen showing relevant information for the order.
 */
public class ConfirmationActivity extends BaseActivity {

    /**
     * Counter from the intent; its fast pass lane value picks delivery or pickup text, and its fee
     * fields feed the Amex notice.
     */
    private Counter mCounter;

    /**
     * Venue whose image URL fills the header picture.
     */
    private Venue mStadium;

    /**
     * Summary of the finished checkout; required, since onCreate dereferences it at once to get
     * the cart.
     */
    private OrderCheckoutSummary mOrderSummary;

    private ListView mList;

    /**
     * May be null; then no seat line text is built.
     */
    private SeatInfo mSeatInfo;

    private ConfirmAdapter mConfirmAdapter;

    private String mCardType;

    private User mUser;
    private CartCheckoutController cartController;

    /**
     * Cart taken from the order summary; shared by the controller, the promo and bundle lines and
     * the list adapter.
     */
    private CartInfo mCartInfo = null;

    /**
     * Extras must be read and the controller built before initScreen. initScreen must run before
     * setViewColorsFromColorConfigurator because only initScreen assigns mList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirmation);

        mCounter = getIntent().getParcelableExtra("counter");

        mStadium = getIntent().getParcelableExtra("stadium");

        mSeatInfo = getIntent().getParcelableExtra("seat_info");

        mCardType = getIntent().getStringExtra("card_type");

        mOrderSummary = getIntent().getParcelableExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY");
        mCartInfo = mOrderSummary.getCart();
        // Controller over the same cart, used both for the struck-through comparison and for the
        // displayed total.
        cartController = new CartCheckoutController(this, mCartInfo);
        mUser = getIntent().getParcelableExtra("USER");

        initActionBar();

        initScreen();

        setViewColorsFromColorConfigurator();
    }

    /**
     * Applies configurator colors to backgrounds, text views and buttons; the root and bottom
     * layouts get the same background color.
     */
    private void setViewColorsFromColorConfigurator() {

        findViewById(R.id.rootConfirm).setBackgroundColor(
                AppetizeSession.getInstance(this).getColorConfigurator().getConfirmation()
                        .getOrderConfirmationBackgroundColor());
        findViewById(R.id.bottom_layout).setBackgroundColor(
                AppetizeSession.getInstance(this).getColorConfigurator().getConfirmation()
                        .getOrderConfirmationBackgroundColor());

        ((TextView) findViewById(R.id.orderId)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator()
                .getConfirmation().getOrderConfirmationTextColor());
        ((TextView) findViewById(R.id.deliveryTime)).setTextColor(AppetizeSession.getInstance(this)
                .getColorConfigurator().getConfirmation().getOrderConfirmationTextColor());
        ((TextView) findViewById(R.id.seat)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator()
                .getConfirmation().getOrderConfirmationTextColor());
        ((TextView) findViewById(R.id.pickup_info)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator()
                .getConfirmation().getOrderConfirmationTextColor());

        AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.layout_done), this);
        ((TextView) findViewById(R.id.btn_done)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator()
                .getGeneral().getBasicButtonTextColor());

        AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.layout_send_email_btn), this);
        ((TextView) findViewById(R.id.btn_send_email)).setTextColor(AppetizeSession.getInstance(this)
                .getColorConfigurator().getGeneral().getBasicButtonTextColor());

        // mList is null until initScreen ends, so this line relies on the call order in onCreate.
        mList.setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getConfirmation()
                .getOrderConfirmationListBackgroundColor());

    }

    /**
     * Fills every content view once from fields set in onCreate, so it must not run before those
     * fields are assigned.
     */
    @SuppressLint("DefaultLocale")
    private void initScreen() {

        // fetch and display stadium image
        if (mStadium.getImageUrl() != null && mStadium.getImageUrl().length() > 0) {
            // A null URL and an empty URL both end up passing null, which leaves the event_stub
            // placeholder.
            MImageLoader.displayImage(this, mStadium.getImageUrl(), (ImageView) findViewById(R.id.venue_image),
                    R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.venue_image), R.drawable.event_stub);
        }
        if (AppetizeSession.getInstance(this).getAppetizeSettings().getShouldShowConfirmationScreenHeader()) {
            findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.top_layout).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.orderId)).setText(mOrderSummary.getSavedConfirmationCode());

        ((TextView) findViewById(R.id.card_number)).setText("" + mOrderSummary.getCheckoutResponseCardLastFour());

        showCCLogo();

        // A fast pass lane value of 0 shows delivery text and the seat line and hides pickup info.
        // Any other value shows pickup info and hides both delivery lines.
        if (mCounter.getFast_pass_lane() == 0) {

            if (mOrderSummary.getWaitTime() != null) {
                ((TextView) findViewById(R.id.deliveryTime)).setText(getString(
                        R.string.label_order_info_delivery, mOrderSummary.getWaitTime()));
            } else {
                ((TextView) findViewById(R.id.deliveryTime)).setText("Delivering to");
            }

            findViewById(R.id.seat).setVisibility(View.VISIBLE);

            // Seat text joins four names with slashes; for example level 200, section B, row 5,
            // seat 12 gives "200/B/5/12".
            if (mSeatInfo != null) {
                ((TextView) findViewById(R.id.seat)).setText(mSeatInfo.getLevelName() + "/" + mSeatInfo.getSectionName()
                        + "/" + mSeatInfo.getRowName() + "/" + mSeatInfo.getSeatName());
            } else {
                // Without seat info, the delivery line stays visible only when a wait time exists.
                // The seat view stays visible with whatever text the layout holds.
                if (mOrderSummary.getWaitTime() != null) {
                    findViewById(R.id.deliveryTime).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.deliveryTime).setVisibility(View.GONE);
                }
            }

            findViewById(R.id.pickup_info).setVisibility(View.GONE);
        } else {

            findViewById(R.id.pickup_info).setVisibility(View.VISIBLE);

            // With a null or empty location, the pickup view keeps its layout text.
            if (mCounter.getPickup_location() != null && mCounter.getPickup_location().length() > 0) {
                ((TextView) findViewById(R.id.pickup_info)).setText("Pickup at: " + mCounter.getPickup_location());
            }

            findViewById(R.id.deliveryTime).setVisibility(View.GONE);
            findViewById(R.id.seat).setVisibility(View.GONE);

        }

        // if option is enabled test if card type is Amex, if thats the case, show layout with the amex info.
        boolean isAmex = AppUtil.CreditCardType.isAmex(mOrderSummary.getCheckoutCardType());
        // The fee notice needs both the settings flag and an Amex card type from the summary.
        if (AppetizeSession.getInstance(this).getAppetizeSettings().getShouldAmexCardReduceFee() && isAmex) {
            findViewById(R.id.amex_thanks_layout).setVisibility(View.VISIBLE);
            // A fee_in_percent of 1 prints the fee as a whole percent, dropping the fraction, so a
            // fee of 2.5 shows "2%". Any other value prints dollars, so 2.5 shows "$2.50".
            if (mCounter.getFee_in_percent() == 1) {
                ((TextView) findViewById(R.id.fee_waived_value)).setText(String.format(
                        getString(R.string.amex_fee_waived_string), String.valueOf((int) mCounter.getConvince_fee())
                                + "%"));
            } else {
                ((TextView) findViewById(R.id.fee_waived_value)).setText(String.format(
                        getString(R.string.amex_fee_waived_string),
                        String.format("$%.2f", mCounter.getConvince_fee())));
            }
        } else {
            findViewById(R.id.amex_thanks_layout).setVisibility(View.GONE);
        }

        // process and display original total amount, before promo code was applied if promo code was applied
        String originalSubTotal = null;
        // isNull covers both a missing key and a JSON null, so only a real value reaches
        // getString.
        if (mCartInfo.getCartResponseJSONAfterApplyingPromoCode() != null
                && !mCartInfo.getCartResponseJSONAfterApplyingPromoCode().isNull("original_subtotal")) {
            try {
                originalSubTotal = mCartInfo.getCartResponseJSONAfterApplyingPromoCode().getString("original_subtotal");
            } catch (JSONException e) {
                // A failed read is logged and leaves originalSubTotal null, which hides the
                // struck-through total below.
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }

        if (originalSubTotal != null) {
            BigDecimal originalSubTotalBd = new BigDecimal(originalSubTotal);
            BigDecimal currentTotalBd = cartController.getTotal();
            // The old subtotal shows only when it exceeds the current total. Original "12.50"
            // against a total of 10.00 shows "$12.50" struck through; an equal or lower value
            // hides it.
            if (originalSubTotalBd.compareTo(currentTotalBd) > 0) {
                TextView tv = (TextView) findViewById(R.id.total_amount_before_promo);
                tv.setVisibility(View.VISIBLE);
                tv.setText("$" + String.format("%.2f", originalSubTotalBd));
                // The strike flag is OR-ed in so other paint flags already on the view are kept.
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                findViewById(R.id.total_amount_before_promo).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.total_amount_before_promo).setVisibility(View.GONE);
        }

        // process and display how much the user saved by purchasing bundles
        if (mCartInfo.getBundleItems() != null) {
            findViewById(R.id.saved_amount_value).setVisibility(View.VISIBLE);

            // Sums per-bundle savings; each entry counts once, without multiplying by its in-cart
            // count.
            double totalSavedAmount = 0.0;

            for (ItemCart itemCart : mCartInfo.getBundleItems()) {
                double diff = itemCart.item.getOriginalBundleCost() - itemCart.getCartItemCost();
                // Clamping to zero stops a bundle that costs more than its original price from
                // lowering the sum. Savings of 2.00 and -1.00 give "You have saved $2.00".
                if (diff < 0) {
                    diff = 0;
                }
                totalSavedAmount += diff;
            }

            ((TextView) findViewById(R.id.saved_amount_value)).setText("You have saved $"
                    + String.format("%.2f", totalSavedAmount));

        } else {
            findViewById(R.id.saved_amount_value).setVisibility(View.GONE);
        }

        // The card type is handed to the controller just before the displayed total is read.
        cartController.setCardType(mCardType);
        ((TextView) findViewById(R.id.total_value)).setText("$" + String.format("%.2f",
                cartController.getTotal().doubleValue()));
        ((TextView) findViewById(R.id.total_value))
                .setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getConfirmation()
                        .getTotalTextConfirmationScreenColor());
        ((TextView) findViewById(R.id.label_total)).setTextColor(AppetizeSession.getInstance(this)
                .getColorConfigurator().getConfirmation().getTotalTextConfirmationScreenColor());

        findViewById(R.id.layout_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // overridePendingTransition must come right after finish to replace the exit
                // animation.
                finish();

                // don't want to have any transitions when finishing since it's the end of flow
                overridePendingTransition(0, 0);
            }
        });

        // The email button gets its click listener only when it is shown.
        if (AppetizeSession.getInstance(this).getAppetizeSettings().getShouldShowEmailButtonOnConfirmationScreen()) {
            findViewById(R.id.layout_send_email_btn).setVisibility(View.VISIBLE);

            initSendEmail();
        } else {
            findViewById(R.id.layout_send_email_btn).setVisibility(View.GONE);
        }

        if (AppetizeSession.getInstance(this).getAppetizeSettings().getShowChaseBanners()) {
            findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.banner_logo).setVisibility(View.GONE);
        }

        // mList is assigned here, at the end, and later used by
        // setViewColorsFromColorConfigurator.
        mList = (ListView) findViewById(R.id.list);
        // The adapter wraps the cart's item list directly, one row per ItemCart.
        mConfirmAdapter = new ConfirmAdapter(this, mCartInfo.getCartItems());
        mList.setAdapter(mConfirmAdapter);

    }

    /**
     * Picks the logo by a case-insensitive match of the checkout card type; "MASTER" also counts
     * as Mastercard, and Amex goes through AppUtil's own check. A null, empty or unmatched type
     * hides the logo.
     */
    private void showCCLogo() {
        String cardType = mOrderSummary.getCheckoutCardType();

        View cardLogo = findViewById(R.id.card_logo);

        if (cardType != null && cardType.length() > 0) {
            cardLogo.setVisibility(View.VISIBLE);

            if (cardType.equalsIgnoreCase(AppUtil.CreditCardType.MASTERCARD.toString())
                    || cardType.equalsIgnoreCase("MASTER")) {
                cardLogo.setBackgroundResource(R.drawable.mastercard);
            } else if (AppUtil.CreditCardType.isAmex(cardType)) {
                cardLogo.setBackgroundResource(R.drawable.amex);
            } else if (cardType.equalsIgnoreCase(AppUtil.CreditCardType.VISA.toString())) {
                cardLogo.setBackgroundResource(R.drawable.visa);
            } else if (cardType.equalsIgnoreCase(AppUtil.CreditCardType.DINERS_CLUB.toString())) {
                cardLogo.setBackgroundResource(R.drawable.diners_club);
            } else if (cardType.equalsIgnoreCase(AppUtil.CreditCardType.DINERS_CLUB.toString())) {
                cardLogo.setBackgroundResource(R.drawable.discover);
            } else if (cardType.equalsIgnoreCase(AppUtil.CreditCardType.JCB.toString())) {
                cardLogo.setBackgroundResource(R.drawable.jcb);
            } else {
                cardLogo.setVisibility(View.GONE);
            }

        } else {
            cardLogo.setVisibility(View.GONE);
        }

    }

    private void initSendEmail() {

        findViewById(R.id.layout_send_email_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the saved order id and the user from the intent to the email dialog.
                DialogUtil.showSendEmailDialog(ConfirmationActivity.this, mOrderSummary.getSavedOrderId(), mUser);
            }
        });
    }

    /**
     * Row adapter for the cart items: it inflates row_confirm_cart_item and binds name, extras
     * line, line total, count and icon through a cached ViewHolder.
     */
    private class ConfirmAdapter extends ArrayAdapter<ItemCart> {

        private final LayoutInflater mInflater;

        private final Context context;

        public ConfirmAdapter(Context context, ArrayList<ItemCart> items) {
            super(context, 0, items);

            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Holds the row's child views so recycled rows skip repeated findViewById calls.
         */
        private class ViewHolder {

            public final TextView item_name;

            public final TextView item_cost;

            public final TextView item_count;

            public final TextView additional_item_info;

            public final ImageView item_image;

            public ViewHolder(View view) {
                item_name = (TextView) view.findViewById(R.id.item_name);
                item_cost = (TextView) view.findViewById(R.id.item_cost);
                item_count = (TextView) view.findViewById(R.id.item_count);
                additional_item_info = (TextView) view.findViewById(R.id.additional_items);

                item_image = (ImageView) view.findViewById(R.id.item_image);
            }
        }

        @SuppressLint("DefaultLocale")
        @SuppressWarnings("null")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // The row background color is set only when a row is inflated, and recycled rows keep
            // it. Text colors are reapplied on each bind.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.row_confirm_cart_item, parent, false);
                convertView.setBackgroundColor(AppetizeSession.getInstance(ConfirmationActivity.this)
                        .getColorConfigurator().getConfirmation().getOrderConfirmationListBackgroundColor());
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.item_name.setTextColor(AppetizeSession.getInstance(ConfirmationActivity.this)
                    .getColorConfigurator().getConfirmation().getConfirmItemTextColor());

            Item item = getItem(position).item;

            // Title and extras line come from the same builder, called with the flag true and then
            // false.
            holder.item_name.setText(buildCartItemTitle(getItem(position), true));
            // "with ..." line listing the selected additional items
            String additionalItemInfo = buildCartItemTitle(getItem(position), false);
            // A null result, meaning no additional items, hides the extras line so a recycled row
            // doesn't keep stale text.
            if (additionalItemInfo != null && additionalItemInfo.length() > 0) {

                holder.additional_item_info.setVisibility(View.VISIBLE);
                holder.additional_item_info.setText(additionalItemInfo);
                holder.additional_item_info.setTextColor(AppetizeSession.getInstance(ConfirmationActivity.this)
                        .getColorConfigurator().getConfirmation().getConfirmItemTextColor());
            } else {
                holder.additional_item_info.setVisibility(View.GONE);
            }
            // Line total is unit cost times quantity; for example 4.50 with 2 in cart gives
            // "$9.00".
            double itemCost = getItem(position).getCartItemCost() * getItem(position).getInCart();

            holder.item_cost.setText("$" + String.format("%.2f", itemCost));
            holder.item_cost.setTextColor(AppetizeSession.getInstance(ConfirmationActivity.this)
                    .getColorConfigurator().getConfirmation().getConfirmItemTextColor());

            holder.item_count.setText("" + getItem(position).getInCart());

            MImageLoader.displayIconForItem(ConfirmationActivity.this, holder.item_image, getItem(position).item);
            return convertView;
        }
    }

    /**
     * Builds one of two texts for a cart entry. With logic_taste true it returns the item name
     * plus " and " and the comma-joined mixers, or the name alone when there are none. With false
     * it returns "with " plus the comma-joined additional items, or null when there are none, so
     * cheese and bacon give "with Cheese, Bacon".
     */
    private String buildCartItemTitle(ItemCart itemCart, boolean logic_taste) {

        StringBuilder sb_addittional = new StringBuilder();

        StringBuilder sb_mixers = new StringBuilder();

        String rebuild_item_additional = null;

        if (itemCart.selectedAdditionalItem != null && itemCart.selectedAdditionalItem.size() > 0) {

            for (int s = 0; s < itemCart.selectedAdditionalItem.size(); s++) {

                sb_addittional.append(itemCart.selectedAdditionalItem.get(s).getName());

                // The separator goes only between names, never after the last one.
                if (s < itemCart.selectedAdditionalItem.size() - 1) {
                    sb_addittional.append(", ");
                }
            }

            rebuild_item_additional = sb_addittional.toString();
        }

        String rebuild_item_mixers = null;

        if (itemCart.selectedMixerItems != null && itemCart.selectedMixerItems.size() > 0) {

            for (int s = 0; s < itemCart.selectedMixerItems.size(); s++) {

                sb_mixers.append(itemCart.selectedMixerItems.get(s).getName());

                if (s < itemCart.selectedMixerItems.size() - 1) {
                    sb_mixers.append(", ");
                }
            }

            rebuild_item_mixers = sb_mixers.toString();
        }

        if (logic_taste) {
            if (rebuild_item_mixers != null) {
                return itemCart.item.getName() + " and " + rebuild_item_mixers;
            } else {
                return itemCart.item.getName();
            }
        } else {
            if (rebuild_item_additional != null) {
                return "with " + rebuild_item_additional;
            } else {
                return null;
            }
        }
    }

    /**
     * Shows the confirmation title in the action bar text color, then calls
     * setupActionBarButtonColorsIfTheyExist.
     */
    private void initActionBar() {

        findViewById(R.id.label_order_confirmation).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.label_order_confirmation)).setTextColor(AppetizeSession.getInstance(this)
                .getColorConfigurator().getGeneral().getActionBarTextColor());

        setupActionBarButtonColorsIfTheyExist();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // when finishing activity, don't want any transitions since it's final activity in flow
        overridePendingTransition(0, 0);
    }

}
