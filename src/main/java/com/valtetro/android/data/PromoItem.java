package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A promo code a user holds and has not redeemed.
 */
public class PromoItem {

    @JsonProperty("promo_id")
    private long promo_id;
    @JsonProperty("promo_code")
    private String promo_code;

    public PromoItem() {
    }

    public long getPromo_id() {
        return promo_id;
    }

    public String getPromo_code() {
        return promo_code;
    }
}
