/*
 * Opens the Appetize ordering module for the feature and API key carried in its intent extras,
 * optionally gated on the user being inside the venue. onCreate reads the extras, then either
 * launches at once or, when the static inVenueOnly flag is set, runs a venue check whose result
 * reaches handleOverlay. handleOverlay either hides the overlay and launches, or fills the overlay
 * with unavailable text, header and background. After launching, the activity finishes itself on
 * its next pause. The static flag and overlay background id are written by the URL resolvers'
 * constructors.
 */
package com.belravel.integrations.appetize2_5;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtetro.android.AppetizeSession;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.proxy.CustomNavigationProxy;
import com.belravel.common.android.location.GeoFencedVenueActivity;
import com.belravel.common.android.location.LocationCache;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.Popup;
import com.belravel.common.android.util.ResourceCache;
import com.belravel.common.android.util.config.BaseConfig;
import com.belravel.common.android.xml.Node;

public class AppetizeV2LauncherActivity extends GeoFencedVenueActivity {
    /**
     * Feature names travel as Enum.name() strings in the feature extra; fromString relies on
     * valueOf, so an unknown name throws IllegalArgumentException and a null name throws
     * NullPointerException.
     */
    public enum Feature {
        VENUES, ORDER_HISTORY;

        public static Feature fromString(String text) {
            return Feature.valueOf(text);
        }
    }

    public static final String EXTRA_API_KEY = "Appetize api key extra";
    public static final String EXTRA_APPETIZE_FEATURE = "Appetize feature extra";

    private int loadaingResourceId;
    private String apiKey;
    private Feature feature;
    private boolean closeOnPause = false;
    /**
     * Shared by every instance and written by the resolvers' constructors; when true, launching
     * waits until the user is found inside the venue.
     */
    public static boolean inVenueOnly = false;
    /**
     * View id of an ImageView inside the overlay that receives the unavailable background image; 0
     * means no background is set.
     */
    public static int OVERLAY_BG_ID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing API key shows a popup whose OK button finishes the activity.
        if (getIntent().hasExtra(EXTRA_API_KEY)) {
            apiKey = getIntent().getStringExtra(EXTRA_API_KEY);
        } else {
            Popup.actionPopup(this, "Resource Error", "Couldn't find appetize_settings xml resource", new Runnable() {
                public void run() {
                    finish();
                }
            }, "OK");
        }
        // Without a feature extra, as when started from AppetizeUrlResolver, the venues module is
        // used.
        if (getIntent().hasExtra(EXTRA_APPETIZE_FEATURE)) {
            feature = Feature.fromString(getIntent().getStringExtra(EXTRA_APPETIZE_FEATURE));
        } else {
            feature = Feature.VENUES;
        }

        // With gating off, the overlay is hidden and Appetize opens immediately; otherwise a
        // non-forced venue check decides what to show.
        if (!inVenueOnly) {
            overlayView.setVisibility(View.GONE);
            launchAppetize();
        } else {
            initiateVenueCheck(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // closeOnPause is set only in launchAppetize, so pauses before launch keep this activity,
        // while the pause caused by the Appetize module opening finishes it and drops it from the
        // back stack.
        if (closeOnPause) {
            this.finish();
        }
    }

    @Override
    protected void populateTitlebar() {
        super.populateTitlebar();
        setTitle("EAT / SHOP");
    }

    /**
     * This and the following loading hooks turn off the base activity's content loading and
     * refresh on resume; loadWithNode is empty because nothing is loaded here.
     */
    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    protected boolean loadRequired() {
        return false;
    }

    @Override
    protected String getLoadingId() {
        return "";
    }

    @Override
    protected void loadWithNode(Node node) {

    }

    @Override
    protected String getLoadingUrl() {
        return "http://loading.example";
    }

    @Override
    protected boolean useHttpCachePolicy() {
        return false;
    }

    private void initiateVenueCheck(boolean forceCheck) {
        // A user who is not currently in the venue always forces a fresh check, and that check
        // alerts only if the user has not cancelled the location dialog.
        boolean forceVenueCheck = !userIsInVenue();
        // When none of these hold, no check runs and the overlay is handled from the current venue status.
        if (!BaseConfig.VENUE_HAS_4G || LocationCache.isExpired(this, CACHE_EXPIRATION_MILLIS) || forceVenueCheck) {
            performVenueCheck(!userCanceledLbsDialog(), true, forceVenueCheck, forceCheck);
        } else {
            handleOverlay();
        }
    }

    private void performVenueCheck(boolean alert, boolean forceUpdate, boolean forceVenueCheck, boolean userRefresh) {
        // The listener's result is posted to the UI thread because handleOverlay changes views and
        // may launch the module.
        super.venueCheck(alert, forceUpdate, new GeoFencedVenueActivity.LocationUpdateListener() {
            public void onLocationUpdated(boolean wasDifferentLocation, boolean alertsCancelled) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        handleOverlay();
                        refresh(false, false);

                    }
                });
            }
        }, forceVenueCheck);
    }

    private void handleOverlay() {
        // In the venue, the overlay is hidden and Appetize launched; outside it, the overlay is
        // shown and its clicks are routed to onClick.
        DLog.v("***HANDLING overlay for venue status: " + this.venueStatus());
        if (userIsInVenue()) {
            overlayView.setVisibility(View.GONE);
            launchAppetize();
        } else {
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setOnClickListener(this);
            // A resource id of 0 means the named string is absent: the text then falls back to the
            // built-in message, while a missing header string hides the header instead.
            int libId = ResourceCache.retrieveStringResourceId(this, "appetize_unavailable_text");
            if (libId == 0) {
                overlayLabel.setText("Eat/Shop is currently unavailable.");
            } else {
                overlayLabel.setText(getText(libId));
            }

            if (overlayHeader != null) {
                libId = ResourceCache.retrieveStringResourceId(this, "appetize_unavailable_header");
                if (libId == 0) {
                    overlayHeader.setVisibility(View.GONE);
                } else {
                    overlayHeader.setText(getText(libId));
                }

            }

            int res_id = ResourceCache.retrieveDrawableResourceId(this, "unavailable_overlay_background");
            // The background is set only when the drawable resource exists and a target view id
            // was configured; a view id that isn't found in the overlay is ignored.
            if(res_id > 0 && OVERLAY_BG_ID != 0) {
                ImageView bgView = (ImageView) overlayView.findViewById(OVERLAY_BG_ID);
                if (bgView != null) {
                    bgView.setImageResource(res_id);
                }
            }
        }
    }

    @Override
    protected void populateViews() {
        overlayView.setOnClickListener(this);
    }

    /**
     * Launch the Appetize.io Activity
     */
    private void launchAppetize() {
        AppetizeSession.initAppetize(this, apiKey, false);
        final AppetizeSession as = AppetizeSession.getInstance(this);

        // Clears the session's menu proxy and installs a navigation proxy whose navigation press
        // finishes the Appetize activity, leaving the action bar settings untouched.
        as.setMenuProxy(null);

        as.setCustomNavigationProxy(new CustomNavigationProxy() {
            @Override
            public void setupActionBar(ActionBarSettings settings) {
            }

            @Override
            public void onNavigationPress(AppCompatActivity activity) {
                activity.finish();
            }
        });


        // Open the module for the requested feature
        if (feature != null) {
            switch (feature) {
                case VENUES:
                    as.openAppetizeVenuesModule(this);
                    break;
                case ORDER_HISTORY:
                    as.openAppetizeRecentOrdersModule(this);
                    break;
                default:
                    as.openAppetizeVenuesModule(this);
                    break;
            }
        } else {
            as.openAppetizeVenuesModule(this);
        }
        closeOnPause = true;
    }

    @Override
    public void onClick(View v) {
        // The refresh button forces a new venue check and then refreshes; all other clicks,
        // including those on the overlay, go to the base activity.
        if (v.equals(refreshButton)) {
            initiateVenueCheck(true);
            refresh(false, false);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean reportLocationParameters() {
        return true;
    }

    /**
     * Turns on the refresh button that onClick answers with a forced venue check.
     */
    @Override
    protected boolean usesRefreshButton() {
        return true;
    }


}
