package com.belravel.nba.mobile.venuenext;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.belravel.common.android.bus.events.TicketMasterLogOutEvent;
import com.belravel.common.android.util.RxBus;
import com.belravel.common.android.util.YCUrl;
import com.belravel.integrations.ticketmaster.TicketMasterPresLauncherActivity;
import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.mobile.accounts.events.UserSSOEvent;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;
import com.ticketmaster.presencesdk.PresenceSDK;
import com.venuenext.vnwebsdk.VenueNextWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import stubs.accounts.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.belravel.nba.mobile.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The web ordering screen's flows, opened by yc:// links from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class VenueNextActivityTest extends AppTestBase {

    /**
     * Started before and stopped after each test.
     */
    private AccountServer server;
    /**
     * A fresh home screen per test, used as the context every link is resolved from.
     */
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        server = AccountServer.start().useForApp();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The web SDK's record and current user are static, so both are emptied before each test.
        VenueNextWeb.record.clear();
        VenueNextWeb.setUser(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the link from the home screen and starts the web ordering screen it names. */
    private Activity open(String link) {
        // resolveUrl must accept the link and start the ordering screen, which is then built with
        // the started intent; getNextStartedActivity consumes it, so each call sees only its own
        // start.
        assertTrue(YCUrlResolver.get().resolveUrl(new YCUrl(link), home));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VenueNextActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VenueNextActivity.class, intent).setup().get();
    }

    private static String lastShown() {
        // Each page shown appends an entry; null means nothing has been shown yet.
        return VenueNextWeb.record.isEmpty() ? null : VenueNextWeb.record.get(VenueNextWeb.record.size() - 1);
    }

    private void signIn(String accountId, String pin) {
        // Logs in through the app's own login screen directly, not from home, and waits until it
        // finishes.
        Activity login = Robolectric.buildActivity(TicketmasterLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ticketmaster_login_input_username)).setText(accountId);
        ((EditText) login.findViewById(R.id.ticketmaster_login_input_password)).setText(pin);
        login.findViewById(R.id.ticketmaster_login_button).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void productFlowsAskForTheirPage() {
        // Each case appends parameters to one base; they show productType and deliveryType read
        // without regard to case, a missing productType falling back to FNB, drinks mapping to the
        // food menu, and merch or merchandise both to merchandise, with menuID and eventID carried
        // into the page.
        String base = "yc://integration/VENUENEXT?type=product";
        String[][] cases = {
                {"&productType=food&deliveryType=pickup", "FNB PICKUP for user (none)"},
                {"&productType=FOOD&deliveryType=Delivery", "FNB DELIVERY for user (none)"},
                {"", "FNB for user (none)"},
                {"&productType=drinks&menuID=bar-4", "FNB_MENU bar-4 for user (none)"},
                {"&productType=merch", "MERCHANDISE for user (none)"},
                {"&productType=merchandise&menuID=store", "MERCHANDISE_MENU store for user (none)"},
                {"&productType=experience", "EXPERIENCES for user (none)"},
                {"&productType=experience&menuID=tours&eventID=g42", "EXPERIENCE_MENU tours event g42 for user (none)"},
        };
        for (String[] c : cases) {
            open(base + c[0]);
            // The case's parameters serve as the failure message; "(none)" shows because no user
            // is set.
            assertEquals(c[0], c[1], lastShown());
        }
        int shown = VenueNextWeb.record.size();
        // The screen still starts for an unknown delivery type, but adds no entry to the record.
        open(base + "&deliveryType=curbside");
        assertEquals("an unknown delivery type opens nothing", shown, VenueNextWeb.record.size());
    }

    @Test
    public void walletWhenNotLoggedInAsksTheTicketingLoginAndCancellingItCloses() {
        Activity screen = open("yc://integration/VENUENEXT?type=wallet&title=WALLET&hostKey=host-7");
        // With no ticketing login the screen starts the Presence launcher for a result, branded
        // with the team's primary color and titled from the title parameter.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TicketMasterPresLauncherActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(ContextCompat.getColor(screen, R.color.team_primary),
                login.intent.getIntExtra(TicketMasterPresLauncherActivity.EXTRA_BRANDING_COLOR, 0));
        assertEquals("WALLET", screen.getTitle().toString());

        Activity launcher = Robolectric.buildActivity(TicketMasterPresLauncherActivity.class, login.intent).setup().get();
        // Building the launcher configures the Presence SDK with the link's host key and fixed
        // team settings, then starts the app's login screen because nobody is logged in.
        assertEquals("host host-7, team thunder, new account manager true, exp key tm-exp-key, exp version toad",
                PresenceSDK.getPresenceSDK(screen).getConfig());
        assertEquals(TicketmasterLoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // A cancelled result closes the ordering screen without showing any page.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertTrue(VenueNextWeb.record.isEmpty());
    }

    @Test
    public void walletAfterTheTicketingLoginSetsThatMembersUser() {
        // Signing in first lets the launcher finish with OK on its own, logging the Presence SDK
        // in.
        signIn("1001", "4242");
        Activity screen = open("yc://integration/VENUENEXT?type=wallet&loginProvider=tm");
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();

        Activity launcher = Robolectric.buildActivity(TicketMasterPresLauncherActivity.class, login.intent).setup().get();
        waitFor(launcher::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertTrue(PresenceSDK.getPresenceSDK(screen).isLoggedIn());

        // The OK result shows the wallet for member 1001 with the profile's email and the tm
        // provider taken from loginProvider.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("WALLET for user 1001", lastShown());
        assertEquals("sam.presti@example.com", VenueNextWeb.getCurrentUser().getEmail());
        assertEquals("tm", VenueNextWeb.getCurrentUser().getProvider());

        // Logged in to ticketing now: the next wallet opens at once.
        open("yc://integration/VENUENEXT?type=wallet");
        // The second entry is counted, not read.
        assertEquals(2, VenueNextWeb.record.size());
    }

    @Test
    public void theTicketingLauncherAsksForTheLoginAgainOnceTheAccountIsSignedOut() {
        signIn("1001", "4242");
        // After signing out, a launcher built without a link asks for the app's login for a result
        // again.
        BelravelAccountManager.signOut();

        Activity launcher = Robolectric.buildActivity(TicketMasterPresLauncherActivity.class).setup().get();

        ShadowActivity.IntentForResult login = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(TicketmasterLoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void theTicketingLauncherTurnedWhileFetchingTheProfileStillAnswers() {
        signIn("1001", "4242");
        // The profile fetch waits until the screen has turned.
        TestScheduler io = new TestScheduler();
        // Every IO subscription now runs on the test scheduler, so nothing queued there runs until
        // triggerActions.
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            ActivityController<TicketMasterPresLauncherActivity> launcher = Robolectric.buildActivity(TicketMasterPresLauncherActivity.class).setup();
            // Recreating replaces the launcher instance while its fetch is queued; after the
            // queued work runs, the controller's new instance must still finish with OK.
            launcher.recreate();
            io.triggerActions();

            waitFor(launcher.get()::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(launcher.get()).getResultCode());
        } finally {
            // Restores the default scheduler hooks even on failure, since the hooks are global.
            RxJavaHooks.reset();
        }
    }

    @Test
    public void walletWithOnlyASegmentFetchesTheProfileAfterTheLogin() {
        // Without a login the segment-only wallet goes straight to the app's login screen for a
        // result, not to the Presence launcher.
        Activity screen = open("yc://integration/VENUENEXT?type=wallet&segment=TM");
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TicketmasterLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        signIn("1002", "1357");
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
        // The profile fetch after the OK result is asynchronous, so the test waits for the wallet
        // to appear.
        waitFor(() -> lastShown() != null);
        assertEquals("WALLET for user 1002", lastShown());
    }

    @Test
    public void signedInWalletAndLoginFetchTheProfileSegmentAndSetTheUserFirst() {
        // Signed out, a link with a featureID starts the login as a plain start carrying the
        // feature ID.
        Activity first = open("yc://integration/VENUENEXT?type=wallet&featureID=wallet&segment=TM");
        Intent landing = shadowOf(first).getNextStartedActivity();
        assertEquals(TicketmasterLoginActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("wallet", landing.getStringExtra(BelravelAccountManager.EXTRA_FEATURE_ID));

        signIn("1002", "1357");
        // Signed in, the same link fetches the profile, fills the full name and shows the wallet
        // for 1002.
        open("yc://integration/VENUENEXT?type=wallet&featureID=wallet&segment=TM");
        waitFor(() -> lastShown() != null);
        assertEquals("WALLET for user 1002", lastShown());
        assertEquals("Nick Collison", BelravelAccountManager.getUserFullName());

        // A login link with a url opens that url as a view intent once the web user is set; peek
        // lets the wait poll without consuming the intent.
        Activity login = open("yc://integration/VENUENEXT?type=login&segment=TM&url=https://vn.example/menu");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent deepLink = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("https://vn.example/menu", deepLink.getDataString());
        assertEquals("1002", VenueNextWeb.getCurrentUser().getId());
    }

    @Test
    public void aProfileThatCannotBeFetchedClosesTheScreen() {
        signIn("1002", "1357");
        // Stopping the server after the sign-in makes the profile fetch fail, which closes the
        // screen with nothing shown.
        server.stop();
        Activity screen = open("yc://integration/VENUENEXT?type=wallet&featureID=wallet&segment=TM");
        waitFor(screen::isFinishing);
        assertTrue(VenueNextWeb.record.isEmpty());
    }

    @Test
    public void orderHistoryMenuByIdAndVersion() {
        // order maps to order history, menu with an id to the food menu, menu without an id to
        // nothing, and vn_version to a toast with the SDK version.
        open("yc://integration/VENUENEXT?type=order");
        assertEquals("ORDER_HISTORY for user (none)", lastShown());
        open("yc://integration/VENUENEXT?type=menu&menuID=sec-112");
        assertEquals("FNB_MENU sec-112 for user (none)", lastShown());
        open("yc://integration/VENUENEXT?type=menu");
        assertEquals("a menu without an id shows nothing", 2, VenueNextWeb.record.size());
        open("yc://integration/VENUENEXT?type=vn_version");
        assertEquals("Venue Next Version: 2.4.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingOutElsewhereClearsTheWebUser() {
        signIn("1001", "4242");
        Activity screen = open("yc://integration/VENUENEXT?type=login&segment=TM");
        waitFor(() -> VenueNextWeb.getCurrentUser() != null);
        assertEquals("1001", VenueNextWeb.getCurrentUser().getId());

        // A UserSSOEvent carrying true leaves the web user in place; initLandingPage with true
        // signs the account out and blanks the web user's id.
        RxBus.getInstance().post(new UserSSOEvent(true));
        assertEquals("1001", VenueNextWeb.getCurrentUser().getId());
        BelravelAccountManager.initLandingPage(screen, "wallet", null, true);
        assertEquals("", VenueNextWeb.getCurrentUser().getId());
        assertFalse(BelravelAccountManager.isUserAuthenticated());

        VenueNextWeb.setUser(new com.venuenext.vnwebsdk.models.User("1001", null, null, null, null));
        // A ticketing log-out event blanks a user set again by hand.
        RxBus.getInstance().post(new TicketMasterLogOutEvent());
        assertEquals("", VenueNextWeb.getCurrentUser().getId());
    }

    @Test
    public void anUnknownExperienceTypeFailsToOpen() {
        // An unknown type is rejected with an IllegalArgumentException whose message names it in
        // upper case; fail's AssertionError is not caught here, so an open that succeeds fails the
        // test listing the pages shown.
        try {
            open("yc://integration/VENUENEXT?type=seats");
            fail("opened " + Arrays.toString(VenueNextWeb.record.toArray()));
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("SEATS"));
        }
    }
}
