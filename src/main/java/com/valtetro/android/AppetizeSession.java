/*
 * Holds one session object per process that carries the downloaded settings, the navigation
 * proxies and the login handler, and offers static helpers that log a user in or register them
 * through RestClient. Each open*Module method checks that the REST APIs, the API token and the
 * settings exist. When settings are still missing it starts ConfigurationDownloadActivity with a
 * module constant; otherwise it starts the matching activity. Stored venue, counter, seat and
 * offline item data come back from shared preferences and count as usable only when saved for the
 * same server kind (staging or not) within 3 minutes on staging or 6 hours otherwise. Several
 * methods read the settings directly, so setAppetizeSettings has to run before them.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.configuration.AppetizeException;
import com.valtetro.android.configuration.AppetizeSettings;
import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.facebook.FacebookAuthenticationHandler;
import com.valtetro.android.proxy.CustomNavigationProxy;
import com.valtetro.android.proxy.MenuProxy;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Instances come only from getInstance, so every caller shares one object. Its fields live only in
 * memory, while the venue, seat, item and user data it checks are kept in shared preferences.
 */
public class AppetizeSession {
    /**
     * Application context fixed by the first getInstance call. It is used for preference reads,
     * the REST client and the seat lookup, where no context is passed in.
     */
    private final Context mContext;
    /**
     * Free-text seat entry. It starts empty, is set by setSuggestedSeatString, and goes back to
     * empty only when the server returns a seat with a positive id.
     */
    private String mSuggestedSeatString = "";

    /**
     * Returns the observer last set, or null if none was set.
     */
    public CheckoutObserver getCheckoutObserver() {
        return mCheckoutObserver;
    }

    public void setCheckoutObserver(final CheckoutObserver checkoutObserver) {
        mCheckoutObserver = checkoutObserver;
    }

    /**
     * Chooses which contact value setUserInfoStoringType and getUserInfoStoringType handle: email
     * maps to the secondary_email preference, mobile to the mobile preference.
     */
    public enum UserInfoStoringTypes {
        UserEmailStoringType(0), UserMobileStoringType(1);

        /**
         * Numeric code given to each constant; the methods in this class compare the constants
         * themselves, not this value.
         */
        private final int mValue;

        UserInfoStoringTypes(int value) {
            mValue = value;
        }
    }

    /**
     * The proxies and handlers below are plain references set by the host app; the session neither
     * creates nor checks them.
     */
    private MenuProxy mMenuProxy;
    private CheckoutObserver mCheckoutObserver;
    private FacebookAuthenticationHandler mFacebookAuthenticationHandler;
    private ColorConfigurator mColorConfigurator;
    /**
     * Promo id is only stored and returned by this class.
     */
    private String mPromoId;
    /**
     * Read by the availability checks, the login and registration helpers and the seat lookup. It
     * stays null until setAppetizeSettings runs, and the open*Module methods treat null as the cue
     * to download configuration first.
     */
    private AppetizeSettings mAppetizeSettings;
    /**
     * Written by setCustomNavigationProxy and read back through getOnBackProxy.
     */
    private CustomNavigationProxy mOnBackProxy;
    /**
     * Lazily created shared instance; the first getInstance call decides which context it holds
     * for the life of the process.
     */
    private static AppetizeSession mSession;
    /**
     * Intent extra key under which launchConfigurationDownloadActivity passes one of the module
     * constants that follow.
     */
    public static final String MODULE_TYPE = "module_type";
    /**
     * Each module constant pairs with one open*Module method and is sent only when settings must
     * be downloaded before that module can open.
     */
    public static final String LOGIN_MODULE = "login_module";
    public static final String SIGNUP_MODULE = "signup_module";
    public static final String RECENT_ORDERS_MODULE = "recent_orders_module";
    public static final String ACCOUNT_INFO_MODULE = "account_info_module";
    public static final String PAYMENT_PROFILE_MODULE = "payment_profile_module";
    public static final String VENUES_MODULE = "venues_module";
    public static final String EVENTS_MODULE = "events_module";

    /**
     * Private, so the only way to get a session is getInstance.
     */
    private AppetizeSession(Context context) {
        mContext = context;
        initSession();
    }

    private void initSession() {
    }

    /**
     * Later calls return the same instance, whatever context they pass.
     */
    public static AppetizeSession getInstance(Context context) {
        if (mSession == null) {
            // Stores the application context rather than the caller's, so an activity passed in is
            // not held by the static field.
            mSession = new AppetizeSession(context.getApplicationContext());
        }
        return mSession;
    }

    /**
     * Delegates setup to ConfigurationManager. The open*Module methods check RestClient's APIs and
     * ConfigurationManager's token, and their error messages name this method as the step to call
     * first.
     */
    public static void initAppetize(Context context, String apiToken, boolean useStagingServer) {
        ConfigurationManager.initConfigurator(context, apiToken, useStagingServer);
    }

    /**
     * Starts MainActivity from the data last saved for offline use. It does not check age or
     * server kind; any missing or unreadable entry travels as a null extra.
     */
    void launchMainActivityOffline(Context context) {
        // Preferences are read through the stored application context, while the activity is
        // started from the caller's context.
        String itemsStringList = SharedPreferencesUtil.getSharedPreferencesString(mContext, "offline_items_json_list", null);
        String venueJsonString = SharedPreferencesUtil.getSharedPreferencesString(mContext, "stored_venue_json",
                null);
        String counterJsonString = SharedPreferencesUtil.getSharedPreferencesString(mContext, "stored_counter_json",
                null);
        String seatJsonString = SharedPreferencesUtil.getSharedPreferencesString(mContext, "stored_seat_json", null);

        // A fresh mapper per call, set to skip JSON fields the data classes don't declare, so
        // extra fields in stored JSON don't fail the parse.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ArrayList<Item> itemList = null;
        Venue venue = null;
        Counter counter = null;
        SeatInfo seatInfo = null;

        // Each value is parsed on its own so one broken entry doesn't drop the others
        if (itemsStringList != null) {
            try {
                // The anonymous TypeReference keeps the generic ArrayList<Item> type, so the
                // mapper builds Item objects instead of plain maps.
                itemList = objectMapper.readValue(itemsStringList, new TypeReference<ArrayList<Item>>() {
                });
            } catch (IOException e) {
                // A parse error is only logged; itemList stays null and the launch still goes
                // ahead.
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        if (venueJsonString != null) {
            try {
                venue = objectMapper.readValue(venueJsonString, Venue.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        if (counterJsonString != null) {
            try {
                counter = objectMapper.readValue(counterJsonString, Counter.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        if (seatJsonString != null) {
            try {
                seatInfo = objectMapper.readValue(seatJsonString, SeatInfo.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }

        // Null values are still put under their keys, so the receiving activity gets the key with
        // no object when a value was absent or unreadable.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("stadium", venue);
        intent.putExtra("counter", counter);
        intent.putExtra("seat_info", seatInfo);
        // putParcelableArrayListExtra accepts only a list of Parcelable elements, so Item has to
        // be Parcelable for this to compile.
        intent.putParcelableArrayListExtra("item", itemList);
        context.startActivity(intent);
    }

    /**
     * Invalid input is ignored without error, and the earlier stored value stays in place. An
     * email must be non-null, non-empty and contain '@', so "a@b" is stored and "abc" is dropped.
     * A mobile value only needs to be non-empty.
     */
    public void setUserInfoStoringType(Context context, UserInfoStoringTypes type, String data) {
        if (type == UserInfoStoringTypes.UserEmailStoringType) {
            if (data != null && data.length() > 0 && data.contains("@"))
                SharedPreferencesUtil.putSharedPreferencesString(context, "secondary_email", data);
        } else if (type == UserInfoStoringTypes.UserMobileStoringType) {
            if (data != null && data.length() > 0)
                SharedPreferencesUtil.putSharedPreferencesString(context, "mobile",
                        data);
        }
    }

    /* Returns the current Appetize settings as a map of strings */
    public Map<String, String> getMapFromAppetizeSettings(){
        // Flattens the settings into string pairs. Booleans and the venue id pass through
        // String.valueOf, so id 42 becomes "42" and true becomes "true". Text settings are put as
        // returned, so a null getter result becomes a null value. With no settings the map is
        // empty.
        Map<String, String> outputMap = new HashMap<String, String>();
        if(mAppetizeSettings!=null) {
            outputMap.put("venueIdentifier", String.valueOf(mAppetizeSettings.getVenueIdentifier()));
            outputMap.put("apiToken", mAppetizeSettings.getAPIToken());
            outputMap.put("sourceJSONParameter", mAppetizeSettings.getSourceJSONParameter());
            outputMap.put("useStagingServer", String.valueOf(mAppetizeSettings.getUseStagingServer()));
            outputMap.put("showChaseBanners", String.valueOf(mAppetizeSettings.getShowChaseBanners()));
            outputMap.put("appetizeLogEnabled", String.valueOf(mAppetizeSettings.getAppetizeLogEnabled()));
            outputMap.put("beaconPaymentAtCounterEnabled", String.valueOf(mAppetizeSettings.getBeaconPaymentAtCounterEnabled()));
            outputMap.put("shouldPreselectDefaultTip", String.valueOf(mAppetizeSettings.getShouldPreSelectDefaultTip()));
            outputMap.put("shouldUseAppetizeLoginOnCheckout", String.valueOf(mAppetizeSettings.getShouldUseAppetizeLoginOnCheckout()));
            outputMap.put("itemsOfflineModeEnabled", String.valueOf(mAppetizeSettings.getItemsOfflineModeEnabled()));
            outputMap.put("itemsImagesOfflinePreDownloadEnabled", String.valueOf(mAppetizeSettings.getItemsImagesOfflinePreDownloadEnabled()));
            outputMap.put("sponsorTermsOfServiceUrlStringForBundlesOffer", mAppetizeSettings.getSponsorTermsOfServiceUrlStringForBundlesOffer());
            outputMap.put("sponsorTermsOfServiceFooterTextForBundlesOffer", mAppetizeSettings.getSponsorTermsOfServiceFooterTextForBundlesOffer());
            outputMap.put("alcoholPerOrderLimitReachedDialogText", mAppetizeSettings.getAlcoholPerOrderLimitReachedDialogText());
            outputMap.put("alcoholLimitReachedDialogText", mAppetizeSettings.getAlcoholLimitReachedDialogText());
            outputMap.put("alcoholPerEventLimitReachedDialogText", mAppetizeSettings.getAlcoholPerEventLimitReachedDialogText());
            outputMap.put("shouldShowEmailButtonOnConfirmationScreen", String.valueOf(mAppetizeSettings.getShouldShowEmailButtonOnConfirmationScreen()));
            outputMap.put("shouldShowUsernameOnCheckoutButton", String.valueOf(mAppetizeSettings.getShouldShowUserNameOnCheckoutButton()));
            outputMap.put("shouldShowLogoutButtonAtCheckout", String.valueOf(mAppetizeSettings.getShouldShowLogoutButtonAtCheckout()));
            outputMap.put("shouldAmexCardReduceFee", String.valueOf(mAppetizeSettings.getShouldAmexCardReduceFee()));
        }
        return outputMap;
    }

    /**
     * For email, a logged-in user's own email wins if it contains '@', then that user's non-empty
     * secondary email, then the secondary_email preference written by setUserInfoStoringType. A
     * logged-out user goes straight to the preference. Any other type reads the mobile preference.
     * Either path returns null when nothing was stored.
     */
    public String getUserInfoStoringType(Context context, UserInfoStoringTypes type) {
        if (type == UserInfoStoringTypes.UserEmailStoringType) {
            if (User.isUserLoggedIn(context)){
                User currentUser = new User(context);
                if(currentUser.getEmail()!=null && currentUser.getEmail().contains("@")){
                    return currentUser.getEmail();
                }
                else if(currentUser.getSecondaryEmail()!=null && currentUser.getSecondaryEmail().length()>0){
                    return currentUser.getSecondaryEmail();
                }
                else {
                    return SharedPreferencesUtil.getSharedPreferencesString(context,
                            "secondary_email", null);
                }
            }
            else {
                return SharedPreferencesUtil.getSharedPreferencesString(context,
                        "secondary_email", null);
            }
        } else{
            return SharedPreferencesUtil.getSharedPreferencesString(context,
                    "mobile", null);
        }
    }

    /**
     * A stored venue counts only if it exists, is younger than the window and was saved for the
     * server kind now in use. Example: on production a venue saved 7 hours ago has 25,200,000 ms
     * of age against a 21,600,000 ms window, so it is rejected.
     */
    private boolean isStoredVenueAvailable() {
        Venue venue = AppUtil.getSavedVenue(mContext);
        // A value of -1 means the flag was never written; 1 is matched with staging and 0 with the
        // other server.
        int stage = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "stored_venue_is_stage", -1);
        long lastSaved = SharedPreferencesUtil
                .getSharedPreferencesLong(mContext, "stored_venue_last_saved", -1);
        // The window is 180,000 ms on staging and 21,600,000 ms otherwise.
        long timeOutTime;
        if (mAppetizeSettings.getUseStagingServer()) {
            timeOutTime = 3 * 60 * 1000L; // 3 minutes
        } else {
            timeOutTime = 6 * 60 * 60 * 1000L; // 6 hours
        }
        boolean timedOut = false;
        // A missing timestamp (-1) skips the age test, so timedOut stays false and the result
        // depends on the venue and the stage flag alone.
        if (lastSaved >= 0)
            if (lastSaved < 0 || new Date().getTime() - lastSaved >= timeOutTime)
                timedOut = true;
        boolean correctStageMatch = false;
        // A missing flag leaves correctStageMatch false, so data saved without a flag is never
        // reused. Switching between staging and production also makes data saved under the other
        // server unusable.
        if (stage >= 0)
            if (stage == 1 && mAppetizeSettings.getUseStagingServer()
                    || stage == 0 && !mAppetizeSettings.getUseStagingServer())
                correctStageMatch = true;
        return (venue != null && !timedOut && correctStageMatch);
    }

    /**
     * Applies the venue rules to the counter preferences. Example: on staging a counter saved 2
     * minutes ago has 120,000 ms of age, below 180,000, so it passes the age test.
     */
    public boolean isStoredCounterAvailable() {
        Counter counter = AppUtil.getSavedCounter(mContext);
        int stage = SharedPreferencesUtil.getSharedPreferencesInt(mContext,
                "stored_counter_is_stage", -1);
        long lastSaved = SharedPreferencesUtil.getSharedPreferencesLong(mContext,
                "stored_counter_last_saved", -1);
        long timeOutTime;
        if (mAppetizeSettings.getUseStagingServer()) {
            timeOutTime = 3 * 60 * 1000L; // 3 minutes
        } else {
            timeOutTime = 6 * 60 * 60 * 1000L; // 6 hours
        }
        boolean timedOut = false;
        if (lastSaved >= 0)
            if (lastSaved < 0 || new Date().getTime() - lastSaved >= timeOutTime)
                timedOut = true;
        boolean correctStageMatch = false;
        if (stage >= 0)
            if (stage == 1 && mAppetizeSettings.getUseStagingServer()
                    || stage == 0 && !mAppetizeSettings.getUseStagingServer())
                correctStageMatch = true;
        return (counter != null && !timedOut && correctStageMatch);
    }

    /**
     * The same check for the stored seat. launchAppetizeVenuesModule needs it to be true before it
     * reuses a stored venue and seat.
     */
    private boolean isStoredSeatInfoAvailable() {
        SeatInfo seatInfo = AppUtil.getSavedSeatInfo(mContext);
        int stage = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "stored_seat_is_stage",
                -1);
        long lastSaved = SharedPreferencesUtil.getSharedPreferencesLong(mContext,
                "stored_seat_last_saved", -1);
        long timeOutTime;
        if (mAppetizeSettings.getUseStagingServer()) {
            timeOutTime = 3 * 60 * 1000L; // 3 minutes
        } else {
            timeOutTime = 6 * 60 * 60 * 1000L; // 6 hours
        }
        boolean timedOut = false;
        if (lastSaved >= 0)
            if (lastSaved < 0 || new Date().getTime() - lastSaved >= timeOutTime)
                timedOut = true;
        boolean correctStageMatch = false;
        if (stage >= 0)
            if (stage == 1 && mAppetizeSettings.getUseStagingServer()
                    || stage == 0 && !mAppetizeSettings.getUseStagingServer())
                correctStageMatch = true;
        return (seatInfo != null && !timedOut && correctStageMatch);
    }

    /**
     * Null until a client app sets one; signoutCurrentUser logs it out when present.
     */
    public FacebookAuthenticationHandler getFacebookAuthenticationHandler() {
        return mFacebookAuthenticationHandler;
    }

    /**
     * Sets the Facebook handler used by the login module. Only takes effect in the client app.
     */
    public void setFacebookAuthenticationHandler(
            FacebookAuthenticationHandler facebookAuthenticationHandler) {
        if (AppUtil.isClientApp(mContext)) {
            mFacebookAuthenticationHandler = facebookAuthenticationHandler;
        }
    }

    /**
     * Passes -1 for the counter and the seat, which turns off their id comparison.
     */
    public boolean isOfflineItemsAvailable(long venueId) {
        return isOfflineItemsAvailable(venueId, -1, -1);
    }

    /**
     * Offline items are usable only when offline mode is on, the stored JSON list is non-empty, no
     * requested id conflicts with the stored one, and the list is both fresh and from the same
     * server kind.
     */
    public boolean isOfflineItemsAvailable(long venueId, long counterId, long seatId) {
        boolean isAvailable = false;
        if (mAppetizeSettings.getItemsOfflineModeEnabled()) {
            // Stored ids default to 0. A non-positive id on either side skips that comparison.
            long offlineItemsVenueId = SharedPreferencesUtil.getSharedPreferencesLong(mContext,
                    "offline_items_venue_id", 0);
            long offlineItemsCounterId = SharedPreferencesUtil.getSharedPreferencesLong(mContext,
                    "offline_items_counter_id", 0);
            long offlineItemsSeatId = SharedPreferencesUtil.getSharedPreferencesLong(mContext,
                    "offline_items_seat_id", 0);
            String offlineItemsJSON = SharedPreferencesUtil.getSharedPreferencesString(mContext,
                    "offline_items_json_list", null);
            long offlineItemsLastUpdate = SharedPreferencesUtil.getSharedPreferencesLong(mContext,
                    "offline_items_last_saved", -1);
            int stage = SharedPreferencesUtil.getSharedPreferencesInt(mContext,
                    "offline_items_is_stage", -1);
            long timeOutTime;
            if (mAppetizeSettings.getUseStagingServer()) {
                timeOutTime = 3 * 60 * 1000L; // 3 minutes
            } else {
                timeOutTime = 6 * 60 * 60 * 1000L; // 6 hours
            }
            boolean timedOut = false;
            // Unlike the stored venue check, a missing or zero timestamp counts as timed out here,
            // so a list saved without a time is never used.
            if (offlineItemsLastUpdate <= 0
                    || new Date().getTime() - offlineItemsLastUpdate >= timeOutTime)
                timedOut = true;
            boolean correctStageMatch = false;
            if (stage >= 0)
                if (stage == 1 && mAppetizeSettings.getUseStagingServer()
                        || stage == 0 && !mAppetizeSettings.getUseStagingServer())
                    correctStageMatch = true;
            if (offlineItemsJSON != null && offlineItemsJSON.length() > 0) {
                // A mismatch needs both ids positive and different. Example: venueId 10 against
                // stored 12 returns false at once; venueId 10 against stored 0 moves on to the
                // counter check.
                if (venueId > 0 && offlineItemsVenueId > 0 && venueId != offlineItemsVenueId) {
                    return isAvailable;
                } else if (counterId > 0 && offlineItemsCounterId > 0
                        && counterId != offlineItemsCounterId) {
                    return isAvailable;
                } else if (seatId > 0 && offlineItemsSeatId > 0 && seatId != offlineItemsSeatId) {
                    return isAvailable;
                }
                // Reached only when no id conflicted; freshness and the stage flag then decide.
                isAvailable = !timedOut && correctStageMatch;
            }
        }
        return isAvailable;
    }

    /**
     * Use this method if you want to perform user login with your own UI. The user is logged in
     * remotely and registered when the login fails.
     */
    public static void loginOrRegisterUserWithEmail(final String email, final String password, final String image,
                                                    final String name, final Context context,
                                                    final User.UserLoginResponseHandler responseHandler) {
        // Passes a null venue identifier, so the venue comes from settings, and keeps registration
        // on if login fails.
        loginOrRegisterUserWithEmail(null, email, password, image, name, true, context, responseHandler);
    }

    public static void loginOrRegisterUserWithEmail(String venueIdentifier, final String email, final String password,
                                                    final String image, final String name, final Context context,
                                                    final User.UserLoginResponseHandler responseHandler) {
        // Same as the shorter overload but sends the caller's venue identifier, and still
        // registers on failure.
        loginOrRegisterUserWithEmail(venueIdentifier, email, password, image, name, true, context, responseHandler);
    }

    public static void loginOrRegisterUserWithEmail(String venueIdentifier, final String email, final String password,
                                                    final String image, final String name,
                                                    final boolean registerUserIfNecessary, final Context context,
                                                    final User.UserLoginResponseHandler responseHandler) {

        String venueIdParam;

        // With no password given, one is derived by User.md5 over the email written twice. The
        // same email therefore always yields the same password, both for this login and for the
        // registration that may follow.
        final String userPassword;
        if (password != null)
            userPassword = password;
        else
            userPassword = User.md5(email + email);

        final String userName;
        // A null, empty or whitespace-only name becomes the literal "MSG User". The name is used
        // only if registration follows a failed login.
        if (name != null && name.length() != 0 && TextUtils.getTrimmedLength(name) != 0)
            userName = name;
        else
            userName = "MSG User";

        // The venue parameter comes from a non-empty explicit identifier first, then from the
        // settings id when positive, else it is null. Example: a null identifier with settings id
        // 42 sends "42"; settings id 0 sends null.
        if (venueIdentifier != null && venueIdentifier.length() > 0)
            venueIdParam = venueIdentifier;
        else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() > 0)
            venueIdParam = String.valueOf(getInstance(context).getAppetizeSettings().getVenueIdentifier());
        else
            venueIdParam = null;

        // The request is asynchronous: this method returns before any callback runs, and the
        // handler hears the outcome later on the callback's thread.
        RestClient
                .getUserApi(context)
                .login(email, userPassword, image, venueIdParam, getInstance(context).getAppetizeSettings().getAPIToken())
                .enqueue(new RestCallback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        if (user != null) {
                            if (AppetizeSession.getInstance(context).getAppetizeSettings().getAppetizeLogEnabled())
                                Log.d("APPETIZE_SDK_LOG", "Login successful with email " + user.getEmail());

                            // A credit card value equal to the string "false", in any letter case,
                            // is cleared to null before the user is saved.
                            if (user.getCreditCard()!=null && user.getCreditCard().equalsIgnoreCase("false")){
                                user.setCreditCard(null);
                            }

                            // A user that can't be saved locally is treated as a failed login and
                            // reported with the registration error string.
                            if(!user.save(context)){
                                user = null;
                            }
                        }
                        else if (AppetizeSession.getInstance(context).getAppetizeSettings().getAppetizeLogEnabled())
                            Log.d("APPETIZE_SDK_LOG", "Login unsuccessful with email " + email);

                        if (user != null) {
                            // On success the stored login and password are removed and the handler
                            // is called. Only then does the login broadcast go out, through
                            // LocalBroadcastManager, so it reaches receivers inside this app only.
                            User.removeStoredUserLoginAndPassword(context);
                            if(responseHandler!=null)
                                responseHandler.onSuccess(user);
                            // Send a broadcast for login
                            Intent successfullLoginIntent = new Intent("com.appetizeapp.android.login");
                            LocalBroadcastManager instance = LocalBroadcastManager
                                    .getInstance(context);
                            instance.sendBroadcast(successfullLoginIntent);
                        } else if (responseHandler != null) {
                            // Covers both a null body and a failed save; the handler gets no
                            // exception, only the localized message.
                            responseHandler.onFailure(null, context
                                    .getString(R.string.user_registration_error));
                        }
                    }

                    @Override
                    public void failure(String message, boolean connectionError) {
                        // Any failure, a connection error included, leads to registration with the
                        // same email, the derived password and the cleaned name. The handler then
                        // receives the registration result instead of this failure.
                        if (registerUserIfNecessary) {
                            AppetizeSession.registerUserWithParameters(email,
                                    userPassword, image, userName, context,
                                    responseHandler);
                        } else{
                            // Without registration the server message goes straight to the
                            // handler.
                            if (AppetizeSession.getInstance(context).getAppetizeSettings().getAppetizeLogEnabled())
                                Log.d("APPETIZE_SDK_LOG", "Login unsuccessful with email " + email);
                            if (responseHandler != null)
                                responseHandler.onFailure(null, message);
                        }

                    }
                });
    }

    /**
     * This method will logout the current user, including the Facebook user when a handler is set.
     */
    public void signoutCurrentUser() {
        // Logs out of the handler's account first when one is set, then clears the stored user.
        if (mFacebookAuthenticationHandler != null) {
            mFacebookAuthenticationHandler.logoutCurrentFacebookUser();
        }
        User.signoutCurrentUser(mContext);
    }

    /**
     * Use this method to register a user into the Appetize venue. If the user information is
     * handled from some other source that you don't want him to see in our UI, then use this
     * method. This will complete the signup remotely for you.
     */
    public static void registerUserWithParameters(final String email, final String password,
                                                  final String image, final String name, final Context context,
                                                  final User.UserLoginResponseHandler responseHandler) {

        String userName;

        // Only a null or empty name gets the default here; a whitespace name is sent unchanged.
        // Calls from the login path pass a name that is already cleaned.
        if (name != null && name.length() > 0)
            userName = name;
        else
            userName = "MSG User";

        String venueIdParam;

        // There is no explicit venue override here; the settings id is sent only when positive,
        // else null.
        if (getInstance(context).getAppetizeSettings().getVenueIdentifier() > 0)
            venueIdParam = String.valueOf(getInstance(context).getAppetizeSettings().getVenueIdentifier());
        else
            venueIdParam = null;

        // Sends the image and an empty string as the sixth argument, where guest signup sends null
        // for both.
        RestClient
                .getUserApi(context)
                .signUp(userName, venueIdParam, email, password, image, "", getInstance(context).getAppetizeSettings().getAPIToken())
                .enqueue(new RestCallback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        // Success mirrors the login path: the credit card is cleaned up and the
                        // user saved. A user that can't be saved becomes a failure, and a saved
                        // one triggers credential removal, the handler call and the login
                        // broadcast.
                        if (user != null) {
                            if (AppetizeSession.getInstance(context).getAppetizeSettings().getAppetizeLogEnabled())
                                Log.d("APPETIZE_SDK_LOG", "Registration successful with email " + user.getEmail());

                            if (user.getCreditCard()!=null && user.getCreditCard().equalsIgnoreCase("false")){
                                user.setCreditCard(null);
                            }

                            if(!user.save(context)){
                                user = null;
                            }
                        }
                        else if (AppetizeSession.getInstance(context).getAppetizeSettings().getAppetizeLogEnabled())
                            Log.d("APPETIZE_SDK_LOG", "Registration unsuccessful");

                        if (user != null) {
                            User.removeStoredUserLoginAndPassword(context);
                            if(responseHandler!=null)
                                responseHandler.onSuccess(user);
                            // Send a broadcast for login
                            Intent intent = new Intent("com.appetizeapp.android.login");
                            LocalBroadcastManager instance = LocalBroadcastManager
                                    .getInstance(context);
                            instance.sendBroadcast(intent);
                        } else if (responseHandler != null) {
                            responseHandler.onFailure(null, context
                                    .getString(R.string.user_registration_error));
                        }
                    }

                    @Override
                    public void failure(String message, boolean connectionError) {
                        // A failure is logged when logging is enabled, and the server message is
                        // passed on; there is no retry.
                        if (AppetizeSession.getInstance(context).getAppetizeSettings().getAppetizeLogEnabled())
                            Log.d("APPETIZE_SDK_LOG", "Registration unsuccessful");
                        if (responseHandler != null)
                            responseHandler.onFailure(null, message);
                    }
                });
    }

    /**
     * Use this method to register a user as a guest into Appetize. If the user information is
     * handled from some other source that you don't want him to see in our UI, then use this
     * method. This will make a request to server to make the signup.
     */

    public static void guestSignupWithParameters(final Context context, String email, String password,
                                                 String name, final User.UserLoginResponseHandler responseHandler) {

        String venueIdParam;

        // Venue selection matches registerUserWithParameters: settings id when positive, else
        // null.
        if (getInstance(context).getAppetizeSettings().getVenueIdentifier() > 0)
            venueIdParam = String.valueOf(getInstance(context).getAppetizeSettings().getVenueIdentifier());
        else
            venueIdParam = null;

        // The name is sent exactly as given, with no default. Every callback calls responseHandler
        // directly, so callers must pass a non-null handler.
        RestClient
                .getUserApi(context)
                .signUp(name, venueIdParam, email, password, null, null, getInstance(context).getAppetizeSettings().getAPIToken())
                .enqueue(new RestCallback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        if (user != null) {
                            // The same "false" credit card cleanup as in the other helpers runs
                            // before the save.
                            if (user.getCreditCard()!=null && user.getCreditCard().equalsIgnoreCase("false")){
                                user.setCreditCard(null);
                            }
                            user.save(context);
                            responseHandler.onSuccess(user);
                        } else {
                            responseHandler.onFailure(null, context
                                    .getString(R.string.user_registration_error));
                        }
                    }

                    @Override
                    public void failure(String message, boolean connectionError) {
                        responseHandler.onFailure(null, message);
                    }
                });
    }

    public String getPromoId() {
        return mPromoId;
    }

    public void setPromoId(String promoId) {
        this.mPromoId = promoId;
    }

    /**
     * New settings change the freshness window and the stage match used by the stored data checks
     * from the next call on.
     */
    public void setAppetizeSettings(AppetizeSettings appetizeSettings) {
        mAppetizeSettings = appetizeSettings;
    }

    public AppetizeSettings getAppetizeSettings() {
        return mAppetizeSettings;
    }

    /**
     * MenuProxy: current implementation of the Menu Proxy. MenuProxy will handle
     * redirecting the user into the menu interface.
     */

    public void setMenuProxy(MenuProxy menuProxy) {
        this.mMenuProxy = menuProxy;
    }

    public MenuProxy getMenuProxy() {
        return mMenuProxy;
    }

    /**
     * The proxy set here is the one getOnBackProxy returns.
     */
    public void setCustomNavigationProxy(CustomNavigationProxy proxy) {
        mOnBackProxy = proxy;
    }

    /**
     * Getter for OnBackProxy: current implementation of the Back Proxy. BackProxy will handle
     * redirecting the user when back button is pressed.
     */
    public CustomNavigationProxy getOnBackProxy() {
        return mOnBackProxy;
    }

    /**
     * Used by every open*Module method when settings are null; the requested module constant
     * travels as an extra under MODULE_TYPE.
     */
    private void launchConfigurationDownloadActivity(final Context context,
                                                     final String module_type) {
        Intent intent = new Intent(context, ConfigurationDownloadActivity.class);
        intent.putExtra(MODULE_TYPE, module_type);
        context.startActivity(intent);
    }

    /**
     * The stored data checks read preferences, so they run in doInBackground; the activity then
     * starts from onPostExecute on the main thread.
     */
    private void launchAppetizeVenuesModule(final Context context) {
        new AsyncTask<Void, Void, Void>() {

            // Hands the chosen intent from the background step to onPostExecute. Every branch of
            // doInBackground sets it before returning.
            Intent mIntent = null;

            @Override
            protected Void doInBackground(Void... params) {
                // A stored venue is acceptable in three cases. It may be valid with an id equal to
                // a positive configured id. Nothing valid may be stored while a positive id is
                // configured. Or a valid venue may be stored with no positive id configured.
                // Example: configured id 5 and a valid stored venue 7 make all three false, so
                // VenuesActivity opens.
                boolean isMatching = isStoredVenueAvailable()
                        && mAppetizeSettings.getVenueIdentifier() > 0
                        && AppUtil.getSavedVenue(context).getId() == mAppetizeSettings
                        .getVenueIdentifier();
                boolean noStored = !isStoredVenueAvailable()
                        && mAppetizeSettings.getVenueIdentifier() > 0;
                boolean noMatchId = isStoredVenueAvailable()
                        && mAppetizeSettings.getVenueIdentifier() <= 0;
                boolean finalCheckVenue = isMatching || noStored || noMatchId;
                // Reusing the stored venue also needs a valid stored seat; otherwise the venue
                // list opens.
                if (isStoredSeatInfoAvailable() && finalCheckVenue) {
                    // The venue is read again after the checks; a null result still falls back to
                    // the venue list.
                    Venue venue = AppUtil.getSavedVenue(context);
                    // Venues of type 4 start over from the venue list
                    if (venue == null || venue.getType() == Venue.CAMPUS_TYPE) {
                        mIntent = new Intent(context, VenuesActivity.class);
                    } else {
                        mIntent = new Intent(context, StoredVenueVendorSeatActivity.class);
                        mIntent.putExtra("stadium", venue);
                        mIntent.putExtra("seat_info", AppUtil.getSavedSeatInfo(context));
                    }
                } else {
                    mIntent = new Intent(context, VenuesActivity.class);
                }
                return null;
            }

            // Runs on the main thread with the intent chosen in the background.
            protected void onPostExecute(Void result) {
                context.startActivity(mIntent);
            }
        }.execute();
    }

    /**
     * This method is used to view the events UI with in the app.
     */
    public void openAppetizeEventsModule(final Context context) {
        // The checks run in order and the first failure stops the chain: venue API, user API, API
        // token, then settings. Null settings start the configuration download for EVENTS_MODULE
        // instead of failing. After that, a negative venue id or an empty source parameter fails,
        // while a venue id of 0 passes.
        try {
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, EVENTS_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                // Reached only with settings present and every check passed.
                Intent intent = new Intent(context, EventsActivity.class);
                context.startActivity(intent);
            }
        } catch (AppetizeException e) {
            // Every AppetizeException ends here. The detailed message is dropped, the user sees
            // one generic text, and the click listener does nothing further.
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * This method is used to view the venues UI with in the app.
     */
    public void openAppetizeVenuesModule(final Context context) {
        try {
            // Same check chain as the events module; on success the choice between the venue list
            // and the stored venue is made by launchAppetizeVenuesModule.
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, VENUES_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                // Starts asynchronously, so this method returns before any activity opens.
                launchAppetizeVenuesModule(context);
            }
        } catch (AppetizeException e) {
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * This method is used to view the recent orders UI with in the app.
     */
    public void openAppetizeRecentOrdersModule(final Context context) {
        try {
            // Same check chain; missing settings send RECENT_ORDERS_MODULE to the download
            // activity, and success opens RecentOrdersActivity.
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, RECENT_ORDERS_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                Intent intent = new Intent(context, RecentOrdersActivity.class);
                context.startActivity(intent);
            }
        } catch (AppetizeException e) {
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * This method is used to view the profile UI with in the app.
     */
    public void openAccountInfoModule(final Context context) {

        try {
            // Same check chain; missing settings send ACCOUNT_INFO_MODULE, and success opens
            // AccountInfoActivity.
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, ACCOUNT_INFO_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                Intent intent = new Intent(context, AccountInfoActivity.class);
                context.startActivity(intent);
            }
        } catch (AppetizeException e) {
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * This method is used to view the Sign In UI with in the app.
     */
    public void openSigninModule(final Context context) {
        try {
            // Same check chain; missing settings send LOGIN_MODULE, and success opens
            // LoginActivity.
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, LOGIN_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } catch (AppetizeException e) {
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * This method is used to view the SignUp UI with in the app.
     */
    public void openSignupModule(final Context context) {
        try {
            // Same check chain; missing settings send SIGNUP_MODULE, and success opens
            // SignupActivity.
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, SIGNUP_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                Intent intent = new Intent(context, SignupActivity.class);
                context.startActivity(intent);
            }
        } catch (AppetizeException e) {
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * This method is used to view the Payment Profile UI with in the app.
     */
    public void openPaymentSettingsModule(final Context context) {
        try {
            // Same check chain; missing settings send PAYMENT_PROFILE_MODULE, and success opens
            // PaymentProfileActivity.
            if (RestClient.getVenueApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (RestClient.getUserApi(context) == null)
                throw new AppetizeException(
                        "You haven't called initAppetize(Context context,String apiToken, boolean usingStageServer) method."
                                + " You have to call it before using Appetize SDK. ");
            else if (ConfigurationManager.getInstance(context).getAPIToken() == null
                    || ConfigurationManager.getInstance(context).getAPIToken().length() == 0)
                throw new AppetizeException(
                        "No API Token was defined. Initialize Appetize Configuration with valid API Token "
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings() == null) {
                launchConfigurationDownloadActivity(context, PAYMENT_PROFILE_MODULE);
            } else if (getInstance(context).getAppetizeSettings().getVenueIdentifier() < 0)
                throw new AppetizeException(
                        "No venue identifier was defined. Initialize Appetize Configuration with valid venue identifier"
                                + " to make use of Appetize SDK Library.");
            else if (getInstance(context).getAppetizeSettings().getSourceJSONParameter() == null
                    || getInstance(context).getAppetizeSettings().getSourceJSONParameter().length() == 0)
                throw new AppetizeException(
                        "No source parameter was defined. Initialize Appetize Configuration with valid source parameter"
                                + " to make use of Appetize SDK Library.");

            else {
                Intent intent = new Intent(context, PaymentProfileActivity.class);
                context.startActivity(intent);
            }
        } catch (AppetizeException e) {
            DialogUtil.showErrorDialog(context,
                    "Misconfigured settings on server. Please try again later.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * Returns the configurator as last set, or null before setColorConfigurator is called.
     */
    public ColorConfigurator getColorConfigurator() {
        return mColorConfigurator;
    }

    public void setColorConfigurator(final ColorConfigurator configurator) {

        mColorConfigurator = configurator;
    }

    /**
     * Keeps returning the entered text until a lookup succeeds with a positive seat id, then
     * returns an empty string.
     */
    public String getSuggestedSeatString() {
        return mSuggestedSeatString;
    }

    /**
     * Set suggest seat string which in turn makes a call to fetch the corresponding seat object.
     */
    public void setSuggestedSeatString(String suggestedSeatString) {
        // The text is stored before the lookup, so the request sends the new value.
        mSuggestedSeatString = suggestedSeatString;
        // Starts a network lookup at once, so settings and the venue API must already be available
        // when this setter runs.
        getSeatObjectFromGivenText();
    }

    /**
     * Asks the venue API for the seat matching the suggested text within the configured venue,
     * using the settings' API token.
     */
    private void getSeatObjectFromGivenText() {
        RestClient
                .getVenueApi(mContext)
                .getSeatObjectFromSuggestedSeatText(
                        String.valueOf(mAppetizeSettings.getVenueIdentifier()),
                        mSuggestedSeatString,
                        getInstance(mContext).getAppetizeSettings().getAPIToken())
                .enqueue(
                        new RestCallback<SeatInfo>() {

                            @Override
                            public void success(SeatInfo seatInfo, Response response) {
                                // Only a seat with a positive id is accepted; a null or
                                // non-positive result leaves the text and the stored seat
                                // untouched.
                                if (seatInfo != null && seatInfo.getSeatId() > 0) {
                                    // The seat is tagged with the configured venue id before
                                    // saving, so the stored seat is tied to that venue.
                                    seatInfo.setVenueId(mAppetizeSettings.getVenueIdentifier());
                                    // Clearing the text marks the suggestion as resolved before
                                    // the seat is persisted.
                                    mSuggestedSeatString = "";
                                    // Saves the seat where isStoredSeatInfoAvailable and
                                    // launchAppetizeVenuesModule read it back through AppUtil.
                                    AppUtil.saveSeatInfo(mContext, seatInfo);
                                }
                            }

                            // Failures are ignored; the suggested text stays as entered and no
                            // stored seat changes.
                            @Override
                            public void failure(String message, boolean connectionError) {

                            }
                        });
    }
}
