/*
 * Describes one way of paying, by its type (campus card or credit card), an item id, an optional
 * amount and a Bundle of extra data. As a Parcelable, it carries these values between Android
 * components. The overloaded constructors all lead into the four-argument one, which replaces a
 * null Bundle with an empty one. equals, hashCode and toString use only the type, the item id and
 * the amount.
 */
package com.valtetro.android.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PaymentMethod implements Parcelable {

    public enum PaymentMethodType {
        CAMPUS_CARD,
        CREDIT_CARD
    }

    private PaymentMethodType methodType;

    private String paymentItemId;

    private Double amount;

    public static final String EXTRA_CARD_TYPE = "card_type";

    public static final String EXTRA_CARD_EXPIRATION_DATE = "expiration_date";

    public static final String EXTRA_CARD_FULL_NUMBER = "cardNumber";

    private Bundle extraData;

    /**
     * A Double may be null, but Parcel.writeDouble takes a primitive. This marker byte therefore
     * goes before the amount and tells the reader whether a double follows.
     */
    private static final byte HAS_AMOUNT = 1;

    private static final byte HAS_NO_AMOUNT = 0;

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId){
        // The cast selects the Double overload. A bare null would match both three-argument
        // constructors, and the call would not compile.
        this(methodType, paymentItemId, (Double) null);
    }

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId, Double amount){
        this(methodType, paymentItemId, amount, new Bundle());
    }

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId, Bundle extraData){
        this(methodType, paymentItemId, null, extraData);
    }

    public PaymentMethod(PaymentMethodType methodType, String paymentItemId, Double amount, Bundle extraData){
        this.methodType = methodType;
        this.paymentItemId = paymentItemId;
        this.amount = amount;

        if(extraData == null){
            this.extraData = new Bundle();
        }
        else{
            this.extraData = extraData;
        }
    }

    public PaymentMethod (){
        super();
    }


    public PaymentMethodType getMethodType() {
        return this.methodType;
    }

    public String getPaymentItemId(){
        return this.paymentItemId;
    }

    public Double getAmount() {
        return this.amount;
    }

    public Bundle getExtraData() {
        return extraData;
    }

    protected PaymentMethod(Parcel in){
        // The type is stored by its ordinal, so reordering or inserting PaymentMethodType
        // constants changes how existing parcels decode. An ordinal outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        methodType = PaymentMethodType.values()[in.readInt()];
        paymentItemId = in.readString();
        // With HAS_NO_AMOUNT no double was written, so amount stays null and the next read is the
        // Bundle.
        if(in.readByte() == HAS_AMOUNT){
            amount= in.readDouble();
        }

        extraData = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentMethod that = (PaymentMethod) o;

        if (methodType != that.methodType) return false;
        if (!paymentItemId.equals(that.paymentItemId)) return false;
        // Compares amounts with Double.equals, so two amounts of 5.0 match and null matches only
        // null.
        return this.amount != null ? this.amount.equals(that.amount) : that.amount == null;
    }

    @Override
    public int hashCode() {
        int result = methodType.hashCode();
        result = 31 * result + paymentItemId.hashCode();
        result = 31 * result + (this.amount != null ? this.amount.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "methodType=" + methodType +
                ", paymentItemId='" + paymentItemId + '\'' +
                ", amount=" + amount +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(methodType.ordinal());
        dest.writeString(paymentItemId);
        if(amount != null){
            dest.writeByte(HAS_AMOUNT);
            dest.writeDouble(amount);
        }
        else{
            dest.writeByte(HAS_NO_AMOUNT);
        }

        // The Bundle goes last, matching the read order in the Parcel constructor.
        dest.writeBundle(extraData);
    }

    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
