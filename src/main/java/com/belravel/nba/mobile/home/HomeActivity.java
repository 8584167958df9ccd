/*
 * Builds the home screen from a JSON array in a raw resource. loadMenu reads it into two parallel
 * lists of titles and links, a ListView shows the titles, and a tap resolves the link at the same
 * position through the app's URL resolver. On start, the onboarding screen opens if the
 * application says it is needed; when an onboarding manager exists, the check first waits for it
 * to load.
 */
package com.belravel.nba.mobile.home;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belravel.common.android.application.BaseApplication;
import com.belravel.common.android.onboarding.modern.ModernOnboardingManager;
import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.application.IntegrationInitializer;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's home: the menu in res/raw/home_menu.json, each entry a title and a yc:// link that a
 * tap hands to {@link YCUrlResolver}.
 */
public class HomeActivity extends YinzMenuActivity {

    /**
     * Filled together by loadMenu, so index i of each list belongs to the same entry; the click
     * handler relies on that.
     */
    private final ArrayList<String> titles = new ArrayList<>();
    private final ArrayList<String> links = new ArrayList<>();

    @Override
    protected void populateViews() {
        super.populateViews();
        new IntegrationInitializer().init(this);
        setContentView(R.layout.home_activity);
        // Runs before the adapter is made. A read or parse error is logged, and the screen still
        // opens.
        loadMenu();
        ListView menu = (ListView) findViewById(R.id.home_menu);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        menu.setOnItemClickListener((parent, view, position, id) ->
                YCUrlResolver.get().resolveUrl(new YCUrl(links.get(position)), this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The config server answers after the app has started, so the onboarding waits for it.
        ModernOnboardingManager onboarding = ModernOnboardingManager.getInstance();
        // With no onboarding manager the check runs at once.
        if (onboarding != null) {
            onboarding.whenLoaded(this::showOnboardingIfNeeded);
        } else {
            showOnboardingIfNeeded();
        }
    }

    private void showOnboardingIfNeeded() {
        BaseApplication application = (BaseApplication) getApplication();
        // The wait for the manager can end after the user has left this screen, so a finishing or
        // destroyed activity starts nothing.
        if (!isFinishing() && !isDestroyed() && application.onboardingNeedsShown()) {
            startActivity(application.getOnboardingIntent(this));
        }
    }

    @Override
    protected void populateTitlebar() {
        title = getString(R.string.app_name);
        super.populateTitlebar();
    }

    private void loadMenu() {
        try (InputStream in = getResources().openRawResource(R.raw.home_menu)) {
            // available() sizes the buffer for the whole resource. The loop keeps reading until
            // the buffer is full, since one read may return fewer bytes.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            // Each entry needs title and link strings; getJSONObject and getString throw
            // JSONException otherwise, which ends the load at that entry.
            JSONArray entries = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                titles.add(entry.getString("title"));
                links.add(entry.getString("link"));
            }
        } catch (IOException | JSONException e) {
            DLog.e("Could not read the home menu", e);
        }
    }
}
