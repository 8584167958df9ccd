package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The promo part of the cart the server returns after a promo code is applied.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class PromoCode {

    @JsonProperty("promo_code_applied")
    private boolean promo_code_applied;
    @JsonProperty("promo_code_message")
    private String promo_code_message;
    @JsonProperty("promo_id")
    private String promoId;

    public PromoCode() {
    }

    public boolean getPromo_code_applied() {
        return promo_code_applied;
    }

    public String getPromo_code_message() {
        return promo_code_message;
    }

    public String getPromoId() {
        return promoId;
    }
}
