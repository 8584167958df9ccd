/*
 * Checks the web tab of the game stats screen and how its WebViewClient routes links. tel and
 * mailto links go to dial and send intents, and yc links go through the app's resolver. A .pdf
 * link, a target=_blank link and an ftp link are each opened outside with ACTION_VIEW. An ordinary
 * page on the stats server loads in place. A JS_ALERT action shows an alert and, once it is
 * confirmed, loads its callback into the page.
 */
package com.belravel.nba.mobile.gamestats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebGameTabsFragmentTest extends GameStatsTestBase {

    @Test
    public void recapTabLoadsTheGamesRecapPage() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        tap(activity, R.id.game_stats_tab_web);

        WebView web = activity.findViewById(R.id.web_activity_web);
        assertTrue(web.isShown());
        // The recap address is the stats server's url, then games/, then the id of the menu game,
        // then /recap.
        assertEquals(statsServer.url() + "games/0022300101/recap", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksAreHandedOnByKind() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        WebView web = activity.findViewById(R.id.web_activity_web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+14055550100"));
        // assertStarted consumes the recorded intent, so each check sees only what the link just
        // handled started.
        assertStarted(activity, Intent.ACTION_DIAL, "tel:+14055550100");
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:tickets@thunder.example"));
        assertStarted(activity, Intent.ACTION_SENDTO, "mailto:tickets@thunder.example");

        assertTrue(client.shouldOverrideUrlLoading(web, "yc://feature/BOX_SCORE?game_id=0022300102"));
        Intent boxScore = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameStatsTabActivity.class.getName(), boxScore.getComponent().getClassName());
        // The target game id travels in the resolver's EXTRA_GAME_ID extra.
        assertEquals("0022300102", boxScore.getStringExtra(YCUrlResolver.EXTRA_GAME_ID));

        String pdf = statsServer.url() + "games/0022300101/boxscore.pdf";
        assertTrue(client.shouldOverrideUrlLoading(web, pdf));
        // Although this url is on the stats server, its .pdf ending sends it to a viewer instead
        // of the WebView.
        assertStarted(activity, Intent.ACTION_VIEW, pdf);

        String blank = statsServer.url() + "games/0022300101/highlights?target=_blank";
        assertTrue(client.shouldOverrideUrlLoading(web, blank));
        Intent browser = assertStarted(activity, Intent.ACTION_VIEW, blank);
        // The browser intent for a target=_blank link also carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An ftp link is also handed to ACTION_VIEW rather than loaded in the view.
        assertTrue(client.shouldOverrideUrlLoading(web, "ftp://127.0.0.1/recap.txt"));
        assertStarted(activity, Intent.ACTION_VIEW, "ftp://127.0.0.1/recap.txt");

        // Returning false lets the WebView load the page itself, so no activity may be started.
        assertFalse(client.shouldOverrideUrlLoading(web, statsServer.url() + "games/0022300102/recap"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pdfLinkWithItsOwnQueryReachesTheViewerWhole() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        WebView web = activity.findViewById(R.id.web_activity_web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A query follows the .pdf path. The viewer must receive the whole url, query included, so
        // the pdf check must neither miss the ending nor cut off the query.
        String pdf = statsServer.url() + "games/0022300101/boxscore.pdf?game=0022300101&period=4";
        assertTrue(client.shouldOverrideUrlLoading(web, pdf));
        assertStarted(activity, Intent.ACTION_VIEW, pdf);
    }

    @Test
    public void javaScriptAlertLinkShowsItsPopupThenCallsBack() throws Exception {
        GameStatsTabActivity activity = openMenuGame();
        WebView web = activity.findViewById(R.id.web_activity_web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Marks the recap page as finished before the alert link is followed.
        client.onPageFinished(web, statsServer.url() + "games/0022300101/recap");

        assertTrue(client.shouldOverrideUrlLoading(web,
                "yc://action/JS_ALERT?title=Score&message=LAL%20108%20-%20OKC%20112&js_callback=showScore()"));
        // The dialog is not there the moment the link returns, so the test idles the looper until
        // it appears.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Score", shadowOf(alert).getTitle().toString());
        assertEquals("LAL 108 - OKC 112", shadowOf(alert).getMessage().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming loads the callback as a javascript: url, in this case javascript:showScore().
        assertEquals("javascript:showScore()", shadowOf(web).getLastLoadedUrl());
    }

    private static Intent assertStarted(GameStatsTabActivity activity, String action, String data) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        // Comparing parsed Uris means the intent must carry exactly the link's address.
        assertEquals(Uri.parse(data), intent.getData());
        return intent;
    }
}
