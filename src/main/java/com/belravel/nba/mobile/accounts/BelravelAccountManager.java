/*
 * Signs the user in at the sign-on server and keeps the ticket, its expiration and the user's
 * profile in one private preferences file, which every getter reads and signOut clears.
 * getCachedUserTicket either answers from that file or posts the stored ticketing account id and
 * PIN to the server's tickets endpoint; ticketAnswer then stores the answer, posts a signed-in
 * event on the bus and calls the listener. getProfileSegmentObservable sends the stored ticket in
 * a header to fetch one profile segment, and the server's base address comes from
 * ResourceSettings, so a system property can replace it.
 */
package com.belravel.nba.mobile.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belravel.common.android.application.BaseApplication;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.ResourceSettings;
import com.belravel.common.android.util.RxBus;
import com.belravel.nba.mobile.accounts.api.AccountRequestType;
import com.belravel.nba.mobile.accounts.api.base.SSOErrorResponse;
import com.belravel.nba.mobile.accounts.data.AuthTicketInfo;
import com.belravel.nba.mobile.accounts.data.UserProfile;
import com.belravel.nba.mobile.accounts.events.UserSSOEvent;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The user's account at the sign-on server ({@code signon_server_url}): signs in with the ticketing
 * account id and PIN that {@link TicketmasterManager} holds, keeps the ticket and profile the server
 * returns, and fetches profile segments with the ticket. Answers arrive on the main thread.
 */
public class BelravelAccountManager {

    /**
     * On success the object is an AuthTicketInfo; on failure the status is the HTTP code, or 0
     * when the server could not be reached.
     */
    public interface AccountRequestListener {
        void onSuccess(AccountRequestType requestType, Object o);

        void onFailure(AccountRequestType requestType, int statusCode, SSOErrorResponse errorResponse);
    }

    public static final String TICKET_HEADER = "X-BelraVel-Ticket";
    /** The feature whose lockout sent the user to sign in. */
    public static final String EXTRA_FEATURE_ID = "Account landing page feature id";

    private static final String PREFS = "Belravel account";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_EXPIRATION = "ticket expiration";
    private static final String KEY_FIRST = "first name";
    private static final String KEY_LAST = "last name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_YINZ_ID = "yinz id";
    private static final String KEY_TICKETING_ID = "ticketing id";

    private static final String ERROR_TITLE = "Login Failed";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Hands the listener the stored ticket while it is valid and no refresh is asked for; else
     * signs in anew with the stored account id and PIN and keeps what the server returns.
     */
    public static void getCachedUserTicket(final AccountRequestListener listener, boolean forceRefresh) {
        final Context context = BaseApplication.getInstance();
        // This branch calls the listener at once on the caller's thread; only network answers are
        // posted to the main thread.
        if (!forceRefresh && isUserAuthenticated()) {
            SharedPreferences prefs = prefs();
            listener.onSuccess(AccountRequestType.USER_TICKET,
                    new AuthTicketInfo(prefs.getString(KEY_TICKET, null), prefs.getString(KEY_EXPIRATION, null)));
            return;
        }
        // A missing account id or PIN is sent as an empty string rather than left out, so the
        // server still gets both fields.
        FormBody body = new FormBody.Builder()
                .add("account_id", orEmpty(TicketmasterManager.getAccountId()))
                .add("pin", orEmpty(TicketmasterManager.getPin()))
                .build();
        // The base address is joined without a separator, so it needs its trailing slash: a base
        // ending in "/sso/" yields ".../sso/tickets".
        Request request = new Request.Builder().url(serverUrl() + "tickets").post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DLog.v("SSO", "Ticket request failed: " + e);
                onMain(() -> listener.onFailure(AccountRequestType.USER_TICKET, 0,
                        new SSOErrorResponse("Connection Problem", "The account server could not be reached. Please try again.")));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the client's callback thread, because string() does
                // blocking reads and consumes the body; only the code and text cross to the main
                // thread.
                final int code = response.code();
                final String text = response.body().string();
                onMain(() -> ticketAnswer(listener, code, text));
            }
        });
    }

    private static void ticketAnswer(AccountRequestListener listener, int code, String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Error answers must still be JSON for their title and message to be used; a non-JSON
            // body of any status lands in the catch below with that status code.
            if (code != 200) {
                listener.onFailure(AccountRequestType.USER_TICKET, code, new SSOErrorResponse(
                        json.optString("title", ERROR_TITLE), json.optString("message", "Please try again.")));
                return;
            }
            // A 200 answer without ticket or expiration_abs_string throws here, before anything is
            // written, so the stored session stays as it was.
            AuthTicketInfo info = new AuthTicketInfo(json.getString("ticket"), json.getString("expiration_abs_string"));
            JSONObject user = json.optJSONObject("user");
            SharedPreferences.Editor editor = prefs().edit()
                    .putString(KEY_TICKET, info.ticket)
                    .putString(KEY_EXPIRATION, info.expiration_abs_string);
            // Profile fields are written only when a user object comes back; otherwise the names
            // from an earlier sign-in stay.
            if (user != null) {
                editor.putString(KEY_FIRST, user.optString("first", null))
                        .putString(KEY_LAST, user.optString("last", null))
                        .putString(KEY_EMAIL, user.optString("email", null))
                        .putString(KEY_USERNAME, user.optString("username", null))
                        .putString(KEY_YINZ_ID, user.optString("yinz_id", null));
            }
            editor.apply();
            // Posted after apply, whose in-memory update is immediate, so subscribers reacting to
            // the event already read the new ticket.
            RxBus.getInstance().post(new UserSSOEvent(true));
            listener.onSuccess(AccountRequestType.USER_TICKET, info);
        } catch (JSONException e) {
            listener.onFailure(AccountRequestType.USER_TICKET, code,
                    new SSOErrorResponse(ERROR_TITLE, "The account server's answer could not be read."));
        }
    }

    /** The profile segment (e.g. a ticketing partner's) of the signed-in user, fetched with the ticket. */
    public static Observable<UserProfile> getProfileSegmentObservable(final String segment) {
        // fromCallable defers the request: nothing is sent until subscription, and each subscriber
        // triggers its own request on the io scheduler, with results handed to the main thread
        // through onMain.
        return Observable.fromCallable(() -> {
            // appendQueryParameter encodes the segment; e.g. "TM" gives profile?segment=TM after
            // the base address.
            String url = Uri.parse(serverUrl() + "profile").buildUpon().appendQueryParameter("segment", segment).build().toString();
            // The stored ticket is sent as is, without checking its expiration; with no ticket the
            // header is empty and a refusal from the server becomes an IOException.
            Request request = new Request.Builder().url(url).header(TICKET_HEADER, orEmpty(getCachedAccessTicket())).build();
            try (Response response = client.newCall(request).execute()) {
                String text = response.body().string();
                // Any non-2xx status becomes an error for the subscriber; fields absent from a
                // successful answer come back as empty strings from optString.
                if (!response.isSuccessful()) {
                    throw new IOException("Profile segment " + segment + ": HTTP " + response.code());
                }
                JSONObject json = new JSONObject(text);
                UserProfile profile = new UserProfile();
                profile.email = json.optString("email");
                profile.first = json.optString("first");
                profile.last = json.optString("last");
                profile.ticketingID = json.optString("ticketingID");
                return profile;
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(BelravelAccountManager::onMain));
    }

    /**
     * Writes into the same file as the sign-in data and leaves the ticket and its expiration
     * untouched.
     */
    public static void updateStoredUserProfile(Context context, UserProfile profile) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_EMAIL, profile.email)
                .putString(KEY_FIRST, profile.first)
                .putString(KEY_LAST, profile.last)
                .putString(KEY_TICKETING_ID, profile.ticketingID)
                .apply();
    }

    /**
     * The sign-in screen for a feature that needs the account, with the extras given; it answers
     * RESULT_OK once signed in. {@code signOutFirst} ends the current session first.
     */
    public static Intent initLandingPage(Activity activity, String featureId, Bundle extras, boolean signOutFirst) {
        if (signOutFirst) {
            signOut();
        }
        // The extras are added after the feature id, so a bundle carrying EXTRA_FEATURE_ID
        // replaces the featureId argument.
        Intent intent = new Intent(activity, TicketmasterLoginActivity.class).putExtra(EXTRA_FEATURE_ID, featureId);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /** Forgets the ticket and profile and tells the app the user signed out. */
    public static void signOut() {
        // Clearing the whole file removes the ticket, its expiration and every profile field at
        // once, so isUserAuthenticated turns false.
        prefs().edit().clear().apply();
        RxBus.getInstance().post(new UserSSOEvent(false));
    }

    /** Whether a ticket is kept and has not expired. */
    public static boolean isUserAuthenticated() {
        // False when no ticket or expiration is stored or the expiration cannot be parsed, as well
        // as once it has passed.
        return AuthTicketInfo.isValid(getCachedAccessTicket(), prefs().getString(KEY_EXPIRATION, null));
    }

    public static String getCachedAccessTicket() {
        return prefs().getString(KEY_TICKET, null);
    }

    public static String getUserFirstName() {
        return prefs().getString(KEY_FIRST, null);
    }

    public static String getUserLastName() {
        return prefs().getString(KEY_LAST, null);
    }

    /** First and last name, or null when neither is known. */
    public static String getUserFullName() {
        String first = getUserFirstName();
        String last = getUserLastName();
        // Example: first "Ann" and no last name gives "Ann ", which trim turns into "Ann".
        if (first == null && last == null) {
            return null;
        }
        return (orEmpty(first) + " " + orEmpty(last)).trim();
    }

    public static String getUserEmail() {
        return prefs().getString(KEY_EMAIL, null);
    }

    public static String getCustomUserName() {
        return prefs().getString(KEY_USERNAME, null);
    }

    public static String getYinzId() {
        return prefs().getString(KEY_YINZ_ID, null);
    }

    private static String serverUrl() {
        // Looked up on every call, so a system property res.string.signon_server_url set at
        // runtime takes effect on the next request.
        return ResourceSettings.string(BaseApplication.getInstance(), "signon_server_url");
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Posts to the main looper, so runnables run later and in the order posted, even when called
     * from the main thread itself.
     */
    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
