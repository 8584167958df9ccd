/*
 * Declares the Retrofit calls for a user's account, payments, promos, cart, checkout and orders.
 * Each method only builds a Call, which runs once the caller executes or enqueues it. Typed
 * results are decoded by the Retrofit instance's converter, while getCart, applyPromoCode,
 * checkout and miniCheckout return a raw ResponseBody that suits ResponseCallback. Every path is
 * relative, so it resolves under the base URL. Path values must not be null, but a null header or
 * String field is dropped, and primitive long and boolean parameters are always sent.
 */
package com.valtetro.android.rest.api;

import com.valtetro.android.data.CheckoutRequestId;
import com.valtetro.android.data.CreditCardInfo;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.PaymentToken;
import com.valtetro.android.data.PromoItem;
import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Accounts, payment methods, promo codes, carts, checkout and orders. The API token goes in the
 * X-AUTH-TOKEN header; passwords and card data go in form bodies, so they stay out of URLs. A
 * null field or query value is left out of the request.
 */
public interface UserApi {

    /**
     * Passing null for profile_photo or venue_id leaves that field out of the form body rather
     * than sending it empty.
     */
    @FormUrlEncoded
    @POST("users/login")
    Call<User> login(@Field("email") String email,
                     @Field("password") String password,
                     @Field("profile_photo") String image,
                     @Field("venue_id") String venueId,
                     @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Any of these fields passed as null, such as fb_id or profile_photo, is omitted from the
     * body, not sent empty.
     */
    @FormUrlEncoded
    @POST("users")
    Call<User> signUp(@Field("name") String name,
                      @Field("venue_id") String venueId,
                      @Field("email") String email,
                      @Field("password") String password,
                      @Field("profile_photo") String image,
                      @Field("fb_id") String facebookId,
                      @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Only email and platform go in the body, and platform is sent exactly as given; the reply is
     * decoded into Success.
     */
    @FormUrlEncoded
    @POST("users/password/forgot")
    Call<Success> forgotPassword(@Field("email") String email,
                                 @Field("platform") String platform,
                                 @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Unlike changePassword, this takes no user id or old password, and the auth field is sent as
     * given; nothing here checks that password and password_confirmation match.
     */
    @FormUrlEncoded
    @POST("users/password/reset")
    Call<Success> setNewPassword(@Field("password") String newPassword,
                                 @Field("password_confirmation") String repeatPassword,
                                 @Field("auth") String auth,
                                 @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Sends the same four fields as updatePhoto and differs only in the path; a null name, email,
     * password or photo is left out of the body.
     */
    @FormUrlEncoded
    @POST("users/{user_id}")
    Call<Success> editProfile(@Path("user_id") String userId,
                              @Field("name") String name,
                              @Field("email") String email,
                              @Field("password") String password,
                              @Field("profile_photo") String encodedImage,
                              @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Takes the same fields as editProfile but posts to users/{user_id}/photo, so the two are easy
     * to swap by mistake.
     */
    @FormUrlEncoded
    @POST("users/{user_id}/photo")
    Call<Success> updatePhoto(@Path("user_id") String userId,
                              @Field("name") String name,
                              @Field("email") String email,
                              @Field("password") String password,
                              @Field("profile_photo") String encodedImage,
                              @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * The result is typed Object, so the parsed body has no fixed shape at this level.
     */
    @FormUrlEncoded
    @POST("users/{user_id}/password")
    Call<Object> changePassword(@Path("user_id") String userId,
                                @Field("old_password") String oldPassword,
                                @Field("new_password") String newPassword,
                                @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * redeemed is a primitive boolean, so it is always in the query, for example
     * users/7/promos?redeemed=false; one call cannot ask for both kinds.
     */
    @GET("users/{user_id}/promos")
    Call<ArrayList<PromoItem>> getActivePromoList(@Path("user_id") String userId,
                                                  @Query("redeemed") boolean redeemed,
                                                  @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * A POST with no form annotation and no body parameter: both ids travel in the path, and
     * neither may be null.
     */
    @POST("users/{user_id}/promos/{promo_id}/redeem")
    Call<Success> redeemActivePromo(@Path("user_id") String userId,
                                    @Path("promo_id") String promoId,
                                    @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Posts only the code. applyPromoCode, by contrast, also sends the cart and amounts and
     * returns a raw body.
     */
    @FormUrlEncoded
    @POST("users/{user_id}/promos")
    Call<Success> addPromoCode(@Path("user_id") String userId,
                               @Field("promo_code") String promoCode,
                               @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * venue_id is a query value, so a null venueId gives users/{user_id}/payment_profile with no
     * query string.
     */
    @GET("users/{user_id}/payment_profile")
    Call<CreditCardInfo> getPaymentProfile(@Path("user_id") String userId,
                                           @Query("venue_id") String venueId,
                                           @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Has the same path shape and query as getPaymentProfile; the body decodes to PaymentToken.
     */
    @GET("users/{user_id}/payment_token")
    Call<PaymentToken> getBraintreeToken(@Path("user_id") String userId,
                                         @Query("venue_id") String venueId,
                                         @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Card fields travel in the form body; nonce, card_number and expiration_date may each be null
     * and are then omitted.
     */
    @FormUrlEncoded
    @POST("users/{user_id}/payment_methods")
    Call<Object> savePaymentMethod(@Path("user_id") String userId,
                                   @Field("venue_id") String venueId,
                                   @Field("gateway") String gateway,
                                   @Field("nonce") String nonce,
                                   @Field("card_number") String cardNumber,
                                   @Field("expiration_date") String expirationDate,
                                   @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * type and from_date are optional filters: with userId "5", venueId "12" and both filters
     * null, the request is users/5/orders?venue_id=12.
     */
    @GET("users/{user_id}/orders")
    Call<ArrayList<Order>> getCurrentOrders(@Path("user_id") String userId,
                                            @Query("venue_id") String venueId,
                                            @Query("type") String type,
                                            @Query("from_date") String fromDate,
                                            @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * The path is keyed by order, not by user, and email is sent as given.
     */
    @FormUrlEncoded
    @POST("orders/{order_id}/email")
    Call<Success> sendEmail(@Path("order_id") String orderId,
                            @Field("email") String email,
                            @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * cart is a single String field, so the caller serializes the cart before the call; counterId
     * goes out under the name vendor_id.
     */
    @FormUrlEncoded
    @POST("cart")
    Call<ResponseBody> getCart(@Field("cart") String cart,
                               @Field("user_id") String userId,
                               @Field("vendor_id") String counterId,
                               @Field("promo_code") String promoCode,
                               @Field("seat_id") String seatId,
                               @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * user_id comes first here, unlike in getCart. fee, tax and tax_charge_after_discount are
     * Strings, so the caller formats these amounts itself.
     */
    @FormUrlEncoded
    @POST("cart/promo")
    Call<ResponseBody> applyPromoCode(@Field("user_id") String userId,
                                      @Field("cart") String cart,
                                      @Field("vendor_id") String counterId,
                                      @Field("promo_code") String promoCode,
                                      @Field("fee") String fee,
                                      @Field("tax") String tax,
                                      @Field("tax_charge_after_discount") String taxChargeAfterDiscount,
                                      @Field("seat_id") String seatId,
                                      @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * The token comes first here, unlike most calls; user_id is a primitive long and so is always
     * in the body.
     */
    @FormUrlEncoded
    @POST("checkout/request_id")
    Call<CheckoutRequestId> getRequestId(@Header("X-AUTH-TOKEN") String apiToken,
                                         @Field("user_id") long userId);

    /**
     * Takes twenty-two parameters, mostly adjacent Strings, so a swapped argument still compiles;
     * Retrofit places each value by its annotation, not its position. counterId goes out as
     * vendor_id and sourceJsonParameter as source_json. Any null String is omitted, while
     * request_id, a long, is always sent.
     */
    @FormUrlEncoded
    @POST("checkout")
    Call<ResponseBody> checkout(@Field("cart") String cart,
                                @Field("user_id") String userId,
                                @Field("venue_id") String venueId,
                                @Field("vendor_id") String counterId,
                                @Field("subtotal") String subtotal,
                                @Field("tip") String tip,
                                @Field("fee") String fee,
                                @Field("tax") String tax,
                                @Field("delivery_mode") String deliveryMode,
                                @Field("source") String source,
                                @Field("source_json") String sourceJsonParameter,
                                @Field("card_number") String cardNumber,
                                @Field("save_card") String saveCard,
                                @Field("expiration_date") String expirationDate,
                                @Field("encryption_type") String encryptionType,
                                @Field("track_data") String trackData,
                                @Field("seat_id") String seatId,
                                @Field("mobile") String mobile,
                                @Field("secondary_email") String secondaryEmail,
                                @Field("sdk_version") String sdkVersion,
                                @Header("X-AUTH-TOKEN") String apiToken,
                                @Field("request_id") long requestId);

    /**
     * The token comes first again. venue_id, vendor_id and request_id are primitive longs and
     * always sent, but user_id is a boxed Long, so a null userId drops it from the body. items and
     * payments are Strings the caller serializes, and encryptedSubmitDate goes out as
     * x_submit_date.
     */
    @FormUrlEncoded
    @POST("checkout/mini")
    Call<ResponseBody> miniCheckout(@Header("X-AUTH-TOKEN") String apiToken,
                                    @Field("items") String cartItems,
                                    @Field("payments") String payments,
                                    @Field("tip") String tip,
                                    @Field("dorm_id") String dormId,
                                    @Field("dorm_room") String dormRoom,
                                    @Field("venue_id") long venueId,
                                    @Field("vendor_id") long counterId,
                                    @Field("user_id") Long userId,
                                    @Field("x_submit_date") String encryptedSubmitDate,
                                    @Field("promo") String promo,
                                    @Field("source") String source,
                                    @Field("request_id") long requestId,
                                    @Field("fee") String fee,
                                    @Field("tax") String tax);
}
