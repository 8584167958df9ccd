/*
 * Configures the ticketing SDK from the stored configuration, then either fetches the account's
 * ticketing profile at once or first runs the login screen for a result and fetches only after
 * RESULT_OK. The fetch subscription is the one piece of state: onSaveInstanceState records whether
 * it is running, onDestroy cancels it, and onCreate restarts it after recreation, so a rotation
 * mid-fetch does not lose the result. The activity finishes once the login is refused or the fetch
 * succeeds or fails.
 */
package com.belravel.integrations.ticketmaster;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;
import com.ticketmaster.presencesdk.PresenceSDK;

import rx.Subscription;

/**
 * Logs the user in to the ticketing (Presence) SDK with the configuration
 * {@link YCTMPresenceLoginAPIInitializer} holds: through the ticketing account's login screen (skipped
 * while its ticket and the account's sign-on ticket are valid), then keeps the account's ticketing
 * profile in the prefs {@link #PREFS} (id, email, fname, lname). Answers RESULT_OK once logged in,
 * else RESULT_CANCELED; opened from a link rather than for a result, it goes on to the SDK's
 * tickets screen.
 */
public class TicketMasterPresLauncherActivity extends YinzMenuActivity {

    public static final String EXTRA_BRANDING_COLOR = "TM PRESENCE BRANDING COLOR";
    public static final String PREFS = "TM SSO pref file name";
    public static final String PROFILE_SEGMENT = "TM";

    private static final int LOGIN_REQUEST = 1;
    private static final String STATE_FETCHING = "fetching the profile";

    private Subscription profileFetch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The color extra tints the action bar only when the caller passed it; the SDK's branding
        // later falls back to 0 when it is absent.
        if (getSupportActionBar() != null && getIntent().hasExtra(EXTRA_BRANDING_COLOR)) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getIntent().getIntExtra(EXTRA_BRANDING_COLOR, 0)));
        }
        YCTMPresenceLoginAPIInitializer.Builder config = YCTMPresenceLoginAPIInitializer.getConfig();
        // Without an initialize call the config is null and the SDK is left as it was; a null or
        // non-"true" useNewAccountManager parses to false.
        if (config != null) {
            PresenceSDK.getPresenceSDK(this).setConfig(config.hostKey, config.teamName,
                    Boolean.parseBoolean(config.useNewAccountManager), config.expAPIKey, config.expAPIVersion);
        }
        // Only on first creation: after recreation a pending login result still arrives in
        // onActivityResult, so the login screen must not be started again.
        if (savedInstanceState == null) {
            if (TicketmasterManager.isAuthorized() && BelravelAccountManager.isUserAuthenticated()) {
                fetchProfile();
            } else {
                startActivityForResult(new Intent(this, TicketmasterLoginActivity.class), LOGIN_REQUEST);
            }
        } else if (savedInstanceState.getBoolean(STATE_FETCHING)) {
            fetchProfile();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only while the fetch subscription is live; onCreate reads it back because onDestroy
        // cancels the fetch.
        outState.putBoolean(STATE_FETCHING, profileFetch != null && !profileFetch.isUnsubscribed());
    }

    @Override
    protected void onDestroy() {
        if (profileFetch != null) {
            profileFetch.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                fetchProfile();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void fetchProfile() {
        showSpinner();
        profileFetch = BelravelAccountManager.getProfileSegmentObservable(PROFILE_SEGMENT).subscribe(profile -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("id", profile.ticketingID)
                    .putString("email", profile.email)
                    .putString("fname", profile.first)
                    .putString("lname", profile.last)
                    .apply();
            PresenceSDK presence = PresenceSDK.getPresenceSDK(this);
            presence.setLoggedIn(true);
            // Null when this screen was opened with startActivity, e.g. from a link; then the
            // SDK's own screen follows, since no caller waits for the result.
            if (getCallingActivity() == null) {
                presence.setBrandingColor(getIntent().getIntExtra(EXTRA_BRANDING_COLOR, 0));
                startActivity(presence.loginIntent());
            }
            setResult(RESULT_OK);
            finish();
        }, e -> {
            DLog.e("Could not fetch the ticketing profile", e);
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
