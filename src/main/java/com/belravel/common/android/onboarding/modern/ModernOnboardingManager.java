/*
 * A process-wide instance, made by init, fetches a JSON list of title-and-text pages once, on a
 * background thread, the first time whenLoaded is called. Every action passed to whenLoaded before
 * the answer arrives is queued. The answer, or an empty list on any failure, is delivered on the
 * main thread, where the pages are stored and the queued actions run. hasOnBoardingPagesToShow
 * then reports pages until setShown records in shared preferences that they were seen.
 */
package com.belravel.common.android.onboarding.modern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belravel.common.android.onboarding.interfaces.OnboardingConfig;
import com.belravel.common.android.util.DLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding pages served from the config server ({@code config_base_url}; the setting
 * {@link #CONFIG_BASE_URL_SETTING} replaces it, empty: no server), loaded when first asked for;
 * they are shown once.
 */
public class ModernOnboardingManager implements OnboardingConfig {

    public static final String CONFIG_BASE_URL_SETTING = "res.string.config_base_url";

    private static final String PREFS = "modern onboarding";
    /**
     * Stored once setShown is called; it survives restarts, so onboarding is not offered again.
     */
    private static final String KEY_SHOWN = "onboarding shown";

    private static ModernOnboardingManager instance;

    private final SharedPreferences prefs;
    private final String baseUrl;
    private final List<Page> pages = new ArrayList<>();
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean loading;
    /**
     * Set true even after a failed load, so there is no second attempt in the process and the page
     * list stays empty.
     */
    private boolean loaded;

    /** One page: a title and its text. */
    public static class Page {
        public final String title;
        public final String text;

        Page(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    private ModernOnboardingManager(Context context, String baseUrl) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.baseUrl = baseUrl;
    }

    public static void init(Context context, String baseUrl) {
        // Keeps only the application context, so the instance doesn't hold on to a screen.
        instance = new ModernOnboardingManager(context.getApplicationContext(), baseUrl);
    }

    public static ModernOnboardingManager getInstance() {
        return instance;
    }

    public List<Page> getPages() {
        return pages;
    }

    @Override
    public boolean hasOnBoardingPagesToShow() {
        // False until the load has finished, since the list starts empty.
        return !pages.isEmpty() && !prefs.getBoolean(KEY_SHOWN, false);
    }

    public void setShown() {
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
    }

    /** Runs the action on the main thread once the config server has answered (or failed). */
    public void whenLoaded(Runnable action) {
        // Once loaded, the action runs at once on the caller's thread instead of being posted.
        if (loaded) {
            action.run();
            return;
        }
        waiting.add(action);
        if (!loading) {
            loading = true;
            // A system property under this key takes the place of the base URL given to init.
            load(System.getProperty(CONFIG_BASE_URL_SETTING, baseUrl));
        }
    }

    private void load(final String serverUrl) {
        final Handler main = new Handler(Looper.getMainLooper());
        // A null or empty server URL skips the network but still completes through the main-thread
        // queue.
        if (TextUtils.isEmpty(serverUrl)) {
            main.post(() -> loaded(new ArrayList<>()));
            return;
        }
        new Thread(() -> {
            List<Page> fetched = new ArrayList<>();
            try {
                // The base URL must end with a separator, as "onboarding" is appended directly.
                // The reply must be an object whose "pages" array holds objects with string
                // "title" and "text" fields.
                JSONArray entries = new JSONObject(fetch(serverUrl + "onboarding")).getJSONArray("pages");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    fetched.add(new Page(entry.getString("title"), entry.getString("text")));
                }
            } catch (IOException | JSONException e) {
                DLog.e("Could not load the onboarding pages from " + serverUrl, e);
                // All or nothing: pages parsed before an error are dropped.
                fetched.clear();
            }
            main.post(() -> loaded(fetched));
        }, "onboarding").start();
    }

    private void loaded(List<Page> fetched) {
        pages.addAll(fetched);
        loaded = true;
        for (Runnable action : waiting) {
            action.run();
        }
        waiting.clear();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status but 200 fails, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until the end of the stream, then decodes the whole body as
                // UTF-8.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
