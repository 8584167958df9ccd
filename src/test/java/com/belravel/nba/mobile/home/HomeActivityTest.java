/*
 * Launches whatever activity the app's manifest names as its launcher, checks that its menu's
 * first entry is the eat-and-shop item, and taps it. A test resolver registered for the APPETIZE
 * feature records the link it receives and answers with an intent for HomeActivity, which the
 * tapped screen is then expected to start.
 */
package com.belravel.nba.mobile.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.belravel.common.android.integrations.IntegrationYCUrlResolver;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.application.ThunderApplication;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestBase {

    @Test
    public void launcherShowsTheMenuAndATapResolvesItsLink() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ThunderApplication);
        // The launcher class is read from the package's launch intent rather than named, so the
        // test follows whatever the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // A one-element array lets the anonymous resolver hand back the link it saw.
        final String[] resolved = new String[1];
        YCUrlResolver.get().addIntegrationResolver(new IntegrationYCUrlResolver() {
            @Override
            public String[] getFeatures() {
                return new String[]{"APPETIZE"};
            }

            @Override
            public Intent resolve(YCUrl url, Context context) {
                resolved[0] = url.toString();
                return new Intent(context, HomeActivity.class);
            }
        });

        ListView menu = home.findViewById(com.belravel.nba.mobileapp.R.id.home_menu);
        assertEquals("EAT / SHOP", menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);

        // The tapped entry's link carries the API token as a query parameter.
        assertEquals("yc://integration/APPETIZE?token=thunder-api-token", resolved[0]);
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
