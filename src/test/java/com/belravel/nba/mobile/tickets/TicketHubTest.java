/*
 * Drives the ticket hub screens the way a user reaches them: a home menu entry is tapped, the
 * started intent is built into its activity, and the test works that screen against a local
 * account server started before and stopped after each test. Login tests fill the account ID and
 * PIN form and wait for it to finish or for a dialog; the photo tests save to mounted external
 * storage; the member card tests load a barcode and its texts. Helpers find dialog text by walking
 * the latest dialog's view tree.
 */
package com.belravel.nba.mobile.tickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.mobile.home.HomeActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;
import com.belravel.nba.mobile.tickets.hub.ExclusiveImageActivity;
import com.belravel.nba.mobile.tickets.hub.STHBarcodeActivity;
import com.belravel.nba.mobile.web.WebActivity;
import com.belravel.nba.mobileapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import stubs.accounts.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belravel.nba.mobile.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The ticket hub's screens, opened from the home menu, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketHubTest extends AppTestBase {

    /**
     * Started before each test and stopped after it.
     */
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start().useForApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the home menu entry and starts the screen it opens. */
    private Activity openFromHome(String title) {
        // Clicks every menu entry whose adapter item equals the title, passing the position as
        // both position and id; the next started intent is then built into its activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.home_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        return start(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Builds the activity named by the intent's component with that intent, running it through
     * setup; an unknown class name becomes an AssertionError so callers need no checked exception.
     */
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a dialog shows with a text that reads so. */
    private static boolean dialogSays(String text) {
        // Only the most recent dialog is looked at, and only while it is showing; its decor view
        // tree is searched for a text view with exactly this text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search: a text view matching exactly ends the search; for a view group each
     * child is searched in turn, and a leaf view skips the loop and returns false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty argument leaves its field as the form set it up; the click is made at once and the
     * login activity returned without waiting, so callers wait for whatever result they expect.
     */
    private Activity logIn(String accountId, String pin) {
        Activity login = openFromHome("TICKETS: LOG IN");
        if (!accountId.isEmpty()) {
            ((EditText) login.findViewById(R.id.ticketmaster_login_input_username)).setText(accountId);
        }
        if (!pin.isEmpty()) {
            ((EditText) login.findViewById(R.id.ticketmaster_login_input_password)).setText(pin);
        }
        login.findViewById(R.id.ticketmaster_login_button).performClick();
        return login;
    }

    @Test
    public void goodCredentialsStoreTheTicketAndCloseTheLogin() {
        // The server accepts account 1001 with PIN 4242; waiting for finishing covers the
        // asynchronous request.
        Activity login = logIn("1001", "4242");
        waitFor(login::isFinishing);
        assertTrue(TicketmasterManager.isAuthorized());
        assertEquals("1001", TicketmasterManager.getAccountId());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void aWrongPinUnlocksTheFormClearsThePinAndShowsTheServersError() {
        Activity login = logIn("1001", "1111");
        // Right after the click the button is already off while the request is out.
        assertFalse(login.findViewById(R.id.ticketmaster_login_button).isEnabled());
        waitFor(() -> dialogSays("The account ID or PIN you entered is incorrect."));
        // Both the body and the title are found in the same latest dialog.
        assertTrue(dialogSays("Login Failed"));
        assertTrue(login.findViewById(R.id.ticketmaster_login_button).isEnabled());
        assertTrue(login.findViewById(R.id.ticketmaster_login_input_password).isEnabled());
        // Only the PIN is emptied; the account ID stays for the next try.
        assertEquals("", ((EditText) login.findViewById(R.id.ticketmaster_login_input_password)).getText().toString());
        assertEquals("1001", ((EditText) login.findViewById(R.id.ticketmaster_login_input_username)).getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(TicketmasterManager.isAuthorized());
    }

    @Test
    public void anEmptyAccountIdOrPinIsAskedForWithoutAsking() {
        // A blank account ID is reported by a dialog; after dismissing it the test fills the ID,
        // re-enables and empties the PIN, and clicks again to get the PIN prompt.
        Activity login = logIn("", "4242");
        waitFor(() -> dialogSays("Please enter your account ID"));
        ShadowDialog.getLatestDialog().dismiss();
        login.findViewById(R.id.ticketmaster_login_input_password).setEnabled(true);
        ((EditText) login.findViewById(R.id.ticketmaster_login_input_password)).setText("");
        ((EditText) login.findViewById(R.id.ticketmaster_login_input_username)).setText("1001");
        login.findViewById(R.id.ticketmaster_login_button).performClick();
        waitFor(() -> dialogSays("Please enter your account PIN"));
        assertTrue(login.findViewById(R.id.ticketmaster_login_button).isEnabled());
        // Neither attempt left an access ticket in the account manager's cache.
        assertNull(BelravelAccountManager.getCachedAccessTicket());
    }

    @Test
    public void forgotPasswordShowsTheResetPage() {
        Activity login = openFromHome("TICKETS: LOG IN");
        // The reset page opens in the in-app web screen at the server's reset path, titled as
        // shown.
        login.findViewById(R.id.ticketmaster_forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        Activity web = start(intent);
        assertEquals(server.url() + "reset", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_activity_web)).getLastLoadedUrl());
        assertEquals("FORGOT PASSWORD", web.getTitle().toString());
    }

    @Test
    public void exclusiveImageSendsAUserWithAnExpiredTicketToTheLogin() {
        // Stores a ticket whose expiry lies in the past, so the photo screen finishes and sends
        // the user to the login screen instead.
        TicketmasterManager.setAuthInfo(RuntimeEnvironment.getApplication(), "old-ticket", "2020-01-01T00:00:00Z");
        Activity image = openFromHome("TICKETS: COURTSIDE PHOTO");
        assertTrue(image.isFinishing());
        assertEquals(TicketmasterLoginActivity.class.getName(), shadowOf(image).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exclusiveImageShowsAndDownloadsToTheMediaDirectory() {
        waitFor(logIn("1002", "1357")::isFinishing);
        // Marks external storage as mounted so the save has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExclusiveImageActivity image = (ExclusiveImageActivity) openFromHome("TICKETS: COURTSIDE PHOTO");
        ImageView photo = image.findViewById(R.id.exclusive_image_photo);
        // The photo loads asynchronously; a bitmap drawable shows it has arrived.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals("COURTSIDE", image.getTitle().toString());

        // The action bar's custom view acts as the save button; the confirm dialog's positive
        // button starts the save.
        image.onClick(image.getSupportActionBar().getCustomView());
        waitFor(() -> dialogSays("Would you like to save this image to your device?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogSays("Image Saved"));

        // The image lands in a Thunder folder under external storage as one non-empty file named
        // image plus digits with a .jpg ending, and its path is handed to the media scanner.
        File dir = new File(Environment.getExternalStorageDirectory(), "Thunder");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("image\\d+\\.jpg"));
        assertTrue(saved[0].length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void anImageThatCannotBeSavedSaysSo() throws Exception {
        waitFor(logIn("1002", "1357")::isFinishing);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Thunder");
        // A plain file is created where the Thunder folder would go, after making its parent, so
        // the folder cannot be made and the save fails.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        ExclusiveImageActivity image = (ExclusiveImageActivity) openFromHome("TICKETS: COURTSIDE PHOTO");
        ImageView photo = image.findViewById(R.id.exclusive_image_photo);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        image.onClick(image.getSupportActionBar().getCustomView());
        waitFor(() -> dialogSays("Would you like to save this image to your device?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogSays("There was a problem saving the image.  Please try again."));
        assertTrue(dialogSays("Unable to Save Image"));
        // The blocking file is still a file afterwards.
        assertTrue(dir.isFile());
    }

    @Test
    public void aFailedDownloadSaysSo() {
        waitFor(logIn("1002", "1357")::isFinishing);
        // Points the photo screen straight at an image the server lacks, so the save's download
        // fails after the same confirm dialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExclusiveImageActivity.class)
                .putExtra(ExclusiveImageActivity.EXTRA_IMAGE_URL, server.url() + "missing.png");
        ExclusiveImageActivity image = (ExclusiveImageActivity) start(intent);
        image.onClick(image.getSupportActionBar().getCustomView());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogSays("Problem Downloading Image"));
    }

    @Test
    public void barcodeCardShowsTheAccountsBarcodeAndTheItemsTheLinkAsksFor() {
        waitFor(logIn("1001", "4242")::isFinishing);
        Activity card = openFromHome("TICKETS: MEMBER CARD");
        ImageView barcode = card.findViewById(R.id.barcode);
        // The barcode and header image become visible only after loading; the footer image loads
        // separately and is waited for last.
        waitFor(() -> barcode.getVisibility() == View.VISIBLE
                && card.findViewById(R.id.barcode_header_image).getVisibility() == View.VISIBLE);
        assertNotNull(barcode.getDrawable());
        assertEquals("MEMBER CARD", card.getTitle().toString());
        // Headline, page text and account name come from the server's answer for account 1001.
        assertEquals("Season Ticket Member", ((TextView) card.findViewById(R.id.barcode_headline)).getText().toString());
        assertEquals("Show this card at the gate.", ((TextView) card.findViewById(R.id.barcode_page_text)).getText().toString());
        assertEquals("Sam Presti", ((TextView) card.findViewById(R.id.barcode_account_name)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.barcode_account_name).getVisibility());
        waitFor(() -> ((ImageView) card.findViewById(R.id.barcode_footer_image)).getDrawable() != null);
    }

    @Test
    public void aBarcodeTheTicketDoesNotCoverShowsTheErrorAndCloses() {
        waitFor(logIn("1002", "1357")::isFinishing);
        // Logged in as 1002 but asking for account 1001's barcode, which the server refuses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), STHBarcodeActivity.class)
                .putExtra(STHBarcodeActivity.BARCODE_URL, server.url() + "barcode?tmacctid=1001");
        Activity card = start(intent);
        waitFor(() -> dialogSays("There was an issue retrieving your card. Please try again later."));
        // The account name stays hidden when the card fails.
        assertEquals(View.GONE, card.findViewById(R.id.barcode_account_name).getVisibility());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This error dialog is the androidx AlertDialog, unlike the framework dialogs in the photo
        // tests; draining the main looper after its OK lets the screen's closing run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card.isFinishing());
    }
}
