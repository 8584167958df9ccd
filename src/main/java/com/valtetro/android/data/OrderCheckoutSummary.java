/*
 * Gathers the result of a completed checkout into one object that can be passed to the next
 * screens in a Parcel. Each field is set once, either by the public constructor from the checkout
 * response or by the Parcel constructor. That constructor must read the values in exactly the
 * order writeToParcel writes them: cart, card type, last four, voucher amount, the two subtotals,
 * confirmation code, order id and wait time.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * What a completed checkout leaves for the confirmation screens: a copy of the cart and the
 * server's answer (card, totals, confirmation code, order id, wait time). Fields the answer lacked
 * are null.
 */
public class OrderCheckoutSummary implements Parcelable {

    private final CartInfo mCart;
    private final String mCheckoutCardType;
    private final String mCheckoutResponseCardLastFour;
    private final String mChaseVoucherAmount;
    private final BigDecimal mOriginalSubtotal;
    private final BigDecimal mSubtotal;
    private final String mSavedConfirmationCode;
    private final String mSavedOrderId;
    private final String mWaitTime;

    public OrderCheckoutSummary(CartInfo cart, String checkoutCardType, String checkoutResponseCardLastFour,
                                String chaseVoucherAmount, BigDecimal originalSubtotal, BigDecimal subtotal,
                                String savedConfirmationCode, String savedOrderId, String waitTime) {
        mCart = cart;
        mCheckoutCardType = checkoutCardType;
        mCheckoutResponseCardLastFour = checkoutResponseCardLastFour;
        mChaseVoucherAmount = chaseVoucherAmount;
        mOriginalSubtotal = originalSubtotal;
        mSubtotal = subtotal;
        mSavedConfirmationCode = savedConfirmationCode;
        mSavedOrderId = savedOrderId;
        mWaitTime = waitTime;
    }

    protected OrderCheckoutSummary(Parcel in) {
        // The CartInfo class loader lets the Parcel find the cart's class when rebuilding it; a
        // cart written as null comes back null.
        mCart = in.readParcelable(CartInfo.class.getClassLoader());
        mCheckoutCardType = in.readString();
        mCheckoutResponseCardLastFour = in.readString();
        mChaseVoucherAmount = in.readString();
        mOriginalSubtotal = readDecimal(in);
        mSubtotal = readDecimal(in);
        mSavedConfirmationCode = in.readString();
        mSavedOrderId = in.readString();
        mWaitTime = in.readString();
    }

    /**
     * BigDecimal is not a Parcel type, so each amount travels as its string form; a null written
     * by writeToParcel reads back as null rather than being parsed.
     */
    private static BigDecimal readDecimal(Parcel in) {
        String value = in.readString();
        return value != null ? new BigDecimal(value) : null;
    }

    public CartInfo getCart() {
        return mCart;
    }

    public String getCheckoutCardType() {
        return mCheckoutCardType;
    }

    public String getCheckoutResponseCardLastFour() {
        return mCheckoutResponseCardLastFour;
    }

    public String getSavedConfirmationCode() {
        return mSavedConfirmationCode;
    }

    public String getSavedOrderId() {
        return mSavedOrderId;
    }

    public String getWaitTime() {
        return mWaitTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes the flags on so the cart writes itself under the same conditions as this summary.
        dest.writeParcelable(mCart, flags);
        dest.writeString(mCheckoutCardType);
        dest.writeString(mCheckoutResponseCardLastFour);
        dest.writeString(mChaseVoucherAmount);
        // toPlainString avoids exponent notation and keeps the scale of ordinary amounts: 12.50 is
        // written as "12.50" and read back as 12.50, not 12.5.
        dest.writeString(mOriginalSubtotal != null ? mOriginalSubtotal.toPlainString() : null);
        dest.writeString(mSubtotal != null ? mSubtotal.toPlainString() : null);
        dest.writeString(mSavedConfirmationCode);
        dest.writeString(mSavedOrderId);
        dest.writeString(mWaitTime);
    }

    public static final Creator<OrderCheckoutSummary> CREATOR = new Creator<OrderCheckoutSummary>() {
        @Override
        public OrderCheckoutSummary createFromParcel(Parcel in) {
            return new OrderCheckoutSummary(in);
        }

        @Override
        public OrderCheckoutSummary[] newArray(int size) {
            return new OrderCheckoutSummary[size];
        }
    };
}
