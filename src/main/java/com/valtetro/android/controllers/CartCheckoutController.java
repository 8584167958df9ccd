/*
 * Keeps a cart's money figures (subtotal, tip, fee, tax, total) in step with its item lines and
 * any stored promo-code response, and drives two checkout flows against the REST user API. Most
 * item, tip and promo changes end by recomputing through recalculateCart or
 * recalculateFeesTaxAndTotal. When a promo response JSON is stored, its subtotal, fee and tax take
 * the place of the locally computed ones. checkout may first tokenize the card through the
 * Braintree library; processCheckout then sends either the stored promo JSON or a cart JSON
 * fetched from the server, and checkoutWithCart obtains a request id before posting the order.
 * miniCheckout also gets a request id first, then posts split payments and cart lines as JSON, and
 * on success both flows build an OrderCheckoutSummary from a cart copy, may update a per-event
 * drink counter, notify the handler and clear the cart.
 */
package com.valtetro.android.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.configuration.AppetizeSettings;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CartInfoSetterDelegate;
import com.valtetro.android.data.CheckoutRequestId;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.PaymentToken;
import com.valtetro.android.data.PromoCode;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.api.UserApi;
import com.valtetro.android.security.EncryptUtils;
import com.valtetro.android.util.Money;
import com.braintreepayments.api.APCBraintree;
import com.braintreepayments.api.models.APCCardBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Reads the cart directly but writes it through cartWrapper, and caches derived totals in fields
 * that REST callbacks also read and write. Callers should change items only through this
 * controller's methods, so the cached subtotal and total stay in step with the lines.
 */
public class CartCheckoutController {

    /**
     * Used for User lookups, string resources and the session singleton inside callbacks; the
     * checkout entry points also take their own Context argument.
     */
    private final Context context;
    private final UserApi userApi;
    /**
     * Shared with the caller by reference: item lists and counts are changed in place on this
     * object.
     */
    private final CartInfo cart;
    private final CartInfoSetterDelegate cartWrapper;
    /**
     * Read once from settings at construction; while false, calculateFees and processCheckout
     * never waive the fee based on card type.
     */
    private final boolean shouldAmexReduceFee;
    /**
     * Passed on every REST call made here.
     */
    private final String apiToken;
    /**
     * Sent only with the standard checkout call, not with miniCheckout.
     */
    private final String sourceJSONParameter;
    /**
     * Set by checkout() and cleared in the checkout call's success callback, whatever the response
     * body says.
     */
    private String customCreditCardExpDate;
    private String customCreditCardNumber;
    /**
     * Card type being entered, set through setCardType; null means none, so only a stored card can
     * trigger the fee waiver in calculateFees.
     */
    private String cardType = null;
    /**
     * Filled only by the standard checkout flow; miniCheckout builds its own local summary and
     * hands it out in the result bundle instead.
     */
    private OrderCheckoutSummary orderSummary;
    private boolean inTempEditMode = false;
    /**
     * These checkout* fields are parsed from a successful checkout response and fed into
     * OrderCheckoutSummary; fields not present in a later response keep their earlier values.
     */
    private String checkoutResponseChaseVoucherAmountString;
    private BigDecimal checkoutResponseOriginalSubtotal;
    private BigDecimal checkoutResponseSubtotal;
    private String checkoutResponseCardLastFour;
    private String checkoutCardType;

    /**
     * Cached figures; they stay null until recalculateCart runs, which the constructor does only
     * for a non-null cart.
     */
    private BigDecimal total;
    private BigDecimal tax;
    private BigDecimal fees;
    private BigDecimal subTotal;
    /**
     * Next group id for new mixer lines; -1 means not yet computed from the cart, and clearCart
     * does not reset it.
     */
    private int nextMixerGroupId = -1;
    /**
     * Card type passed to checkout(); processCheckout checks it for the fee waiver, separately
     * from cardType.
     */
    private String creditCardType;
    /**
     * Payment nonce from tokenization or, for a sandbox gateway, the raw card number; when
     * non-null the checkout call sends it instead of card number and expiry.
     */
    private String trackData;
    /**
     * Server request id sent with a checkout; -1 means none, and only a successful mini-checkout
     * HTTP response resets it to -1.
     */
    private long mCheckoutRequestId = -1;

    /**
     * Settings values are copied once, so later settings changes do not reach this controller.
     * With a non-null cart, the tip value is set from the cart's tip enum before the first
     * recalculation, because getTip reads that value.
     */
    public CartCheckoutController(Context context, final UserApi restClient, final AppetizeSettings settings, final CartInfo cart) {
        this.context = context;
        this.userApi = restClient;
        this.cart = cart;
        this.cartWrapper = new CartInfoSetterDelegate(cart);
        this.shouldAmexReduceFee = settings.getShouldAmexCardReduceFee();
        this.apiToken = settings.getAPIToken();
        this.sourceJSONParameter = settings.getSourceJSONParameter();

        if (cart != null) {
            cartWrapper.setTipValue(cart.getEnumTip().getTipPercentage());
            recalculateCart();
        }
    }

    /**
     * Convenience constructor that takes the user API and settings from their singletons for the
     * given context.
     */
    public CartCheckoutController(Context context, CartInfo cart) {
        this(context, RestClient.getUserApi(context), AppetizeSession.getInstance(context).getAppetizeSettings(), cart);
    }

    /**
     * Builds a copy for order summaries: the new ArrayList holds the same ItemCart objects, but
     * clearCart later replaces the cart's list, so the summary keeps the ordered lines.
     */
    private static CartInfo cloneCart(CartInfo cart) {
        CartInfo clone = new CartInfo(cart.getEnumTip(), cart.getTipValue(), cart.getStadium(), cart.getCounter(), cart.getSeatInfo());
        CartInfoSetterDelegate cloneWrapper = new CartInfoSetterDelegate(clone);
        cloneWrapper.setCartItems(new ArrayList<>(cart.getCartItems()));
        cloneWrapper.setJsonResponseStringAfterApplyingPromoCode(cart.getJsonResponseStringAfterApplyingPromoCode());
        cloneWrapper.setPromoCode(cart.getPromoCode());
        cloneWrapper.setCampusSelectedOrderType(cart.getCampusSelectedOrderType());
        cloneWrapper.setCampusSelectedDeliveryAddressData(cart.getCampusSelectedDeliveryAddressData());
        return clone;
    }

    /**
     * Subtotal must be set first because tip, fee and tax are all derived from it.
     */
    private void recalculateCart() {
        calculateSubtotal();
        total = recalculateFeesTaxAndTotal();
    }

    public BigDecimal getSubtotal() {
        return subTotal;
    }

    public BigDecimal getTotal() {
        return this.total;
    }

    public BigDecimal getFees() {
        return this.fees;
    }

    public BigDecimal getTax() { return this.tax; }

    /**
     * Merges with the first line that isSameItem matches, or appends the item as a new line;
     * counts go to tempInCart while temp edit mode is on, otherwise to inCart.
     */
    public void addCartItem(ItemCart itemCart) {
        final int cartSize = cart.getCartItems().size();
        boolean isFirstItemAdding = true;

        // cartSize is read before the loop, and appending happens only after the loop ends, so the
        // list never changes during the scan.
        for (int i = 0; i < cartSize; i++) {
            ItemCart cartItem = cart.getCartItems().get(i);

            if (cartItem.isSameItem(itemCart)) {
                if (inTempEditMode) {
                    cartItem.setTempInCart(cartItem.getTempInCart() + 1);
                } else {
                    cartItem.setInCart(cartItem.getInCart() + 1);
                }
                isFirstItemAdding = false;
                break;
            }
        }

        // A new line gets at least one unit: a count of 0 or below is raised to 1, while a higher
        // count it already carries is kept.
        if (isFirstItemAdding) {
            if (inTempEditMode) {
                // In temp mode only tempInCart is raised; if inCart is still 0 or below and temp
                // edits are discarded, turnOffTempEditMode removes the line.
                if (itemCart.getTempInCart() < 1)
                    itemCart.setTempInCart(1);
            } else {
                if (itemCart.getInCart() < 1)
                    itemCart.setInCart(1);
            }

            cart.getCartItems().add(itemCart);
        }

        // An existing line adds one unit cost; a new line adds the cost of all its units.
        final int addedUnits = !isFirstItemAdding ? 1 : (inTempEditMode ? itemCart.getTempInCart() : itemCart.getInCart());
        // Updates the subtotal by a delta rather than re-summing. For a unit cost of 4.50, a new
        // line carrying 3 units adds 13.50, while adding a matching item adds 4.50 to its line.
        subTotal = subTotal.add(BigDecimal.valueOf(itemCart.getCartItemCost()).multiply(BigDecimal.valueOf(addedUnits)));
        // Fee, tax and tip follow the new subtotal, so a percentage fee or tip changes with each
        // added unit.
        total = recalculateFeesTaxAndTotal();
    }

    /**
     * Takes one unit off the first matching line and does nothing when no line matches; the
     * subtotal drops by one unit cost of the passed item.
     */
    public void removeCartItem(ItemCart itemCart) {
        final int cartSize = cart.getCartItems().size();

        for (int i = 0; i < cartSize; i++) {
            ItemCart p = cart.getCartItems().get(i);

            if (p.isSameItem(itemCart)) {
                if (inTempEditMode) {
                    // In temp mode the count may reach 0 or below and the line stays in the list
                    // until turnOffTempEditMode removes it.
                    p.setTempInCart(p.getTempInCart() - 1);
                } else {
                    p.setInCart(p.getInCart() - 1);

                    // Removing by index inside the loop works only because the break below ends
                    // the loop right after.
                    if (p.getInCart() <= 0)
                        cart.getCartItems().remove(i);
                }

                subTotal = subTotal.subtract(BigDecimal.valueOf(itemCart.getCartItemCost()));
                total = recalculateFeesTaxAndTotal();

                break;
            }
        }
    }

    /**
     * Only items whose type is not "MIXER_BUILT" and that carry selected mixer items get a group
     * id, and only when no matching line exists; all items then go through addCartItem.
     */
    public void addMixerCartItem(ItemCart itemCart) {
        if (!itemCart.item.getType().equals("MIXER_BUILT")
                && (itemCart.selectedMixerItems != null)
                && (itemCart.selectedMixerItems.size() > 0)) {
            final int cartSize = cart.getCartItems().size();
            boolean isFirstItemAdding = true;

            for (int i = 0; i < cartSize; i++) {
                ItemCart cartItem = cart.getCartItems().get(i);

                if (cartItem.isSameItem(itemCart)) {
                    isFirstItemAdding = false;
                    break;
                }
            }

            if (isFirstItemAdding) {
                // The counter is computed from the cart once and then only incremented. For
                // example, with mixer lines holding group ids 0 and 2, the scan yields 3, this
                // line gets 3 and the next new mixer line gets 4.
                if (nextMixerGroupId < 0) {
                    nextMixerGroupId = calculateNextMixerGroupId();
                }

                itemCart.group_id = nextMixerGroupId;
                ++nextMixerGroupId;
            }
        }

        addCartItem(itemCart);
    }

    /**
     * Returns one more than the highest group id among qualifying mixer lines, or 0 when there are
     * none; with ids 0 then 2, max goes from 1 to 3.
     */
    private int calculateNextMixerGroupId() {
        int max = 0;

        for (int i = 0; i < cart.getCartItems().size(); ++i) {
            ItemCart itemCart = cart.getCartItems().get(i);
            if (!itemCart.item.getType().equals("MIXER_BUILT")
                    && (itemCart.selectedMixerItems != null)
                    && (itemCart.selectedMixerItems.size() > 0)
                    && (itemCart.group_id >= max)) {
                max = itemCart.group_id + 1;
            }
        }

        return max;
    }

    /**
     * Copies each line's committed count into tempInCart so that edits start from the current
     * cart; calling it again while the mode is on has no effect.
     */
    public void turnOnTempEditMode() {
        if (!inTempEditMode) {
            for (ItemCart itemCart : cart.getCartItems()) {
                itemCart.setTempInCart(itemCart.getInCart());
            }

            inTempEditMode = true;

            // Recomputes so subtotal and totals are now read from the temp counts.
            recalculateCart();
        }
    }

    /**
     * With applyTempValues the temp counts become the committed counts, otherwise they are
     * dropped; either way lines whose committed count is 0 or below are removed and figures are
     * recomputed from inCart.
     */
    public void turnOffTempEditMode(final boolean applyTempValues) {
        if (inTempEditMode) {
            if (applyTempValues) {
                for (ItemCart itemCart : cart.getCartItems()) {
                    itemCart.setInCart(itemCart.getTempInCart());
                }
            }

            //remove the items with amount <= 0
            final Set<ItemCart> itemsToRemove = new HashSet<>();

            // Collected first and removed in one call, because removing from the list inside this
            // for-each would throw ConcurrentModificationException.
            for (ItemCart itemCart : cart.getCartItems()) {
                if (itemCart.getInCart() <= 0) {
                    itemsToRemove.add(itemCart);
                }
            }

            cart.getCartItems().removeAll(itemsToRemove);

            inTempEditMode = false;

            recalculateCart();
        }
    }

    /**
     * Fees must be assigned before tax, because calculateTax reads getFees for tax on fee; the
     * total field is set here and also returned.
     */
    private BigDecimal recalculateFeesTaxAndTotal() {
        BigDecimal currentTip = getTip();

        this.fees = calculateFees();
        this.tax = calculateTax();
        total = subTotal.add(currentTip).add(tax).add(fees);

        return total;
    }

    /**
     * With a promo response, tax is the server's "tax" value plus tax on the tip when the counter
     * taxes tips; without one, it is built from the counter's rate. A JSON read failure is logged
     * and leaves whatever amount was reached, starting from 0.00.
     */
    private BigDecimal calculateTax() {
        BigDecimal taxAmount = new BigDecimal("0.00");

        if (cart.getJsonResponseStringAfterApplyingPromoCode() != null
                && cart.getJsonResponseStringAfterApplyingPromoCode().length() > 0) {
            try {
                taxAmount = Money.asBigDecimal(cart.getCartResponseJSONAfterApplyingPromoCode().getDouble("tax"));

                if (cart.getCounter().getTax_on_tip() == 1) {
                    BigDecimal percent = Money.asBigDecimal(cart.getCounter().getCollected_tax_rate());
                    BigDecimal tipTaxes = Money.getPercentage(getTip(), percent);
                    taxAmount = taxAmount.add(tipTaxes);
                }

            } catch (Exception e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }

        } else if (cart.getCounter() != null) {
            // Each part is added only when its counter flag equals 1. For example, with
            // tax_on_total and tax_on_fee set and tax_on_tip clear, tax is the rate applied to the
            // subtotal plus the rate applied to the fee, and the tip is untaxed.
            BigDecimal percent = Money.asBigDecimal(cart.getCounter().getCollected_tax_rate());
            BigDecimal taxOnTip = BigDecimal.ZERO;
            BigDecimal taxOnFee = BigDecimal.ZERO;
            BigDecimal taxOnOrder = BigDecimal.ZERO;
            taxOnTip = (cart.getCounter().getTax_on_tip() == 1) ? Money.getPercentage(getTip(), percent) : taxOnTip;
            taxOnFee = (cart.getCounter().getTax_on_fee() == 1) ? Money.getPercentage(getFees(), percent) : taxOnFee;
            taxOnOrder = (cart.getCounter().getTax_on_total() == 1) ? Money.getPercentage(subTotal, percent) : taxOnOrder;
            taxAmount = taxOnOrder.add(taxOnFee).add(taxOnTip);
        }

        return taxAmount;
    }

    /// If card number is being entered provide a string, otherwise send in a null value
    private boolean shouldReduceFeeByUsingAmex(String currentlyEnteredCard) {
        boolean usingAmex = (currentlyEnteredCard != null) && AppUtil.CreditCardType.isAmex(currentlyEnteredCard);

        return shouldAmexReduceFee
                && (shouldReduceFeeByUsingAmexForUserWithStoredCard() || usingAmex);
    }

    /**
     * Needs a logged-in user with a non-empty stored card and a non-null card type that isAmex
     * accepts.
     */
    private boolean shouldReduceFeeByUsingAmexForUserWithStoredCard() {
        User u = new User(context);
        return User.isUserLoggedIn(context)
                && u.getCreditCard() != null
                && u.getCreditCard().length() > 0
                && u.getCard_type() != null
                && AppUtil.CreditCardType.isAmex(u.getCard_type());
    }

    /**
     * A stored promo response supplies the fee directly, and the card-type waiver is not applied
     * on this path; processCheckout edits that JSON instead. Without a response, a fee is charged
     * only when the counter's fee flag is 1, otherwise 0.00 is returned.
     */
    private BigDecimal calculateFees() {
        BigDecimal fees = new BigDecimal("0.00");

        // do the promocode json has fees calculated?
        if (cart.getJsonResponseStringAfterApplyingPromoCode() != null
                && cart.getJsonResponseStringAfterApplyingPromoCode().length() > 0) {
            try {
                fees = Money.asBigDecimal(cart.getCartResponseJSONAfterApplyingPromoCode().getDouble("fee"));
            } catch (Exception e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        } else if (cart.getCounter() != null
                && cart.getCounter().getFee() == 1) {

            // Returns 0.00 before any fee is computed, so tax on fee also becomes zero in
            // calculateTax.
            if (shouldReduceFeeByUsingAmex(cardType)) {
                // Will remove fees (because user is either entering or has entered an American Express card)
                return fees;
            }

            // Percent mode applies convince_fee as a rate on the subtotal; otherwise convince_fee
            // is a flat amount per order.
            if (cart.getCounter().getFee_in_percent() == 1) {
                BigDecimal percent = Money.asBigDecimal(cart.getCounter().getConvince_fee());
                fees = Money.getPercentage(subTotal, percent);
            } else {
                // The flat fee applies only when the cart has at least one line, so an empty cart
                // shows no fee.
                fees = (cart.getCartItems() != null && cart.getCartItems().size() > 0)
                        ? Money.asBigDecimal(cart.getCounter().getConvince_fee())
                        : new BigDecimal("0.0");
            }
        } else {
            Log.d("CartCheckoutCtrl", "Fee is not enabled, Fees: returning 0");
        }

        return fees;
    }

    /**
     * Preview amounts for the fixed tip choices, based on the current subtotal and independent of
     * the selected tip.
     */
    public BigDecimal getTipForTen() {
        return Money.getPercentage(subTotal, new BigDecimal(CartInfo.Tip.TEN.getTipPercentage()));
    }

    public BigDecimal getTipForFifteen() {
        return Money.getPercentage(subTotal, new BigDecimal(CartInfo.Tip.FIFTEEN.getTipPercentage()));
    }

    public BigDecimal getTipForTwenty() {
        return Money.getPercentage(subTotal, new BigDecimal(CartInfo.Tip.TWENTY.getTipPercentage()));
    }

    /**
     * Returns the server's discounted subtotal from the stored promo response, or null when there
     * is none or it cannot be read, so calculateSubtotal falls back to summing lines.
     */
    private BigDecimal getSubtotalOrNullAfterDiscountDiscount() {
        // do the promocode json has subtotal calculated?
        if (cart.getJsonResponseStringAfterApplyingPromoCode() != null
                && cart.getJsonResponseStringAfterApplyingPromoCode().length() > 0) {
            try {
                return Money.asBigDecimal(cart.getCartResponseJSONAfterApplyingPromoCode().getDouble("subtotal"));
            } catch (Exception e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }

        return null;
    }

    /**
     * Without a promo subtotal, sums cost times count over lines with a positive count. For
     * example, 3 units at 2.00 plus 1 at 5.50 gives 11.50, and a line edited down to 0 adds
     * nothing.
     */
    private void calculateSubtotal() {
        subTotal = getSubtotalOrNullAfterDiscountDiscount();

        if (subTotal == null) {
            subTotal = new BigDecimal("0.00");

            for (int i = 0, cartSize = cart.getCartItems().size();
                 i < cartSize;
                 ++i) {
                ItemCart itemCart = cart.getCartItems().get(i);

                // A promo subtotal, when present, is used in temp edit mode too, so temp counts
                // change the figures only when no promo response is stored.
                if (inTempEditMode) {
                    if (itemCart.getTempInCart() > 0) {
                        subTotal = subTotal.add(BigDecimal.valueOf(itemCart.getCartItemCost()).multiply(BigDecimal.valueOf(itemCart.getTempInCart())));
                    }
                } else {
                    if (itemCart.getInCart() > 0) {
                        subTotal = subTotal.add(BigDecimal.valueOf(itemCart.getCartItemCost()).multiply(BigDecimal.valueOf(itemCart.getInCart())));
                    }
                }
            }
        }
    }

    /**
     * Sets the promo code to an empty string and clears id and response, so every promo check
     * falls back to local figures; it does not recompute, so callers must.
     */
    private void doClearPromoCodeInfo() {
        cartWrapper.setPromoCode("");
        cartWrapper.setPromoId(null);
        cartWrapper.setJsonResponseStringAfterApplyingPromoCode(null);
    }

    /**
     * Public variant that also recomputes, since fee, tax and subtotal may have come from the
     * cleared response.
     */
    public void clearPromoCodeInfo() {
        doClearPromoCodeInfo();
        recalculateCart();
    }

    /**
     * Drops promo data and, if a list exists, replaces it with a new empty one; tip, counter, seat
     * and the mixer group counter stay as they are.
     */
    public void clearCart() {
        doClearPromoCodeInfo();

        if (cart.getCartItems() != null) {
            cartWrapper.setCartItems(new ArrayList<>());
        }

        recalculateCart();
    }

    /**
     * Discount is original_subtotal minus subtotal from the promo response; for 25.0 and 20.0 it
     * returns 5.0. It returns 0 when there is no response or either field is missing.
     */
    public BigDecimal getDiscount() {
        BigDecimal discount = new BigDecimal(0);
        JSONObject jsonObject = cart.getCartResponseJSONAfterApplyingPromoCode();

        if (jsonObject != null) {
            try {
                double sub = jsonObject.getDouble("subtotal");
                double originalSubTotal = jsonObject.getDouble("original_subtotal");
                discount = BigDecimal.valueOf(originalSubTotal).subtract(BigDecimal.valueOf(sub));
            } catch (Exception e) {
                Log.d("CartInfo", e.getLocalizedMessage());
            }
        }

        return discount;
    }

    /**
     * Any earlier promo result is cleared first, so the fee and tax sent below are the locally
     * computed ones and not values from the previous response.
     */
    public void applyPromoCode(String _promocode, final CartInfo.CartResponseHandler responseHandler) {
        //invalidate previous applied promocode results
        if (cart.hasAppliedPromoCode()) {
            clearPromoCodeInfo();
            recalculateCart();
        }

        // The code is stored before the request; if the response body cannot be parsed, it stays
        // set while no promo response is stored.
        cartWrapper.setPromoCode(_promocode);

        // The cart is serialized from the current lines; the same builder is used by getCart.
        final String jsonCart = AppUtil.buildCart(cart.isDelivery(), String.valueOf(cart.getStadium().getId()), this.cart.getCartItems());
        Log.d("CartInfo", "Requesting Cart JSON: " + jsonCart);

        String seat_id = (cart.getSeatInfo() != null)
                ? String.valueOf(cart.getSeatInfo().getSeatId())
                : null;

        final String userId = getUserId(context);
        final String counterId = (cart.getCounter() != null) ? String.valueOf(cart.getCounter().getId()) : null;

        // Fee and tax go as strings of the cached figures; seat id and counter id go as null when
        // the cart lacks them.
        this.userApi.applyPromoCode(
                userId,
                jsonCart,
                counterId,
                _promocode,
                String.valueOf(getFees()),
                String.valueOf(getTax()),
                String.valueOf(cart.getCounter().getTax_charge_after_discount()),
                seat_id,
                this.apiToken
        ).enqueue(new RestCallback<ResponseBody>() {
                      // On a transport or HTTP failure, promo data is cleared so the cart falls
                      // back to local figures before the handler hears of it.
                      @Override
                      public void failure(String message, boolean isConnectionError) {
                          clearPromoCodeInfo();
                          recalculateCart();

                          responseHandler.onFailure(null, message);
                      }

                      @Override
                      public void success(ResponseBody body, Response<ResponseBody> response) {
                          final String str = AppUtil.getJsonStringFromResponse(response);

                          // Unknown properties are ignored, so the PromoCode type needs only the
                          // fields it reads and can ignore the rest of the response.
                          final ObjectMapper objectMapper = new ObjectMapper();
                          objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                          try {
                              final PromoCode promoCode = objectMapper.readValue(str, PromoCode.class);
                              if (promoCode.getPromo_code_applied()) {
                                  // The full response string is stored so that calculateSubtotal,
                                  // calculateFees, calculateTax and getDiscount read the server's
                                  // figures from it.
                                  cartWrapper.setJsonResponseStringAfterApplyingPromoCode(str);
                                  cartWrapper.setPromoId(promoCode.getPromoId());
                                  recalculateCart();
                                  responseHandler.onSuccess();
                              } else {
                                  clearPromoCodeInfo();
                                  recalculateCart();

                                  String error = promoCode.getPromo_code_message();
                                  // A rejected code with no server message falls back to a
                                  // localized generic message.
                                  if ((error == null) || (error.length() == 0)) {
                                      error = context.getString(R.string.promo_code_applying_unknown_error);
                                  }

                                  responseHandler.onFailure(null, error);
                              }
                          } catch (IOException e) {
                              Log.w("CCC", e);

                              responseHandler.onFailure(e, "Fail to read response");
                          }
                      }
                  }
        );
    }

    /**
     * Fetches a client token for the cart's stadium and passes it to braintreeSetup; a false
     * success flag or a failed call reports through the handler, which may be null on this path.
     */
    private void getGatewayToken(final Context context,
                                 final CartInfo.CartResponseHandler responseHandler) {
        User user = new User(context);
        this.userApi.getBraintreeToken(
                user.getId(),
                String.valueOf(this.cart.getStadium().getId()),
                this.apiToken)
                .enqueue(new RestCallback<PaymentToken>() {
                             @Override
                             public void failure(String message, boolean isConnectionError) {
                                 if (responseHandler != null) {
                                     responseHandler.onFailure(null, message);
                                 }
                             }

                             @Override
                             public void success(PaymentToken data, Response<PaymentToken> response) {
                                 if (data.getSuccess()) {
                                     braintreeSetup(context, data.getClientToken(), responseHandler);
                                 } else {
                                     if (responseHandler != null) {
                                         responseHandler.onFailure(null, "Error during retrieving payment token");
                                     }
                                 }
                             }
                         }
                );
    }

    /**
     * Builds the card from the number and expiry saved by checkout(); the resulting nonce becomes
     * trackData and checkout continues in processCheckout.
     */
    private void braintreeSetup(final Context context, String token,
                                final CartInfo.CartResponseHandler responseHandler) {
        APCBraintree.setup(context, token, new APCBraintree.BraintreeSetupFinishedListener() {
            @Override
            public void onBraintreeSetupFinished(boolean setupSuccessful, APCBraintree braintree, String error, Exception exception) {
                if (setupSuccessful) {
                    APCCardBuilder cardBuilder = new APCCardBuilder()
                            .cardNumber(customCreditCardNumber)
                            .expirationDate(customCreditCardExpDate);

                    // The listener is registered before tokenize is called, so the nonce callback
                    // has a receiver when it fires.
                    braintree.addListener(new APCBraintree.PaymentMethodNonceListener() {
                        @Override
                        public void onPaymentMethodNonce(String nonce) {
                            trackData = nonce;
                            processCheckout(context, responseHandler);
                        }
                    });
                    braintree.tokenize(cardBuilder);
                } else {
                    if (responseHandler != null) {
                        responseHandler.onFailure(null, "Error during retrieving payment token");
                    }
                }
            }
        });
    }

    /**
     * Records card details and resets trackData so a nonce from an earlier attempt is not sent
     * again. The gateway path is taken only when number and expiry are both non-null and the
     * stadium's gateway flag is 1; otherwise the card fields, possibly null, go straight into the
     * checkout request.
     */
    public void checkout(Context context, String creditCardNumber, String creditCardExpDate,
                         String creditCardType, CartInfo.CartResponseHandler responseHandler) {
        this.customCreditCardNumber = creditCardNumber;
        this.customCreditCardExpDate = creditCardExpDate;
        this.trackData = null;
        this.creditCardType = creditCardType;

        if (customCreditCardExpDate != null &&
                customCreditCardNumber != null &&
                this.cart.getStadium().getUseBraintree() == 1) {
            // For a sandbox gateway the card number itself becomes trackData, so the request sends
            // it in the gateway field and leaves the plain card fields null.
            if (this.cart.getStadium().usesSandboxGateway()) {
                trackData = this.customCreditCardNumber;
                processCheckout(context, responseHandler);
            } else {
                getGatewayToken(context, responseHandler);
            }
        } else {
            processCheckout(context, responseHandler);
        }
    }

    /**
     * An applied promo with a readable response is checked out with that JSON as the cart;
     * otherwise the server builds the cart first through getCart.
     */
    private void processCheckout(Context context, CartInfo.CartResponseHandler responseHandler) {
        JSONObject cartResponseJSONAfterApplyingPromoCode = cart.getCartResponseJSONAfterApplyingPromoCode();
        if (cart.hasAppliedPromoCode() && cartResponseJSONAfterApplyingPromoCode != null) {

            // When the waiver applies, the JSON's fee becomes "0.00" and its tax becomes the
            // cached tax, and the edited JSON is written back so the stored string and the request
            // body match.
            if (shouldReduceFeeByUsingAmex(creditCardType)) {
                BigDecimal tax = getTax();
                try {
                    cartResponseJSONAfterApplyingPromoCode.remove("tax");
                    cartResponseJSONAfterApplyingPromoCode.remove("fee");
                    cartResponseJSONAfterApplyingPromoCode.put("tax", String.valueOf(tax));
                    cartResponseJSONAfterApplyingPromoCode.put("fee", "0.00");
                } catch (JSONException e) {
                    Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                }
            }
            cartWrapper.setJsonResponseStringAfterApplyingPromoCode(cartResponseJSONAfterApplyingPromoCode.toString());

            checkoutWithCart(context, cart.getJsonResponseStringAfterApplyingPromoCode(), responseHandler);
        } else {
            getCart(context, responseHandler);
        }
    }

    /**
     * A null cart JSON ends the attempt with the generic payment error. Otherwise a request id is
     * fetched first and then the order is posted, and userId must be numeric because
     * Long.parseLong throws before any request is made.
     */
    private void checkoutWithCart(final Context context, final String jsonCart,
                                  final CartInfo.CartResponseHandler responseHandler) {
        if (jsonCart != null) {
            final String userId = getUserId(context);

            String seat_id = (cart.getSeatInfo() != null)
                    ? String.valueOf(cart.getSeatInfo().getSeatId())
                    : null;

            String counterId = (cart.getCounter() != null) ? String.valueOf(cart.getCounter().getId()) : null;
            // The mode string follows the cart's delivery flag; mobile and secondary email come
            // from what the session stores for the user.
            final String deliveryMode = cart.isDelivery() ? "DELIVERY" : "PICKUP";
            final String api_source = "sdk_client_android";

            final AppetizeSession session = AppetizeSession.getInstance(context);
            final String mobile = session.getUserInfoStoringType(context, AppetizeSession.UserInfoStoringTypes.UserMobileStoringType);
            final String secondary_email = session.getUserInfoStoringType(context, AppetizeSession.UserInfoStoringTypes.UserEmailStoringType);

            userApi.getRequestId(this.apiToken, Long.parseLong(userId)).enqueue(new RestCallback<CheckoutRequestId>() {
                @Override
                public void failure(String message, boolean isConnectionError) {
                    responseHandler.onFailure(null, message);
                }

                @Override
                public void success(CheckoutRequestId data, Response<CheckoutRequestId> response) {
                    mCheckoutRequestId = data.getRequestId();

                    // Sends the cached subtotal, tip, fee and tax alongside the cart JSON. With a
                    // nonce, number and expiry go as null, the gateway field as "braintree" and
                    // the nonce as trackData; without one, number and expiry are sent and the
                    // gateway field is null.
                    final Call<ResponseBody> checkoutCall = userApi.checkout(
                            jsonCart,
                            userId,
                            String.valueOf(cart.getStadium().getId()),
                            counterId,
                            String.valueOf(subTotal),
                            String.valueOf(getTip()),
                            String.valueOf(getFees()),
                            String.valueOf(getTax()),
                            deliveryMode,
                            api_source,
                            sourceJSONParameter,
                            (trackData != null) ? null : customCreditCardNumber,
                            "1",
                            (trackData != null) ? null : customCreditCardExpDate,
                            (trackData != null) ? "braintree" : null,
                            trackData,
                            seat_id,
                            mobile,
                            secondary_email,
                            "2.5",
                            apiToken,
                            mCheckoutRequestId);
                    checkoutCall.enqueue(new RestCallback<ResponseBody>() {
                        @Override
                        public void success(ResponseBody body, final Response<ResponseBody> response) {
                            // The card fields are cleared as soon as any HTTP success arrives,
                            // even if the body reports a declined order, so a retry has to pass
                            // the card details to checkout() again.
                            customCreditCardExpDate = null;
                            customCreditCardNumber = null;

                            final String responseStr = AppUtil.getJsonStringFromResponse(response);

                            String orderId = null;
                            String confirmationCode = null;
                            String waitTime = null;

                            try {
                                final JSONObject jObj = new JSONObject(responseStr);

                                // A missing "success" counts as false. orderId and
                                // confirmationCode are read first, so a response that has them but
                                // lacks a later field still takes the success branch below, with
                                // the later checkout fields left as they were.
                                final boolean done = jObj.optBoolean("success");
                                if (done) {
                                    orderId = jObj.getString("order_id");
                                    confirmationCode = jObj.getString("confirmation_code");

                                    try {
                                        // The wait time comes from the first item of the response;
                                        // when it is missing, the counter's own wait time is used
                                        // below.
                                        waitTime = jObj.getJSONArray("items").getJSONObject(0).getString("waittime");
                                    } catch (JSONException e) {
                                        //not a big deal to skip this
                                    }

                                    checkoutResponseOriginalSubtotal = new BigDecimal(jObj.getString("original_subtotal"));
                                    checkoutResponseSubtotal = new BigDecimal(jObj.getString("subtotal"));
                                    checkoutResponseCardLastFour = jObj.getString("card_number_last_four");
                                    checkoutCardType = jObj.getString("card_type");
                                    checkoutResponseChaseVoucherAmountString = jObj.getString("chase_merch_voucher_earned_amount");
                                }
                            } catch (JSONException e) {
                                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                            }

                            if (waitTime == null) {
                                waitTime = cart.getCounter().getWaitTime(context);
                            }

                            // The summary is built from a cart copy before clearCart runs, so it
                            // keeps the ordered lines and promo data.
                            if ((confirmationCode != null)
                                    && (orderId != null)) {
                                orderSummary = new OrderCheckoutSummary(
                                        cloneCart(cart),
                                        checkoutCardType,
                                        checkoutResponseCardLastFour,
                                        checkoutResponseChaseVoucherAmountString,
                                        checkoutResponseOriginalSubtotal,
                                        checkoutResponseSubtotal,
                                        confirmationCode,
                                        orderId,
                                        waitTime);

                                // The drink counter must run before clearCart, because it counts
                                // units from the cart's lines.
                                if (cart.getCounter() != null
                                        && cart.getCounter().getAlcohol() != null
                                        && cart.getCounter().getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
                                    processPerEventDrinkLimit(context);
                                }

                                // The handler is notified before the cart is cleared, so it can
                                // still read the totals and lines of the order just placed.
                                responseHandler.onSuccess();

                                clearCart();
                            } else {
                                // A failed order reports the server's "error" text, or the generic
                                // payment message when the body has no readable error.
                                try {
                                    final JSONObject jObj = new JSONObject(responseStr);
                                    responseHandler.onFailure(null, jObj.getString("error"));
                                } catch (JSONException e) {
                                    Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
                                    responseHandler.onFailure(e, context.getString(R.string.error_payment));
                                }
                            }
                        }

                        @Override
                        public void failure(String message, boolean isConnectionError) {
                            // Extended handlers get a cloned call and this callback, so they can
                            // enqueue the same request again; a retrofit Call can be enqueued only
                            // once, which is why a clone is passed.
                            if (responseHandler instanceof CartInfo.ExtendedCartResponseHandler) {

                                ((CartInfo.ExtendedCartResponseHandler) responseHandler).onFailure(null, message,
                                        checkoutCall.clone(), this);
                            } else {
                                responseHandler.onFailure(null, message);
                            }
                        }
                    });
                }
            });

        } else {
            responseHandler.onFailure(null, context.getString(R.string.error_payment));
        }
    }

    /**
     * Clears the session promo id only when a promo response is stored and the cart's promo code
     * equals that id, so a code entered by hand does not touch the session value.
     */
    private void clearInjectedPromoCode(final Context context) {
        final boolean isInjectedPromo = (cart.getPromoCode() != null)
                && (AppetizeSession.getInstance(context).getPromoId() != null)
                && (cart.getPromoCode().equals(AppetizeSession.getInstance(context).getPromoId()));

        JSONObject jsonObject = cart.getCartResponseJSONAfterApplyingPromoCode();
        if (((jsonObject != null) && isInjectedPromo)) {
            AppetizeSession.getInstance(context).setPromoId("");
        }
    }

    /**
     * Counts alcohol units from committed counts; for example, 2 units of an alcoholic item and 1
     * of a non-alcoholic one add 2.
     */
    private void processPerEventDrinkLimit(Context context) {
        int alcoholQuantity = 0;

        if ((cart.getCartItems() != null)
                && (cart.getCartItems().size() > 0)) {
            for (int i = 0; i < cart.getCartItems().size(); ++i) {
                for (int j = 0; j < cart.getCartItems().get(i).getInCart(); ++j) {
                    if (cart.getCartItems().get(i).item.getIs_alcohol() == 1) {
                        ++alcoholQuantity;
                    }
                }
            }
        }

        // The counts add up across orders in shared preferences; the timestamp is written only
        // when the stored quantity is 0, so it marks the first alcohol order since the count was
        // last zero.
        if (alcoholQuantity > 0) {
            int temp_alcohol_order = SharedPreferencesUtil.getSharedPreferencesInt(context, "per_event_drink_limit_quantity", 0);
            if (temp_alcohol_order == 0) {
                SharedPreferencesUtil.putSharedPreferencesLong(context, "per_event_drink_limit_last_alcohol_order", new Date().getTime());
            }
            SharedPreferencesUtil.putSharedPreferencesInt(context, "per_event_drink_limit_quantity", alcoholQuantity + temp_alcohol_order);
        }
    }

    /**
     * Sends the locally built cart, with the current promo code, to the server and passes the
     * returned JSON unchanged to checkoutWithCart as the cart to order.
     */
    private void getCart(final Context context, final CartInfo.CartResponseHandler responseHandler) {
        final String jsonCart = AppUtil.buildCart(cart.isDelivery(), String.valueOf(cart.getStadium().getId()), this.cart.getCartItems());
        final String userId = getUserId(context);

        Log.d("CartInfo", "Requesting Cart JSON: " + jsonCart);

        String counterId = (cart.getCounter() != null) ? String.valueOf(cart.getCounter().getId()) : null;
        String seat_id = (cart.getSeatInfo() != null)
                ? String.valueOf(cart.getSeatInfo().getSeatId()) : null;

        userApi.getCart(jsonCart, userId, counterId, cart.getPromoCode(), seat_id, this.apiToken)
                .enqueue(new RestCallback<ResponseBody>() {
                             @Override
                             public void failure(String message, boolean isConnectionError) {
                                 responseHandler.onFailure(null, message);
                             }

                             @Override
                             public void success(ResponseBody body, Response<ResponseBody> response) {
                                 String jsonCartFromServer = AppUtil.getJsonStringFromResponse(response);

                                 Log.i("CartCheckoutCtrl", "JSON cart from server: " + jsonCartFromServer);

                                 checkoutWithCart(context, jsonCartFromServer, responseHandler);
                             }
                         }
                );
    }

    /**
     * The Runnable is defined first but runs only after the request id call succeeds, so
     * mCheckoutRequestId is set before it is read in the mini-checkout request.
     */
    public final void miniCheckout(final ArrayList<PaymentMethod> selectedPaymentMethods,
                                   final CartInfo.CartResponseHandler responseHandler) {
        final Runnable miniCheckout = new Runnable() {
            @Override
            public void run() {
                Log.d("MiniCheckoutRun" + this.hashCode(), "run()");

                final User user = new User(context);
                // SimpleDateFormat uses the device's default time zone and this pattern has no
                // zone, so the encrypted timestamps carry local time.
                final DateFormat simpleDateFormat =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                final EncryptUtils encryptUtils = EncryptUtils.newInstance(context);

                // Prepare payments
                int paymentIndex = 0;
                // One entry per selected method, in list order, so paymentIndex always equals the
                // loop index.
                final PaymentInfo[] paymentInfos = new PaymentInfo[selectedPaymentMethods.size()];
                for (int i = 0, len = selectedPaymentMethods.size(); i < len; ++i) {
                    final PaymentMethod paymentMethod = selectedPaymentMethods.get(i);

                    final boolean isCampusCard = (paymentMethod.getMethodType() == PaymentMethod.PaymentMethodType.CAMPUS_CARD);

                    // An entry with no amount of its own pays the whole cached total. Campus cards
                    // send flag 1, an encrypted card number from extraData "cardNumber", payment
                    // type "11" and subtype "6"; other methods send 0, an empty number, "1" and a
                    // null subtype.
                    paymentInfos[paymentIndex] = new PaymentInfo(
                            Money.FORMAT_AMOUNT.format((paymentMethod.getAmount() != null) ? paymentMethod.getAmount() : getTotal()),
                            isCampusCard ? 1 : 0,
                            user.getName(),
                            isCampusCard ? encryptUtils.encryptString(paymentMethod.getExtraData().getString("cardNumber")) : "",
                            "cnp",
                            "",
                            paymentIndex,
                            isCampusCard ? "11" : "1",
                            0,
                            isCampusCard ? "6" : null);

                    ++paymentIndex;
                }

                // Prepare cart
                final ArrayList<MiniCartItem> miniCartList = new ArrayList<>(cart.getCartItems().size());
                MiniCartItem miniCartItem = null;
                for (int i = 0; i < cart.getCartItems().size(); ++i) {
                    final ItemCart itemCart = cart.getCartItems().get(i);

                    miniCartList.add(miniCartItem = new MiniCartItem(
                            String.valueOf(itemCart.getCartItemCost()),
                            cart.getCampusSelectedOrderType(),
                            String.valueOf(itemCart.item.getId()),
                            String.valueOf(itemCart.getInCart()),
                            String.valueOf(itemCart.item.getCost()),
                            encryptUtils.encryptString(simpleDateFormat.format(new Date()))));

                    // The item is attached only for the result bundle; its field is excluded from
                    // the JSON by @JsonIgnore.
                    miniCartItem.setItem(itemCart.item);

                    //fill additional items
                    if ((itemCart.selectedAdditionalItem != null) && (itemCart.selectedAdditionalItem.size() > 0)) {
                        final ArrayList<Long> additional_items = new ArrayList<Long>();
                        for (int j = 0; j < itemCart.selectedAdditionalItem.size(); ++j) {
                            additional_items.add(Long.valueOf(itemCart.selectedAdditionalItem.get(j).getId()));
                        }

                        miniCartItem.setAdditionalItems(additional_items);
                    }
                }

                final ObjectMapper objectMapper = new ObjectMapper();

                try {
                    // Property names are converted from camelCase to snake_case, so paymentIndex
                    // is written as payment_index and cardholderFullname as cardholder_fullname.
                    objectMapper.setPropertyNamingStrategy(
                        PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

                    final String jsonPayments = objectMapper.writeValueAsString(paymentInfos);
                    final String jsonCartItems = objectMapper.writeValueAsString(miniCartList);
                    String dorm_id = null;
                    String dorm_room = null;

                    // Dorm fields are sent only when the campus address bundle is non-empty;
                    // Bundle.getLong returns 0 for a missing key, so dorm_id would then be "0".
                    Bundle b = cart.getCampusSelectedDeliveryAddressData();
                    if ((b != null) && !b.isEmpty()) {
                        dorm_id = String.valueOf(b.getLong("CartInfo.CampusDeliveryAddress.DORM_ID"));
                        dorm_room = b.getString("CartInfo.CampusDeliveryAddress.DORM_ROOM");
                    }

                    // The promo goes as its own JSON object, such as {"promo_id": "..."}, only
                    // when the cart has a promo id, otherwise as null.
                    String jsPromo = null;
                    if (!TextUtils.isEmpty(cart.getPromoId())) {
                        final PromoInfo promoInfo = new PromoInfo();
                        promoInfo.setPromoId(cart.getPromoId());

                        jsPromo = objectMapper.writeValueAsString(promoInfo);
                    }

                    // Now do the minicheckout call via retrofit service
                    final Call caa = userApi.miniCheckout(
                            apiToken,
                            jsonCartItems,
                            jsonPayments,
                            String.valueOf(getTip()),
                            dorm_id,
                            dorm_room,
                            cart.getCounter().getVenue_id(),
                            cart.getCounter().getId(),
                            Long.valueOf(user.getId()),
                            encryptUtils.encryptString(simpleDateFormat.format(new Date())),
                            jsPromo,
                            "sdk_client_android",
                            mCheckoutRequestId,
                            String.valueOf(getFees()),
                            String.valueOf(getTax()));
                    caa.enqueue(new RestCallback<ResponseBody>() {
                        @Override
                        public void failure(String message, boolean isConnectionError) {
                            Log.w("CartCheckout", "failure: " + message, null);

                            // Same retry hand-off as the standard checkout: extended handlers get
                            // a cloned call and this callback.
                            if (responseHandler instanceof CartInfo.ExtendedCartResponseHandler) {

                                ((CartInfo.ExtendedCartResponseHandler) responseHandler).onFailure(null, message,
                                        caa.clone(), this);
                            } else {
                                responseHandler.onFailure(null, message);
                            }
                        }

                        @Override
                        public void success(ResponseBody body, Response<ResponseBody> response) {

                            Log.i("CartCheckout", "success: " + body);

                            // The request id is spent once any HTTP success arrives, even if the
                            // body reports a failed order.
                            mCheckoutRequestId = -1;

                            try {
                                final JSONObject jObj = new JSONObject(AppUtil.getJsonStringFromResponse(response));
                                final boolean done = jObj.optBoolean("success", false);

                                if (done) {
                                    String orderId = jObj.getString("order_id");
                                    String confirmationCode = jObj.getString("confirmation_code");
                                    String waitTime = null;

                                    try {
                                        waitTime = jObj.getJSONArray("items").getJSONObject(0).getString("waittime");
                                    } catch (JSONException e) {
                                        //not a big deal to skip this
                                    }

                                    checkoutResponseOriginalSubtotal = new BigDecimal(jObj.getString("original_subtotal"));
                                    checkoutResponseSubtotal = new BigDecimal(jObj.getString("subtotal"));

                                    if (waitTime == null) {
                                        waitTime = cart.getCounter().getWaitTime(context);
                                    }

                                    // This local summary hides the orderSummary field, so
                                    // getOrderSummary does not return it; callers get it through
                                    // the result bundle. No card data is available here, so those
                                    // arguments are null.
                                    final OrderCheckoutSummary orderSummary = new OrderCheckoutSummary(
                                            cloneCart(cart),
                                            null,
                                            null,
                                            null,
                                            checkoutResponseOriginalSubtotal,
                                            checkoutResponseSubtotal,
                                            confirmationCode,
                                            orderId,
                                            waitTime);

                                    // The counter is stored under the literal "counter", which
                                    // matches EXTRA_COUNTER, and the total is read before
                                    // clearCart resets it.
                                    final Bundle resultData = new Bundle();
                                    resultData.putParcelable("counter", cart.getCounter());
                                    resultData.putParcelableArrayList(MiniCheckoutDataConstants.EXTRA_MINI_CART_LIST, miniCartList);
                                    resultData.putParcelableArrayList(MiniCheckoutDataConstants.EXTRA_PAYMENTS, selectedPaymentMethods);
                                    resultData.putDouble(MiniCheckoutDataConstants.EXTRA_TOTAL, getTotal().doubleValue());
                                    resultData.putParcelable(MiniCheckoutDataConstants.EXTRA_ORDER_CHECKOUT_SUMMARY, orderSummary);

                                    if (cart.getCounter() != null
                                            && cart.getCounter().getAlcohol() != null
                                            && cart.getCounter().getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
                                        processPerEventDrinkLimit(context);
                                    }

                                    // Every handler gets the plain onSuccess; extended handlers
                                    // also get the result bundle, and the cart is cleared only
                                    // after both calls.
                                    responseHandler.onSuccess();
                                    if (responseHandler instanceof CartInfo.ExtendedCartResponseHandler) {
                                        ((CartInfo.ExtendedCartResponseHandler) responseHandler).onSuccess(resultData);
                                    }

                                    clearCart();
                                } else {
                                    // A missing "error" field throws JSONException, which the
                                    // catch below reports with the exception's message.
                                    final String message = jObj.getString("error");

                                    responseHandler.onFailure(null, message);
                                }
                            } catch (JSONException e) {
                                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);

                                responseHandler.onFailure(e, e.getLocalizedMessage());
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);

                    responseHandler.onFailure(e, e.getLocalizedMessage());
                }
            }
        };

        final User user = new User(context);
        // The request id must arrive before the Runnable runs; if this call fails, no
        // mini-checkout request is made.
        userApi.getRequestId(this.apiToken, Long.parseLong(user.getId())).enqueue(new RestCallback<CheckoutRequestId>() {
            @Override
            public void failure(String message, boolean isConnectionError) {
                responseHandler.onFailure(null, message);
            }

            @Override
            public void success(CheckoutRequestId data, Response<CheckoutRequestId> response) {
                mCheckoutRequestId = data.getRequestId();

                miniCheckout.run();
            }
        });
    }

    /**
     * Computed on each call from the tip value and the current subtotal, never cached, so the tip
     * follows every subtotal change.
     */
    public BigDecimal getTip() {
        return Money.getPercentage(subTotal, new BigDecimal(cart.getTipValue()));
    }

    /**
     * Reads the id of the user that User builds from the given context.
     */
    public String getUserId(Context context) {
        User u = new User(context);
        return u.getId();
    }

    /**
     * The new counter is stored before the comparison; when it differs from the previous one,
     * promo data and lines are cleared and figures are recomputed.
     */
    public void setCounter(Counter counter) {
        Counter old = cart.getCounter();
        cartWrapper.setCounter(counter);

        //currently if user change his venue in the middle of shopping,
        //we will reset his cart
        if (counter.compareTo(old) != 0) {
            clearCart();
        }
    }

    /**
     * Neither this setter nor the next recomputes; figures change only at the next recalculation.
     */
    public void setPromoCode(String promoCode) {
        cartWrapper.setPromoCode(promoCode);
    }

    public void setJsonResponseStringAfterApplyingPromoCode(String jsonResponseStringAfterApplyingPromoCode) {
        cartWrapper.setJsonResponseStringAfterApplyingPromoCode(jsonResponseStringAfterApplyingPromoCode);
    }

    /**
     * The tip value comes from the enum, and the recalculation is needed because the tip is part
     * of the total and may be taxed.
     */
    public void setEnumTip(CartInfo.Tip enumTip) {
        cartWrapper.setEnumTip(enumTip);
        cartWrapper.setTipValue(enumTip.getTipPercentage());

        recalculateCart();
    }

    /**
     * Recomputes so the card-type fee waiver takes effect; when it applies, the local fee drops to
     * 0.00 and any tax on the fee drops with it.
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
        recalculateCart();
    }

    /**
     * Seat, order type and address setters do not recompute; the checkout requests read these
     * values when they are built.
     */
    public void setSeatInfo(SeatInfo seatInfo) {
        cartWrapper.setSeatInfo(seatInfo);
    }

    public OrderCheckoutSummary getOrderSummary() {
        return orderSummary;
    }

    public void setCampusSelectedOrderType(String orderType) {
        cartWrapper.setCampusSelectedOrderType(orderType);
    }

    public void setCampusSelectedDeliveryAddressData(Bundle campusSelectedDeliveryAddressData) {
        cartWrapper.setCampusSelectedDeliveryAddressData(campusSelectedDeliveryAddressData);
    }

    /**
     * Keys of the result bundle passed to ExtendedCartResponseHandler.onSuccess after a
     * mini-checkout.
     */
    public interface MiniCheckoutDataConstants {

        String EXTRA_COUNTER = "counter";
        String EXTRA_MINI_CART_LIST = "com.valtetro.android.MiniCheckoutDataConstants.MINI_CART_LIST";
        String EXTRA_PAYMENTS = "com.valtetro.android.MiniCheckoutDataConstants.PAYMENTS";
        String EXTRA_TOTAL = "com.valtetro.android.MiniCheckoutDataConstants.TOTAL";
        String EXTRA_ORDER_CHECKOUT_SUMMARY = "com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY";

    }

    /**
     * Payment entry serialized into the payments JSON array through its getters; the extra
     * constructor argument is not stored, so it never appears in the JSON.
     */
    public static class PaymentInfo {

        private final String amount;

        /**
         * 1 when the card number field holds an encrypted campus card number, 0 otherwise, as
         * miniCheckout sets it.
         */
        private final int cardEncoded;

        private final String cardholderFullname;

        private final String cardNumber;

        private final String encryptionType;

        /**
         * Position of this payment in the payments array.
         */
        private final int paymentIndex;

        private final String paymentType;

        private final int savePaymentInfo;

        private final String subpaymentType;


        public PaymentInfo(final String amount, final int cardEncoded,
                           final String cardholderFullname, final String cardNumber,
                           final String encryptionType,
                           final String extra,
                           final int paymentIndex, final String paymentType, final int savePaymentInfo,
                           final String subpaymentType) {
            super();

            this.amount = amount;
            this.cardEncoded = cardEncoded;
            this.cardholderFullname = cardholderFullname;
            this.cardNumber = cardNumber;
            this.encryptionType = encryptionType;
            this.paymentIndex = paymentIndex;
            this.paymentType = paymentType;
            this.savePaymentInfo = savePaymentInfo;
            this.subpaymentType = subpaymentType;
        }

        public String getAmount() {
            return this.amount;
        }

        public int getCardEncoded() {
            return this.cardEncoded;
        }

        public String getCardholderFullname() {
            return this.cardholderFullname;
        }

        public String getCardNumber() {
            return this.cardNumber;
        }

        public String getEncryptionType() {
            return this.encryptionType;
        }

        public int getPaymentIndex() {
            return this.paymentIndex;
        }

        public String getPaymentType() {
            return this.paymentType;
        }

        public int getSavePaymentInfo() {
            return this.savePaymentInfo;
        }

        public String getSubpaymentType() {
            return this.subpaymentType;
        }
    }


    /**
     * Cart line used two ways: serialized to JSON for the mini-checkout request, and written to a
     * Parcel for the result bundle.
     */
    public static class MiniCartItem implements Parcelable {

        public static final Parcelable.Creator<MiniCartItem> CREATOR = new Parcelable.Creator<MiniCartItem>() {
            @Override
            public MiniCartItem createFromParcel(Parcel source) {
                return new MiniCartItem(source);
            }

            @Override
            public MiniCartItem[] newArray(int size) {
                return new MiniCartItem[size];
            }
        };

        private final String cost;

        private final String foodId;

        private final String quantity;

        private final String unitCost;

        private final String xSubmitDate;

        private String fastPassLane = "DELIVERY";

        /**
         * Carried in the Parcel but kept out of the JSON.
         */
        @JsonIgnore
        private Item item;

        /**
         * Serialized under "additional_item"; null means the line has no add-ons.
         */
        @JsonProperty("additional_item")
        private ArrayList<Long> additionalItems;

        /**
         * Fields must be read in exactly the order writeToParcel writes them, or each value lands
         * in the wrong field.
         */
        protected MiniCartItem(Parcel parcel) {
            cost = parcel.readString();
            fastPassLane = parcel.readString();
            foodId = parcel.readString();
            quantity = parcel.readString();
            unitCost = parcel.readString();
            xSubmitDate = parcel.readString();
            item = parcel.readParcelable(MiniCartItem.class.getClassLoader());

            // A presence byte comes before the add-on ids, so a null list is restored as null. The
            // array is sized from the stored count because readLongArray fills an array of exactly
            // the written length.
            if (parcel.readByte() > 0) {
                final int size = parcel.readInt();

                long[] convert = new long[size];
                parcel.readLongArray(convert);

                this.additionalItems = new ArrayList<>(size);
                for (long x : convert) {
                    this.additionalItems.add(x);
                }
            }
        }

        public MiniCartItem(final String cost, final String fastPassLane, final String foodId,
                            final String quantity, final String unitCost,
                            final String xSubmitDate) {
            super();

            this.cost = cost;
            this.fastPassLane = fastPassLane;
            this.foodId = foodId;
            this.quantity = quantity;
            this.unitCost = unitCost;
            this.xSubmitDate = xSubmitDate;
        }

        public String getCost() {
            return this.cost;
        }

        public String getFastPassLane() {
            return this.fastPassLane;
        }

        public String getFoodId() {
            return this.foodId;
        }

        public String getQuantity() {
            return this.quantity;
        }

        public String getUnitCost() {
            return this.unitCost;
        }

        public String getxSubmitDate() {
            return this.xSubmitDate;
        }

        public Item getItem() {
            return item;
        }

        public void setItem(Item item) {
            this.item = item;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes add-on ids after the item. For example, ids 7 and 9 are written as byte 1, int 2,
         * then the array; a null list writes only byte 0, and an empty list writes byte 1 and size
         * 0 and comes back as an empty list.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cost);
            dest.writeString(fastPassLane);
            dest.writeString(foodId);
            dest.writeString(quantity);
            dest.writeString(unitCost);
            dest.writeString(xSubmitDate);
            dest.writeParcelable(item, flags);

            if (additionalItems != null) {
                dest.writeByte((byte) 1);

                final int size = this.additionalItems.size();
                long[] long_arr = new long[size];
                for (int i = 0; i < size; ++i) {
                    long_arr[i] = this.additionalItems.get(i);
                }

                dest.writeInt(size);
                dest.writeLongArray(long_arr);
            } else {
                dest.writeByte((byte) 0);
            }
        }

        public ArrayList<Long> getAdditionalItems() {
            return additionalItems;
        }

        public void setAdditionalItems(ArrayList<Long> additionalItems) {
            this.additionalItems = additionalItems;
        }
    }

    /**
     * Serialized with the snake_case strategy as {"promo_id": ...} for the mini-checkout promo
     * field.
     */
    public static class PromoInfo {

        private String promoId;

        public String getPromoId() {
            return this.promoId;
        }

        public void setPromoId(String promoId) {
            this.promoId = promoId;
        }
    }
}
