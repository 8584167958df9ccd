/*
 * Holds the "styles" object of the configuration JSON, which ConfigurationManager reads with
 * Jackson into one style object per screen or widget. Each property binds by its getter's name, so
 * the JSON keys are general, items, payment and so on; a key the JSON omits leaves its getter
 * returning null. There are no setters, so values come only from deserialization.
 */
package com.valtetro.android.configuration;

import com.valtetro.android.configuration.styles.BuildADrinkStyle;
import com.valtetro.android.configuration.styles.CartStyle;
import com.valtetro.android.configuration.styles.ConfirmationStyle;
import com.valtetro.android.configuration.styles.CreditCardStyle;
import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.configuration.styles.ItemsStyle;
import com.valtetro.android.configuration.styles.LevelAndSeatStyle;
import com.valtetro.android.configuration.styles.LoginStyle;
import com.valtetro.android.configuration.styles.OrderDetailStyle;
import com.valtetro.android.configuration.styles.PastOrderStyle;
import com.valtetro.android.configuration.styles.QuickOrderStyle;
import com.valtetro.android.configuration.styles.SegmentedControlStyle;
import com.valtetro.android.configuration.styles.VendorStyle;

public class ColorConfigurator {
    private GeneralStyle general;
    private ItemsStyle items;
    private ConfirmationStyle confirmation;
    private CartStyle cart;
    /**
     * Bound under the JSON key payment, not creditCard, because Jackson takes the property name
     * from getPayment.
     */
    private CreditCardStyle payment;
    private SegmentedControlStyle segmentedControl;
    private LevelAndSeatStyle levelAndSeat;
    private BuildADrinkStyle buildADrink;
    private VendorStyle vendor;
    private LoginStyle login;
    private PastOrderStyle pastOrder;
    private OrderDetailStyle orderDetail;
    private QuickOrderStyle quickOrder;

    /**
     * Each getter returns null for any section missing from the styles JSON, so callers must check
     * before reading colours from it.
     */
    public GeneralStyle getGeneral() {
        return general;
    }

    public ItemsStyle getItems() {
        return items;
    }

    public ConfirmationStyle getConfirmation() {
        return confirmation;
    }

    public CartStyle getCart() {
        return cart;
    }

    public CreditCardStyle getPayment() {
        return payment;
    }

    public SegmentedControlStyle getSegmentedControl() {
        return segmentedControl;
    }

    public LevelAndSeatStyle getLevelAndSeat() {
        return levelAndSeat;
    }

    public BuildADrinkStyle getBuildADrink() {
        return buildADrink;
    }

    public VendorStyle getVendor() {
        return vendor;
    }

    public LoginStyle getLogin() {
        return login;
    }

    public PastOrderStyle getPastOrder() {
        return pastOrder;
    }

    public OrderDetailStyle getOrderDetail() {
        return orderDetail;
    }

    public QuickOrderStyle getQuickOrder() {
        return quickOrder;
    }
}
