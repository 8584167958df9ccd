/*
 * Models a shopping cart: venue, counter, seat, item list, subtotal, tip choice and value, promo
 * code state, and campus order-type and delivery-address data. Setters are package-private and
 * reach outside code through CartInfoSetterDelegate. The promo response is kept as a raw JSON
 * string and parsed into a JSONObject only when first asked for, and the cached object is dropped
 * whenever the string is replaced. Parceling writes fields in a fixed order that readFromParcel
 * mirrors. Delivery versus pickup is not stored but derived from the counter's fast pass lane
 * value.
 */
package com.valtetro.android.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valtetro.android.AppUtil;
import com.valtetro.android.rest.RestCallback;

import java.math.BigDecimal;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Represents the cart info.
 */
public class CartInfo implements Parcelable {
    public static final String CART_INFO = "cart_info";

    private Venue mStadium;
    /**
     * Starts at "0.00" with scale 2; only a parcel read changes it here, and since it travels as
     * toString and comes back through new BigDecimal, "0.00" returns with its scale intact.
     */
    private BigDecimal subTotal = new BigDecimal("0.00");
    private ArrayList<ItemCart> cart_items;
    private Tip enum_tip;
    private Counter mCounter;
    private String promo_code = null;
    private String promoId;
    private SeatInfo mSeatInfo;

    private double tip_value;
    /**
     * Parsed cache of the string below; the string is the source of truth and this field is
     * rebuilt from it on demand.
     */
    private JSONObject cartResponseJSONAfterApplyingPromoCode;
    private String jsonResponseStringAfterApplyingPromoCode;
    public final static String CAMPUS_DELIVERY_ADDRESS_DORM_ID = "CartInfo.CampusDeliveryAddress.DORM_ID";
    public final static String CAMPUS_DELIVERY_ADDRESS_DORM_NAME = "CartInfo.CampusDeliveryAddress.DORM_NAME";
    public final static String CAMPUS_DELIVERY_ADDRESS_DORM_ROOM = "CartInfo.CampusDeliveryAddress.DORM_ROOM";

    private String campusSelectedOrderType = null;
    private Bundle campusSelectedDeliveryAddressData = null;

    /**
     * After this the item list is never null, because readFromParcel always creates a fresh list.
     */
    public CartInfo(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Begins with an empty, non-null item list and zero subtotal; promo and campus fields stay
     * null until set.
     */
    public CartInfo(Tip enum_tip, double tip_value, Venue mStadium, Counter mCounter, SeatInfo mSeatInfo) {
        cart_items = new ArrayList<ItemCart>();
        this.enum_tip = enum_tip;
        this.tip_value = tip_value;
        this.mStadium = mStadium;
        this.mCounter = mCounter;
        this.mSeatInfo = mSeatInfo;
    }

    public Venue getStadium() {
        return mStadium;
    }

    void setStadium(Venue stadium) {
        mStadium = stadium;
    }

    public Counter getCounter() {
        return mCounter;
    }

    void setCounter(Counter counter) {
        mCounter = counter;
    }

    public SeatInfo getSeatInfo() {
        return mSeatInfo;
    }

    void setSeatInfo(SeatInfo seatInfo) {
        mSeatInfo = seatInfo;
    }

    public String getPromoCode() {
        return promo_code;
    }

    void setPromoCode(String promoCode) {
        this.promo_code = promoCode;
    }

    public ArrayList<ItemCart> getCartItems() {
        return cart_items;
    }

    void setCartItems(ArrayList<ItemCart> cart_items) {
        this.cart_items = cart_items;
    }

    /**
     * Returns 0 when the list is null, which can only happen after setCartItems(null).
     */
    public int getCartSize() {
        int cartSize = 0;
        if (cart_items != null) {
            cartSize = cart_items.size();
        }
        return cartSize;
    }

    public Tip getEnumTip() {
        return enum_tip;
    }

    void setEnumTip(Tip enum_tip) {
        this.enum_tip = enum_tip;
    }

    public double getTipValue() {
        return tip_value;
    }

    void setTipValue(double tip_value) {
        this.tip_value = tip_value;
    }

    public boolean isCartEmpty() {
        return getCartSize() == 0;
    }

    public String getJsonResponseStringAfterApplyingPromoCode() {
        return jsonResponseStringAfterApplyingPromoCode;
    }

    /**
     * Replacing the string without clearing the cache would let
     * getCartResponseJSONAfterApplyingPromoCode keep returning the old parsed response.
     */
    void setJsonResponseStringAfterApplyingPromoCode(String jsonResponseStringAfterApplyingPromoCode) {
        this.jsonResponseStringAfterApplyingPromoCode = jsonResponseStringAfterApplyingPromoCode;
        // Clear out cached JSONObject so that it is reconstructed
        this.cartResponseJSONAfterApplyingPromoCode = null;
    }

    public int getAlcoholCount() {
        // Passes the current list unchanged, so a null list reaches AppUtil as null.
        return AppUtil.getAlcoholCount(cart_items, false);
    }

    /*
     * Loop through cart items and add any "BUNDLE" items to list, which is
     * returned
     */
    public ArrayList<ItemCart> getBundleItems() {
        // Returns null, not an empty list, when the cart is null or holds no item whose type
        // matches "BUNDLE" case-insensitively, so callers must null-check; each item's type must
        // be non-null for the comparison.
        ArrayList<ItemCart> bundleItems = null;
        if (cart_items != null) {
            for (ItemCart item : cart_items) {
                if (item.item.getType().equalsIgnoreCase("BUNDLE")) {
                    if (bundleItems == null) {
                        bundleItems = new ArrayList<ItemCart>();
                    }
                    bundleItems.add(item);
                }
            }
        }
        return bundleItems;
    }

    void setPromoId(String promo_id) {
        this.promoId = promo_id;
    }

    public String getPromoId() {
        return promoId;
    }

    /**
     * Returns null when the stored string is null or empty or fails to parse; on a parse failure
     * the exception is logged and the cache stays null, so the next call tries again.
     */
    public JSONObject getCartResponseJSONAfterApplyingPromoCode() {

        // Double-check idiom to lazily build the JSONObject from the stored string
        if (cartResponseJSONAfterApplyingPromoCode == null && this.jsonResponseStringAfterApplyingPromoCode != null && this.jsonResponseStringAfterApplyingPromoCode.length() > 0) {
            synchronized (this) {
                if (cartResponseJSONAfterApplyingPromoCode == null && this.jsonResponseStringAfterApplyingPromoCode != null && this.jsonResponseStringAfterApplyingPromoCode.length() > 0) {
                    try {
                        cartResponseJSONAfterApplyingPromoCode = new JSONObject(this.jsonResponseStringAfterApplyingPromoCode);
                    } catch (JSONException e) {
                        Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                    }
                }
            }
        }
        return cartResponseJSONAfterApplyingPromoCode;
    }

    /**
     * The read order must match writeToParcel step for step, since Parcel values carry no field
     * names.
     */
    private void readFromParcel(Parcel source) {
        final ClassLoader classloader = this.getClass().getClassLoader();

        this.mStadium = source.readParcelable(classloader);
        this.mCounter = source.readParcelable(classloader);
        this.mSeatInfo = source.readParcelable(classloader);
        // The stored text must be a valid decimal, which writeToParcel guarantees by writing
        // subTotal.toString().
        this.subTotal = new BigDecimal(source.readString());
        this.jsonResponseStringAfterApplyingPromoCode = source.readString();
        this.promo_code = source.readString();
        this.promoId = source.readString();
        // valueOf throws on an unknown name; writeToParcel always writes enum_tip.name(), so a
        // round trip restores the same constant.
        this.enum_tip = Tip.valueOf(source.readString());
        this.tip_value = source.readDouble();
        this.cart_items = new ArrayList<ItemCart>();
        // readList appends into the fresh list, so the unparceled cart never shares a list with
        // the writer.
        source.readList(this.cart_items, classloader);

        this.campusSelectedOrderType = source.readString();
        this.campusSelectedDeliveryAddressData = source.readBundle(classloader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mStadium, flags);
        dest.writeParcelable(this.mCounter, flags);
        dest.writeParcelable(this.mSeatInfo, flags);
        dest.writeString(this.subTotal.toString());
        // A null response or promo code is written as "" and comes back empty, not null;
        // hasAppliedPromoCode and the lazy JSON getter treat empty like null, so their results
        // survive the round trip.
        dest.writeString((this.jsonResponseStringAfterApplyingPromoCode == null) ? ("") : (this.jsonResponseStringAfterApplyingPromoCode));
        dest.writeString((this.promo_code == null) ? ("") : (this.promo_code));
        // Unlike the two strings above, promoId is written as-is, so a null value stays null after
        // reading.
        dest.writeString(this.promoId);
        // enum_tip must be non-null here, since name() is called on it directly.
        dest.writeString(this.enum_tip.name());
        dest.writeDouble(this.tip_value);
        dest.writeList(cart_items);
        dest.writeString(campusSelectedOrderType);
        dest.writeBundle(campusSelectedDeliveryAddressData);
    }

    public static final Parcelable.Creator<CartInfo> CREATOR = new Parcelable.Creator<CartInfo>() {
        @Override
        public CartInfo createFromParcel(Parcel source) {
            return new CartInfo(source);
        }

        @Override
        public CartInfo[] newArray(int size) {
            return new CartInfo[size];
        }
    };

    /**
     * Each constant carries a percentage, with NOT_SELECTED meaning 0.0; tip_value is stored
     * separately and is not computed from it here.
     */
    public enum Tip {
        TEN(10.0), FIFTEEN(15.0), TWENTY(20.0), NOT_SELECTED(0.0);

        private final double tipPercentage;

        Tip(double tipPercentage) {
            this.tipPercentage = tipPercentage;
        }

        public double getTipPercentage() {
            return tipPercentage;
        }
    }

    public boolean hasAppliedPromoCode() {
        // Needs both a non-empty response string and a non-empty code; for example, code "SAVE"
        // with an empty response gives false.
        if (this.jsonResponseStringAfterApplyingPromoCode != null && this.jsonResponseStringAfterApplyingPromoCode.length() > 0 && this.promo_code != null && this.promo_code.length() > 0)
            return true;
        return false;
    }

    public boolean isDelivery() {
        return this.getDeliveryType().equals("DELIVERY");
    }

    public boolean isPickup() {
        return this.getDeliveryType().equals("PICKUP");
    }

    /**
     * Lane 0 or 2 gives "DELIVERY", and any other lane value, such as 1, stays "PICKUP"; mCounter
     * must be non-null.
     */
    public String getDeliveryType() {
        String deliveryType = "PICKUP";
        if (this.mCounter.getFast_pass_lane() == 0 || this.mCounter.getFast_pass_lane() == 2) {
            deliveryType = "DELIVERY";
        }
        return deliveryType;
    }

    /**
     * Because getDeliveryType yields only "PICKUP" or "DELIVERY", this is true exactly when
     * isDelivery is.
     */
    public boolean shouldAskForPhoneNumber() {
        return !this.isPickup();
    }

    public String getCampusSelectedOrderType() {
        return campusSelectedOrderType;
    }

    void setCampusSelectedOrderType(String campusSelectedOrderType) {
        this.campusSelectedOrderType = campusSelectedOrderType;
    }

    public Bundle getCampusSelectedDeliveryAddressData() {
        return campusSelectedDeliveryAddressData;
    }

    void setCampusSelectedDeliveryAddressData(Bundle campusSelectedDeliveryAddressData) {
        this.campusSelectedDeliveryAddressData = campusSelectedDeliveryAddressData;
    }

    /*
    Cart response handlers
     */
    public interface CartResponseHandler {

        /**
         * When the result is successful.
         */
        void onSuccess();

        /**
         * When the result is unsuccessful, this will be invoked
         */
        void onFailure(Throwable throwable, String errorMessage);
    }

    /**
     * Adds a failure overload that also receives the Retrofit call and its callback, and a success
     * overload carrying a Bundle; implementers must supply both inherited methods as well as these
     * two.
     */
    public interface ExtendedCartResponseHandler extends CartResponseHandler {
        /**
         * Failure callback that also receives the call and its callback.
         */
        public void onFailure(Throwable throwable, String errorMessage, Call<ResponseBody> call, RestCallback<ResponseBody> callback);

        public void onSuccess(final Bundle bundle);
    }
}
