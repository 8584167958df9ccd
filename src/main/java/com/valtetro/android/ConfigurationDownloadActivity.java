package com.valtetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.util.DialogUtil;

/**
 * Activity shown while the configuration is downloaded from the back-end server, where developers can cancel the
 * launching of the SDK module for which this was presented.
 */
public class ConfigurationDownloadActivity extends AppCompatActivity {

    /**
     * Upper limit for failed configuration API calls.
     */
    private static final int API_CALL_FAILURE_LIMIT = 2;

    /**
     * Read once in onCreate from the "module_type" extra. launchSelectedModule calls
     * equalsIgnoreCase on it directly, so the extra must be present before a launch is attempted.
     */
    private String mModuleType;

    /**
     * Total number of failed API calls.
     */
    private int mFailureApiCallCount = 0;

    /**
     * Activity listens for broadcast fired from {@link ConfigurationManager}, for the result of the download. If
     * configuration could not be downloaded, we show an error dialog which finishes this activity.
     */
    private final BroadcastReceiver mConfigDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the "success" extra counts as a failed download.
            boolean downloadSuccess = intent.getBooleanExtra("success", false);

            if (downloadSuccess) {
                launchSelectedModule();
            } else {

                // On failure the screen stays open until the dialog button is pressed, and that
                // button finishes the activity.
                DialogUtil.showErrorDialog(ConfigurationDownloadActivity.this,
                        "There was error during retrieving configuration data. Please try again later.",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_download_layout);

        // obtain module type, which we will open, after configuration files are downloaded
        mModuleType = getIntent().getStringExtra("module_type");

        // if AppetizeSettings and AppetizeColorConfigurator aren't null, that means configuration was already
        // downloaded
        // before and we can auto-launch selected module
        if (AppetizeSession.getInstance(this).getAppetizeSettings() != null
                && AppetizeSession.getInstance(this).getColorConfigurator() != null) {
            // launchSelectedModule finishes this activity, so in this branch the screen closes
            // without waiting for any broadcast.
            launchSelectedModule();
        } else {
            // do not re-call downloadConfiguration twice!
            if (!ConfigurationManager.getInstance(this).isConfigurationBeingDownloaded()) {
                // If a download is already running, no second one starts; this screen waits for
                // the same finish broadcast.
                ConfigurationManager.getInstance(this).downloadConfiguration();
            }
        }

        initViews();
    }

    private void initViews() {

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop: the receiver only hears results while the activity is started.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A result broadcast sent while the activity is stopped is not delivered to this screen.
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);

        // broadcast fired when the configuration download finishes
        IntentFilter intentFilterMerchantConfig = new IntentFilter();
        // The action must match the string the sender broadcasts, or onReceive never runs.
        intentFilterMerchantConfig.addAction("configuration_manager_finish_download");

        bManager.registerReceiver(mConfigDownloadReceiver, intentFilterMerchantConfig);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConfigDownloadReceiver);
    }

    private void launchSelectedModule() {

        // The match ignores case. An unknown value opens no module, but the activity still
        // finishes below.
        if (mModuleType.equalsIgnoreCase("venues_module")) {
            AppetizeSession.getInstance(this).openAppetizeVenuesModule(this);
        } else if (mModuleType.equalsIgnoreCase("events_module")) {
            AppetizeSession.getInstance(this).openAppetizeEventsModule(this);
        } else if (mModuleType.equalsIgnoreCase("account_info_module")) {
            AppetizeSession.getInstance(this).openAccountInfoModule(this);
        } else if (mModuleType.equalsIgnoreCase("login_module")) {
            AppetizeSession.getInstance(this).openSigninModule(this);
        } else if (mModuleType.equalsIgnoreCase("signup_module")) {
            AppetizeSession.getInstance(this).openSignupModule(this);
        } else if (mModuleType.equalsIgnoreCase("payment_profile_module")) {
            AppetizeSession.getInstance(this).openPaymentSettingsModule(this);
        } else if (mModuleType.equalsIgnoreCase("recent_orders_module")) {
            AppetizeSession.getInstance(this).openAppetizeRecentOrdersModule(this);
        }

        // Runs for every module type, so this screen is removed whether or not a module was
        // opened.
        finish();
    }

}
