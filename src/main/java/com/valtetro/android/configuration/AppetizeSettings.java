/*
 * Holds the values of the "settings" object of the SDK configuration JSON, which
 * ConfigurationManager binds to this class with a Jackson ObjectMapper set to ignore unknown keys.
 * Boolean flags are read through MyBooleanDeserializer via field annotations, while strings and
 * the venue identifier are bound through the property names of their getters; a key missing from
 * the JSON leaves false, 0 or null. After binding, ConfigurationManager overwrites the API token
 * and the staging flag through setApiKey and setUsingStageServer. The key constants and
 * mAvailableParams name the JSON properties.
 */
package com.valtetro.android.configuration;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class AppetizeSettings {

    public static final String API_TOKEN_KEY = "apiToken";
    public static final String VENUE_IDENTIFIER_KEY = "venueIdentifier";
    public static final String USE_STAGING_SERVER_KEY = "useStagingServer";
    public static final String BEACON_PAYMENT_AT_COUNTER_ENABLED_KEY = "beaconPaymentAtCounterEnabled";
    public static final String SHOULD_USE_APPETIZE_LOGIN_ON_CHECKOUT_KEY = "shouldUseAppetizeLoginOnCheckout";
    public static final String ITEMS_OFFLINE_MODE_ENABLED_KEY = "itemsOfflineModeEnabled";
    public static final String ITEMS_IMAGE_OFFLINE_PRE_DOWNLOAD_ENABLED_KEY = "itemsImagesOfflinePreDownloadEnabled";
    public static final String SHOULD_SHOW_EMAIL_BUTTON_ON_CONFIRMATION_SCREEN_KEY = "shouldShowEmailButtonOnConfirmationScreen";
    public static final String SHOULD_SHOW_USERNAME_ON_CHECKOUT_BUTTON_KEY = "shouldShowUsernameOnCheckoutButton";
    public static final String SHOULD_SHOW_LOGOUT_BUTTON_AT_CHECKOUT_KEY = "shouldShowLogoutButtonAtCheckout";
    public static final String APPETIZE_LOG_ENABLED_KEY = "appetizeLogEnabled";
    public static final String SPONSOR_TERMS_OF_SERVICE_FOOTER_TEXT_FOR_BUNDLES_OFFER_KEY = "sponsorTermsOfServiceFooterTextForBundlesOffer";
    public static final String SPONSOR_TERMS_OF_SERVICE_URL_STRING_FOR_BUNDLES_OFFER_KEY = "sponsorTermsOfServiceUrlStringForBundlesOffer";
    public static final String SOURCE_JSON_PARAMETER_KEY = "sourceJSONParameter";
    /**
     * Holds the per-order key, the same string that binds alcoholPerOrderLimitReachedDialogText,
     * not the property name of the alcoholRestrictionsDialogText field.
     */
    public static final String ALCOHOL_RESTRICTIONS_DIALOG_TEXT_KEY = "alcoholPerOrderLimitReachedDialogText";
    public static final String ALCOHOL_PER_EVENT_LIMIT_REACHED_DIALOG_TEXT_KEY = "alcoholPerEventLimitReachedDialogText";
    public static final String ALCOHOL_LIMIT_REACHED_DIALOG_TEXT_KEY = "alcoholLimitReachedDialogText";
    public static final String SHOW_CHASE_BANNERS_KEY = "showChaseBanners";
    public static final String SHOULD_PRESELECT_DEFAULT_TIP_KEY = "shouldPreselectDefaultTip";
    public static final String SHOULD_AMEX_CARD_REDUCE_FEE_KEY = "shouldAmexCardReduceFee";
    public static final String SHOULD_SHOW_CONFIRMATION_SCREEN_HEADER_KEY = "shouldShowConfirmationScreenHeader";
    public static final String LOGIN_BUTTON_TEXT_KEY = "loginButtonText";
    /**
     * Private, unlike the other keys; mAvailableParams repeats its text as a literal string.
     */
    private static final String LOGIN_SCREEN_LOGO_VISIBLE_KEY = "loginScreenLogoVisible";
    public static final String SHOW_VENDOR_TYPE_SELECTOR_KEY = "showVendorTypeSelector";
    public static final String CIRCULAR_REVOLVING_IMAGE_KEY = "circularRevolvingImage";

    /**
     * Package-visible list of all 25 key constants above, the last two written as literals with
     * the same text as CIRCULAR_REVOLVING_IMAGE_KEY and LOGIN_SCREEN_LOGO_VISIBLE_KEY.
     */
    static String[] mAvailableParams = {
            API_TOKEN_KEY,
            VENUE_IDENTIFIER_KEY,
            USE_STAGING_SERVER_KEY,
            BEACON_PAYMENT_AT_COUNTER_ENABLED_KEY,
            SHOULD_USE_APPETIZE_LOGIN_ON_CHECKOUT_KEY,
            ITEMS_OFFLINE_MODE_ENABLED_KEY,
            ITEMS_IMAGE_OFFLINE_PRE_DOWNLOAD_ENABLED_KEY,
            SHOULD_SHOW_EMAIL_BUTTON_ON_CONFIRMATION_SCREEN_KEY,
            SHOULD_SHOW_USERNAME_ON_CHECKOUT_BUTTON_KEY,
            SHOULD_SHOW_LOGOUT_BUTTON_AT_CHECKOUT_KEY,
            APPETIZE_LOG_ENABLED_KEY,
            SPONSOR_TERMS_OF_SERVICE_FOOTER_TEXT_FOR_BUNDLES_OFFER_KEY,
            SPONSOR_TERMS_OF_SERVICE_URL_STRING_FOR_BUNDLES_OFFER_KEY,
            SOURCE_JSON_PARAMETER_KEY,
            ALCOHOL_RESTRICTIONS_DIALOG_TEXT_KEY,
            ALCOHOL_PER_EVENT_LIMIT_REACHED_DIALOG_TEXT_KEY,
            ALCOHOL_LIMIT_REACHED_DIALOG_TEXT_KEY,
            SHOW_CHASE_BANNERS_KEY,
            SHOULD_PRESELECT_DEFAULT_TIP_KEY,
            SHOULD_AMEX_CARD_REDUCE_FEE_KEY,
            SHOULD_SHOW_CONFIRMATION_SCREEN_HEADER_KEY,
            LOGIN_BUTTON_TEXT_KEY,
            SHOW_VENDOR_TYPE_SELECTOR_KEY,
            "circularRevolvingImage",
            "loginScreenLogoVisible"
    };

    /**
     * Every boolean carrying this annotation is read through MyBooleanDeserializer instead of
     * Jackson's default boolean handling; a flag absent from the JSON keeps the Java default
     * false.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean useStagingServer;

    /**
     * Has no annotation, so Jackson reaches it through getVenueIdentifier; it stays 0 when the
     * JSON has no venueIdentifier.
     */
    private long venueIdentifier;

    /**
     * After a successful parse ConfigurationManager replaces this through setApiKey with the token
     * it was initialised with.
     */
    private String apiToken;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean beaconPaymentAtCounterEnabled;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldUseAppetizeLoginOnCheckout;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowUserNameOnCheckoutButton;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowLogoutButtonAtCheckout;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean appetizeLogEnabled;

    private String sponsorTermsOfServiceFooterTextForBundlesOffer;

    private String sponsorTermsOfServiceUrlStringForBundlesOffer;

    private String sourceJSONParameter;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean itemsOfflineModeEnabled;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean itemsImagesOfflinePreDownloadEnabled;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowEmailButtonOnConfirmationScreen;

    private String alcoholPerOrderLimitReachedDialogText;
    private String alcoholPerEventLimitReachedDialogText;
    private String alcoholLimitReachedDialogText;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean showChaseBanners;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldPreSelectDefaultTip;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldAmexCardReduceFee;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldShowConfirmationScreenHeader;

    private String loginButtonText;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean showVendorTypeSelector;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean circularRevolvingImage;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean loginScreenLogoVisible;

    /**
     * Bound under its own getter name, alcoholRestrictionsDialogText, a JSON key distinct from the
     * text of ALCOHOL_RESTRICTIONS_DIALOG_TEXT_KEY.
     */
    private String alcoholRestrictionsDialogText;

    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldCollectNameWithCreditCard;

    /**
     * Setter name differs from the field; ConfigurationManager calls it after deserialization so
     * apiToken holds the manager's token rather than a JSON value.
     */
    public void setApiKey(String apiKey) {
        this.apiToken = apiKey;
    }

    /**
     * Called right after setApiKey, so the staging flag also comes from the manager and replaces
     * the useStagingServer value bound from the JSON.
     */
    public void setUsingStageServer(boolean usingStageServer) {
        this.useStagingServer = usingStageServer;
    }

    public String getAPIToken() {
        return apiToken;
    }

    public boolean getItemsOfflineModeEnabled() {
        return itemsOfflineModeEnabled;
    }

    public boolean getItemsImagesOfflinePreDownloadEnabled() {
        return itemsImagesOfflinePreDownloadEnabled;
    }

    public long getVenueIdentifier() {
        return venueIdentifier;
    }

    public boolean getAppetizeLogEnabled() {
        return appetizeLogEnabled;
    }

    public String getSourceJSONParameter() {
        return sourceJSONParameter;
    }

    /**
     * The getter name alone would give the property shouldPreSelectDefaultTip; this renames it to
     * the key spelled shouldPreselectDefaultTip, so the JSON value reaches the field of the same
     * implicit name.
     */
    @JsonProperty(SHOULD_PRESELECT_DEFAULT_TIP_KEY)
    public boolean getShouldPreSelectDefaultTip() {
        return shouldPreSelectDefaultTip;
    }

    public boolean getShouldShowLogoutButtonAtCheckout() {
        return shouldShowLogoutButtonAtCheckout;
    }

    public boolean getShouldShowEmailButtonOnConfirmationScreen() {
        return shouldShowEmailButtonOnConfirmationScreen;
    }

    public boolean getShouldAmexCardReduceFee() {
        return shouldAmexCardReduceFee;
    }

    public boolean getUseStagingServer() {
        return useStagingServer;
    }

    public boolean getBeaconPaymentAtCounterEnabled() {
        return beaconPaymentAtCounterEnabled;
    }

    /**
     * Renames the property to shouldShowUsernameOnCheckoutButton (lower-case n) so the JSON key
     * binds to the shouldShowUserNameOnCheckoutButton field.
     */
    @JsonProperty(SHOULD_SHOW_USERNAME_ON_CHECKOUT_BUTTON_KEY)
    public boolean getShouldShowUserNameOnCheckoutButton() {
        return shouldShowUserNameOnCheckoutButton;
    }

    public boolean getShouldUseAppetizeLoginOnCheckout() {
        return shouldUseAppetizeLoginOnCheckout;
    }

    public String getSponsorTermsOfServiceFooterTextForBundlesOffer() {
        return sponsorTermsOfServiceFooterTextForBundlesOffer;
    }

    public String getSponsorTermsOfServiceUrlStringForBundlesOffer() {
        return sponsorTermsOfServiceUrlStringForBundlesOffer;
    }

    public String getAlcoholPerOrderLimitReachedDialogText() {
        return alcoholPerOrderLimitReachedDialogText;
    }

    public String getAlcoholPerEventLimitReachedDialogText() {
        return alcoholPerEventLimitReachedDialogText;
    }

    public String getAlcoholLimitReachedDialogText() {
        return alcoholLimitReachedDialogText;
    }

    public boolean getShowChaseBanners() {
        return showChaseBanners;
    }

    public boolean getShouldShowConfirmationScreenHeader() {
        return shouldShowConfirmationScreenHeader;
    }

    public String getLoginButtonText() {
        return loginButtonText;
    }

    /**
     * This and the setters below let code change a parsed value after deserialization as well as
     * giving Jackson a mutator.
     */
    public void setLoginButtonText(final String loginButtonText) {
        this.loginButtonText = loginButtonText;
    }

    public boolean getShowVendorTypeSelector() {
        return showVendorTypeSelector;
    }

    public void setShowVendorTypeSelector(final boolean showVendorTypeSelector) {
        this.showVendorTypeSelector = showVendorTypeSelector;
    }

    public boolean getCircularRevolvingImage() {
        return circularRevolvingImage;
    }

    public void setCircularRevolvingImage(final boolean circularRevolvingImage) {
        this.circularRevolvingImage = circularRevolvingImage;
    }

    public boolean getLoginScreenLogoVisible() {
        return loginScreenLogoVisible;
    }

    public String getAlcoholRestrictionsDialogText() {
        return alcoholRestrictionsDialogText;
    }

    @JsonGetter("shouldCollectNameWithCreditCard")
    public boolean shouldCollectNameWithCreditCard() {
        return shouldCollectNameWithCreditCard;
    }

    @JsonSetter("shouldCollectNameWithCreditCard")
    public void setShouldCollectNameWithCreditCard(boolean shouldCollectNameWithCreditCard) {
        this.shouldCollectNameWithCreditCard = shouldCollectNameWithCreditCard;
    }
}
