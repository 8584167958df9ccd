/*
 * Carries the figures of one finished checkout from the code that completes it to observers, as a
 * mutable holder filled through setters.
 */
package com.valtetro.android.data;

/**
 * What a CheckoutObserver learns of a completed checkout: total, user, vendor and time.
 */
public class CheckoutEventDescriptor {

    private double mTotalAmount;
    /**
     * This field is boxed, so it can be null when no user id is set, unlike the vendor id, which
     * defaults to 0.
     */
    private Long mUserId;
    private long mVendorId;
    private String mTimestamp;

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        mTotalAmount = totalAmount;
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }

    public long getVendorId() {
        return mVendorId;
    }

    public void setVendorId(long vendorId) {
        mVendorId = vendorId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }
}
