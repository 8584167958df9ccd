/*
 * Loads the SDK configuration JSON, caches it in shared preferences next to an MD5 hash of the API
 * token, parses it into AppetizeSettings and ColorConfigurator, stores them in AppetizeSession and
 * announces the outcome by local broadcast. initConfigurator must run first: it records the token
 * and staging flag, sets up RestClient, then either clears the session when the cache belongs to
 * no token or another one, or parses the cached JSON in the background, and starts a download in
 * every branch. A successful download rewrites the cache and parses only when the session has no
 * settings yet. mIsConfigurationBeingDownloaded keeps downloads from overlapping.
 */
package com.valtetro.android.configuration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.rest.ResponseCallback;
import com.valtetro.android.rest.RestClient;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ConfigurationManager {

    /**
     * Sent with a boolean "success" extra when a parse finishes, or with false when a download
     * fails while the session has no settings.
     */
    public static final String ACTION_FINISH_DOWNLOAD = "configuration_manager_finish_download";

    public static final String SDK_CONFIGURATION_JSON_KEY = "sdk_configuration_json";
    /**
     * Stores the MD5 of the token used for the cached JSON, letting initConfigurator tell whether
     * that cache belongs to the current token.
     */
    private static final String SDK_CONFIGURATION_API_TOKEN_KEY = "sdk_configuration_api_token";

    public static final String TEMPLATE_ID = "1";

    private static ConfigurationManager mManager;

    private String mApiToken;
    /**
     * The download flag is set before the request is enqueued and cleared in both the success and
     * failure callbacks.
     */
    private boolean mUsingStageServer, mIsConfigurationBeingDownloaded = false;
    private final Context mContext;

    private ConfigurationManager(final Context context) {
        mContext = context;
    }

    /**
     * This lazy singleton has no synchronization. The application context of the first call is
     * kept, and later calls ignore their argument.
     */
    public static ConfigurationManager getInstance(final Context context) {
        if (mManager == null) {
            mManager = new ConfigurationManager(context.getApplicationContext());
        }
        return mManager;
    }

    public boolean isConfigurationBeingDownloaded() {
        return mIsConfigurationBeingDownloaded;
    }

    /**
     * Parses in an AsyncTask and reports from onPostExecute on the main thread; onSuccess needs
     * both sections, otherwise onFailure runs, and a null handler discards the result.
     */
    public void parseExistingConfiguration(final String json, final ConfigurationHandler handler) {

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            AppetizeSettings appetizeSettings;
            ColorConfigurator colorConfigurator;

            @Override
            protected Void doInBackground(final Void... v) {
                // Both parses read the same string independently, and each yields null if the JSON
                // can't be read or its section doesn't bind.
                appetizeSettings = parseAppettizeSettings(json);
                colorConfigurator = parseColorConfigurator(json);

                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                if (handler != null) {
                    if (appetizeSettings != null && colorConfigurator!= null) {
                        handler.onSuccess(appetizeSettings, colorConfigurator);
                    } else {
                        handler.onFailure();
                    }
                }
            }
        };

        task.execute();
    }

    /**
     * Builds a fresh ObjectMapper on each call that ignores unknown properties and uses
     * MyBooleanDeserializer for Boolean values; returns null when the JSON can't be read, lacks a
     * "settings" key, or that subtree fails to bind.
     */
    private AppetizeSettings parseAppettizeSettings(final String json) {
        AppetizeSettings appetizeSettings;
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        final SimpleModule mySimpleModule = new SimpleModule();
        mySimpleModule.addDeserializer(Boolean.class, new MyBooleanDeserializer());
        mapper.registerModule(mySimpleModule);
        JsonNode settingsTree;
        try {
            settingsTree = mapper.readTree(json).get("settings");
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            settingsTree = null;
        }

        if (settingsTree != null) {
            try {
                // The subtree is turned back into text and read a second time to bind it to the
                // class.
                appetizeSettings = mapper.readValue(settingsTree.toString(), AppetizeSettings.class);
            } catch (IOException e) {
                appetizeSettings = null;
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }

            // Overrides whatever the JSON held for the token and staging flag with the values set
            // by initConfigurator.
            if (appetizeSettings != null) {
                appetizeSettings.setApiKey(mApiToken);
                appetizeSettings.setUsingStageServer(mUsingStageServer);
            }

        } else {
            appetizeSettings = null;
        }

        return appetizeSettings;
    }

    /**
     * Same steps as the settings parse, but for the "styles" key and ColorConfigurator, and
     * without the token overrides.
     */
    private ColorConfigurator parseColorConfigurator(final String json) {
        ColorConfigurator colorConfigurator;
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        final SimpleModule mySimpleModule = new SimpleModule();
        mySimpleModule.addDeserializer(Boolean.class, new MyBooleanDeserializer());
        mapper.registerModule(mySimpleModule);
        JsonNode stylesTree;
        try {
            stylesTree = mapper.readTree(json).get("styles");
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            stylesTree = null;
        }

        if (stylesTree != null) {
            try {
                colorConfigurator = mapper.readValue(stylesTree.toString(), ColorConfigurator.class);
            } catch (IOException e) {
                colorConfigurator = null;
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        } else {
            colorConfigurator = null;
        }

        return colorConfigurator;
    }

    private void sendConfigurationFinishedBroadcast(final boolean success) {
        final Intent intent = new Intent(ConfigurationManager.ACTION_FINISH_DOWNLOAD);
        intent.putExtra("success", success);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void downloadConfiguration() {
        // While a download is in flight a second call starts no new request and returns at once.
        if (!mIsConfigurationBeingDownloaded) {
            mIsConfigurationBeingDownloaded = true;
            RestClient.getConfigApi(mContext, mApiToken, mUsingStageServer).getConfiguration(TEMPLATE_ID, mApiToken).enqueue(new ResponseCallback() {

                @Override
                public void success(final Response<ResponseBody> response) {
                    final String JSONString = AppUtil.getJsonStringFromResponse(response);

                    // The cache is rewritten on each successful response before any parsing, so a
                    // later initConfigurator can reuse it.
                    SharedPreferencesUtil.putSharedPreferencesString(mContext, SDK_CONFIGURATION_JSON_KEY, JSONString);

                    final String md5ApiKey = AppUtil.md5(mApiToken);
                    // A blank hash stores null, which initConfigurator treats as no cache, so the
                    // session is cleared on the next start.
                    if (TextUtils.isEmpty(md5ApiKey)) {
                        SharedPreferencesUtil.putSharedPreferencesString(mContext, SDK_CONFIGURATION_API_TOKEN_KEY, null);
                    } else {
                        SharedPreferencesUtil.putSharedPreferencesString(mContext, SDK_CONFIGURATION_API_TOKEN_KEY, md5ApiKey);
                    }

                    // Cleared before the parse, so a new download may begin while this parse is
                    // still running.
                    mIsConfigurationBeingDownloaded = false;

                    //only parse if there is no existing configuration
                    if (AppetizeSession.getInstance(mContext).getAppetizeSettings() == null) {
                        // A session that already holds settings keeps them; the JSON just stored
                        // is parsed only on a later initConfigurator run with the same token.
                        parseExistingConfiguration(JSONString, new ConfigurationHandler() {
                            @Override
                            public void onSuccess(final AppetizeSettings settings, final ColorConfigurator colors) {
                                final AppetizeSession session = AppetizeSession.getInstance(mContext);
                                session.setAppetizeSettings(settings);
                                session.setColorConfigurator(colors);
                                sendConfigurationFinishedBroadcast(true);
                            }

                            @Override
                            public void onFailure() {
                                sendConfigurationFinishedBroadcast(false);
                            }
                        });
                    }
                }

                @Override
                public void failure(final String errorMessage, final boolean noNetwork) {
                    // No failure broadcast when settings already exist, for example from the
                    // cached JSON, so listeners keep using those.
                    if (AppetizeSession.getInstance(mContext).getAppetizeSettings() == null) {
                        sendConfigurationFinishedBroadcast(false);
                    }

                    mIsConfigurationBeingDownloaded = false;
                }
            });
        }
    }

    /**
     * Must run before downloadConfiguration, since it supplies the token and staging flag that the
     * request and the parse use.
     */
    public static void initConfigurator(final Context context, final String apiToken, final boolean usingStageServer) {
        getInstance(context).initConfigurator(apiToken, usingStageServer);
    }

    private void initConfigurator(final String apiToken, final boolean usingStageServer) {
        mApiToken = apiToken;
        mUsingStageServer = usingStageServer;
        RestClient.setupRestClient(mContext, mApiToken, mUsingStageServer);

        final String md5ApiKeyUsedFromLastSession = SharedPreferencesUtil.getSharedPreferencesString(mContext, SDK_CONFIGURATION_API_TOKEN_KEY, null);
        final String md5ApiKey = AppUtil.md5(mApiToken);
        // No stored hash, a blank current hash or a different token wipes the session settings and
        // colours; for example a first launch has no stored hash, so only the download can fill
        // the session.
        if (md5ApiKeyUsedFromLastSession == null || TextUtils.isEmpty(md5ApiKey) || !md5ApiKeyUsedFromLastSession.equals(md5ApiKey)) {
            AppetizeSession.getInstance(mContext).setAppetizeSettings(null);
            AppetizeSession.getInstance(mContext).setColorConfigurator(null);
        } else {
            final String jsonConfiguration = SharedPreferencesUtil.getSharedPreferencesString(mContext, SDK_CONFIGURATION_JSON_KEY, null);
            // An empty cached string is skipped, and a parse failure here is silent, leaving the
            // download to decide what is broadcast.
            if (jsonConfiguration != null && jsonConfiguration.length() > 0) {
                parseExistingConfiguration(jsonConfiguration, new ConfigurationHandler() {

                    @Override
                    public void onSuccess(final AppetizeSettings settings, final ColorConfigurator colors) {
                        AppetizeSession.getInstance(mContext).setAppetizeSettings(settings);
                        AppetizeSession.getInstance(mContext).setColorConfigurator(colors);
                        sendConfigurationFinishedBroadcast(true);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        }

        // Runs in every branch, so the cached JSON is refreshed even when cached settings were
        // reused.
        downloadConfiguration();
    }

    public String getAPIToken() {
        return mApiToken;
    }

    /**
     * Receives the result of parseExistingConfiguration on the main thread, with exactly one of
     * its methods called per parse.
     */
    public interface ConfigurationHandler {
        void onSuccess(AppetizeSettings settings, ColorConfigurator colors);

        void onFailure();
    }
}
