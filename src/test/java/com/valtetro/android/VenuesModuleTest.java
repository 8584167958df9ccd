/*
 * Checks what EAT / SHOP opens depending on where the device is and whether the configuration
 * loads. At the arena coordinates, the module downloads its settings and shows the venues screen,
 * whose two tabs list different venues. When a link carries a token the server refuses, the
 * configuration screen shows an error dialog. When the device is not placed at the arena, the home
 * launcher shows its geo-fence overlay and no settings are loaded.
 */
package com.valtetro.android;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.common.android.util.YCUrl;
import com.belravel.integrations.appetize2_5.AppetizeV2LauncherActivity;
import com.belravel.nba.mobile.Host;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.valtetro.android.data.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VenuesModuleTest extends OrderingTestBase {

    /**
     * The position the app must treat as inside the arena; the test that does not set it gets the
     * overlay instead.
     */
    private static final double ARENA_LATITUDE = 35.4634;
    private static final double ARENA_LONGITUDE = -97.5151;

    @Test
    public void eatShopInTheArenaLoadsTheConfigurationAndListsTheVenuesByTab() throws Exception {
        Host.putDeviceAt(ARENA_LATITUDE, ARENA_LONGITUDE);

        Activity venues = openFromHome("EAT / SHOP");

        assertTrue(venues instanceof VenuesActivity);
        // Settings that are not null show the configuration was downloaded before the venues
        // screen appeared.
        assertNotNull(AppetizeSession.getInstance(venues).getAppetizeSettings());
        // The list opens on its other tab; clicking btn_venues_layout switches the list to the
        // venues below.
        assertEquals(List.of("Northfield University"), shownVenues(venues));
        venues.findViewById(com.valtetro.android.R.id.btn_venues_layout).performClick();
        Host.settle();
        assertEquals(List.of("Prairie Arena", "Riverfront Pavilion"), shownVenues(venues));
    }

    @Test
    public void aTokenTheServerRefusesShowsTheConfigurationError() throws Exception {
        Host.putDeviceAt(ARENA_LATITUDE, ARENA_LONGITUDE);
        // Home is launched directly instead of through openFromHome, so a link carrying a chosen
        // token can be resolved from it.
        Activity home = Host.launch(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class));

        YCUrlResolver.get().resolveUrl(new YCUrl("yc://integration/APPETIZE?token=not-ours"), home);
        Activity screen = Host.follow(home);

        assertTrue(screen instanceof ConfigurationDownloadActivity);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("There was error during retrieving configuration data. Please try again later.", message.getText().toString());
    }

    @Test
    public void outsideTheArenaTheLauncherShowsItsOverlayInstead() throws Exception {
        // Unlike the other tests, this one does not place the device at the arena coordinates
        // first.
        Activity screen = openFromHome("EAT / SHOP");

        assertTrue(screen instanceof AppetizeV2LauncherActivity);
        assertEquals(View.VISIBLE, screen.findViewById(com.belravel.nba.mobileapp.R.id.geo_fenced_overlay).getVisibility());
        assertEquals("Eat / Shop opens when you are in the arena.",
                ((TextView) screen.findViewById(com.belravel.nba.mobileapp.R.id.geo_fenced_overlay_label)).getText().toString());
        // The settings stay null: the launcher stops at the overlay before any configuration is
        // downloaded.
        assertEquals(null, AppetizeSession.getInstance(screen).getAppetizeSettings());
    }

    private static List<String> shownVenues(Activity venues) {
        ListView list = venues.findViewById(com.valtetro.android.R.id.venue_list);
        List<String> names = new ArrayList<>();
        // Reads the adapter's items instead of its views, so the venues are listed whether or not
        // their rows are laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Venue) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
