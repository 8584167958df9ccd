package com.valtetro.android;

import com.valtetro.android.data.CheckoutEventDescriptor;

/**
 * Set by the host on AppetizeSession to hear of each completed checkout.
 */
public interface CheckoutObserver {
    void appetizeCheckoutDidOccur(CheckoutEventDescriptor descriptor);
}
