/*
 * Gives code outside the package write access to one CartInfo's package-private setters by
 * forwarding each call to the wrapped instance. Changes land directly on that shared CartInfo, so
 * every holder of the same object sees them at once. Setting the promo response string through
 * here also clears CartInfo's cached parsed JSON. Subtotal has no setter here and cannot be
 * changed this way.
 */
package com.valtetro.android.data;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Used to expose select CartInfo setters to the outside
 */
public final class CartInfoSetterDelegate {
    final private CartInfo delegate;

    /**
     * The wrapped cart is not checked, so a null delegate fails only on the first setter call.
     */
    public CartInfoSetterDelegate(CartInfo delegate) {
        this.delegate = delegate;
    }

    public void setCartItems(ArrayList<ItemCart> cart_items) {
        delegate.setCartItems(cart_items);
    }

    public void setCounter(Counter counter) {
        delegate.setCounter(counter);
    }

    public void setEnumTip(CartInfo.Tip enum_tip) {
        delegate.setEnumTip(enum_tip);
    }

    public void setJsonResponseStringAfterApplyingPromoCode(String promo_code_result) {
        delegate.setJsonResponseStringAfterApplyingPromoCode(promo_code_result);
    }

    public void setPromoCode(String promo_code) {
        delegate.setPromoCode(promo_code);
    }

    public void setSeatInfo(SeatInfo mSeatInfo) {
        delegate.setSeatInfo(mSeatInfo);
    }

    public void setStadium(Venue mStadium) {
        delegate.setStadium(mStadium);
    }

    public void setTipValue(double tip_value) {
        delegate.setTipValue(tip_value);
    }

    public void setPromoId(String promo_id) {
        delegate.setPromoId(promo_id);
    }

    public void setCampusSelectedOrderType(final String orderType) {
        delegate.setCampusSelectedOrderType(orderType);
    }

    public void setCampusSelectedDeliveryAddressData(final Bundle addressData) {
        delegate.setCampusSelectedDeliveryAddressData(addressData);
    }
}
