/*
 * Exercises the account screens and the session's static account calls against the server,
 * starting every test from the venues screen that the home menu opens. Screens are driven by
 * typing into fields and clicking buttons, and Host.settle is called after each step that talks to
 * the server before anything is asserted. Host.follow picks up the next screen a step started. The
 * stored user read back through new User(context), shared preferences and a fresh login through
 * hostLogin show what each step left on the device and on the server.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belravel.nba.mobile.Host;
import com.kbeanie.imagechooser.api.ImageChooserActivity;
import com.valtetro.android.data.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, signing up, resetting the password, the account screen, promo codes and signing out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsModuleTest extends OrderingTestBase {

    /**
     * The venues screen opened before each test; the session is reached through it and the login,
     * sign-up and account screens are followed from it.
     */
    private Activity venues;

    /** The host opens the module in the arena: the configuration is loaded and the venues show. */
    @Before
    public void openTheModule() throws Exception {
        // The device is placed at a fixed location before the home menu opens, so the module loads
        // the venue found at that point.
        Host.putDeviceAt(35.4634, -97.5151);
        venues = openFromHome("EAT / SHOP");
        assertTrue(venues instanceof VenuesActivity);
    }

    @Test
    public void logInStoresTheUserAndTellsTheModule() throws Exception {
        Activity login = logIn("sam@example.com", "thunder123");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A User built from the activity's context returns whatever the finished login stored, so
        // this checks the stored copy rather than the response.
        User user = new User(login);
        assertEquals("1001", user.getId());
        assertEquals("Sam Rivera", user.getName());
        // The stored card is masked down to its last four digits.
        assertEquals("XXXX1111", user.getCreditCard());
        assertTrue(User.isUserLoggedIn(login));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStoresNoUser() throws Exception {
        Activity login = logIn("sam@example.com", "thunder124");

        assertFalse(login.isFinishing());
        // The message shown is the one the server sent, and the login screen stays open for
        // another try.
        assertEquals("Incorrect email or password", dialogMessage());
        assertFalse(User.isUserLoggedIn(login));
    }

    @Test
    public void aMemberWithoutACardIsStoredWithoutOneAndTheFirstActivePromoIsKept() throws Exception {
        Activity login = logIn("jamie@example.com", "courtside8");

        assertNull(new User(login).getCreditCard());
        // The stored promo code comes from the login response, and the promo test below relies on
        // this code being the member's active one.
        assertEquals("FIVEOFF", SharedPreferencesUtil.getSharedPreferencesString(login, "promo_code", null));
    }

    @Test
    public void signUpCreatesTheMemberWhoCanThenLogIn() throws Exception {
        AppetizeSession.getInstance(venues).openSignupModule(venues);
        Activity signup = Host.follow(venues);
        type(signup, R.id.edit_name, "Alex Kim");
        type(signup, R.id.edit_email, "alex@example.com");
        // Five characters is below the eight-character minimum, so the dialog holds the local
        // message and the form is refused before sign-up succeeds.
        type(signup, R.id.edit_password, "short");
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals("The password must be at least 8 characters long.", dialogMessage());

        type(signup, R.id.edit_password, "loudcrowd");
        signup.findViewById(R.id.btn_signup).performClick();
        Host.settle();

        assertTrue(signup.isFinishing());
        assertEquals("Alex Kim", new User(signup).getName());
        // Signing out first means the next login has to reach the server, which proves the account
        // was created there and not only stored on the device.
        User.signoutCurrentUser(signup);
        assertEquals("Alex Kim", hostLogin("alex@example.com", "loudcrowd", null).get(0).getName());
    }

    @Test
    public void aHostRegistersMembersAndGuestsAndLogsInOrRegisters() throws Exception {
        List<User> member = new ArrayList<>();
        // The static session calls report through the handler built by into, so each list ends up
        // holding the users the server returned.
        AppetizeSession.registerUserWithParameters("robin@example.com", "sixthman6", null, "Robin Park", venues, into(member));
        Host.settle();
        assertEquals("Robin Park", member.get(0).getName());

        List<User> guest = new ArrayList<>();
        AppetizeSession.guestSignupWithParameters(venues, "casey@example.com", null, "Casey", into(guest));
        Host.settle();
        // A guest sign-up reports user type 1 and still stores its email as the device's user.
        assertEquals(1, guest.get(0).getUserType());
        assertEquals("casey@example.com", new User(venues).getEmail());

        assertEquals("Sam Rivera", hostLogin("sam@example.com", "thunder123", "Sam").get(0).getName());
        // An unknown email given with a name is registered instead of failing, and comes back with
        // user type 2, unlike the existing member just above.
        User registered = hostLogin("drew@example.com", "hoopsfan9", "Drew").get(0);
        assertEquals("Drew", registered.getName());
        assertEquals(2, registered.getUserType());
    }

    @Test
    public void theResetLinkSetsANewPassword() throws Exception {
        Activity login = openLogin();
        login.findViewById(R.id.btn_forgot).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The link opens in a browser at the address set in the system property.
        assertEquals(System.getProperty("valtetro.reset_password.url"), page.getDataString());

        // The test posts the form itself where the browser would, then pulls the code out of the
        // mail the server sent to that address.
        post(page.getDataString(), "email=sam%40example.com");
        Matcher code = Pattern.compile("reset code (\\w+)").matcher(server.mail("sam@example.com").get(0));
        assertTrue(code.find());
        // The deep link carrying the code is what opens the reset screen.
        login.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("valtetro://reset_password?auth=" + code.group(1))));
        Activity reset = Host.follow(login);
        assertTrue(reset instanceof ForgotPasswordActivity);

        type(reset, R.id.edit_new_password, "bluewave99");
        // The repeat differs in its last digit, so saving is refused with a toast.
        type(reset, R.id.edit_repeat_password, "bluewave98");
        reset.findViewById(R.id.btn_save).performClick();
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.edit_repeat_password, "bluewave99");
        reset.findViewById(R.id.btn_save).performClick();
        Host.settle();
        assertEquals("Your password was changed.", dialogMessage());
        // The new password is checked by logging in with it through the host.
        assertEquals("Sam Rivera", hostLogin("sam@example.com", "bluewave99", null).get(0).getName());
    }

    @Test
    public void theAccountScreenShowsAndEditsTheProfileAndLogsOut() throws Exception {
        logIn("sam@example.com", "thunder123");
        Activity account = openAccount();

        assertEquals("Sam Rivera", text(account, R.id.name));
        assertEquals("sam@example.com", text(account, R.id.email));
        // The masked card may sit anywhere inside the payment methods layout, so it is searched
        // for by text.
        assertNotNull(Host.findText(account.findViewById(R.id.layout_payment_methods), "XXXX1111"));

        account.findViewById(R.id.name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_value)).setText("Samuel Rivera");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving a profile change first asks for the current password in a second dialog; only
        // once that is answered does the new name reach the field and the stored user, and the
        // edit dialog close.
        answerPassword("thunder123");
        assertEquals("Samuel Rivera", text(account, R.id.name));
        assertEquals("Samuel Rivera", new User(account).getName());
        assertFalse(edit.isShowing());

        account.findViewById(R.id.btn_change_password).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((TextView) change.findViewById(R.id.edit_old_password)).setText("thunder123");
        ((TextView) change.findViewById(R.id.edit_new_password)).setText("thunder456");
        change.findViewById(R.id.btn_save).performClick();
        Host.settle();
        // A password change from the account screen confirms with a toast, while the reset flow
        // above confirms with a dialog.
        assertEquals("Your password was changed.", ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.btn_logout).performClick();
        Host.settle();
        assertTrue(account.isFinishing());
        assertFalse(User.isUserLoggedIn(account));
        // Both the edited name and the changed password hold on the server after logging out.
        assertEquals("Samuel Rivera", hostLogin("sam@example.com", "thunder456", null).get(0).getName());
    }

    @Test
    public void aPhotoFromTheImageChooserBecomesTheProfilePhoto() throws Exception {
        logIn("sam@example.com", "thunder123");
        Activity account = openAccount();

        // Picking a photo goes through two screens: the account screen starts the chooser, and the
        // chooser starts the system content picker.
        account.findViewById(R.id.user_image).performClick();
        Intent choose = shadowOf(account).getNextStartedActivity();
        Activity chooser = Host.launch(choose);
        Intent pick = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400 by 300 PNG is registered under a content URI, so the chooser reads real image
        // bytes when the picker answers with that URI.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back to the account screen by hand, as Android would
        // after the chooser finishes.
        shadowOf(account).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        answerPassword("thunder123");

        assertEquals("Your profile was updated.", ShadowToast.getTextOfLatestToast());
        // Only the prefix is checked: the stored photo address must point at the user's photo
        // under the API address, whatever follows it.
        assertTrue(new User(account).getProfile_photo().startsWith(System.getProperty("valtetro.api.url") + "users/1001/photo.jpg"));
    }

    @Test
    public void withoutAStoredUserTheAccountScreenAsksToSignIn() throws Exception {
        Activity account = openAccount();

        assertEquals("Please sign in to edit your account settings.", dialogMessage());
        // Without a user the profile fields are hidden, not merely left empty.
        assertEquals(View.INVISIBLE, account.findViewById(R.id.name).getVisibility());
    }

    @Test
    public void aTypedPromoCodeRedeemsTheActiveOneFirst() throws Exception {
        logIn("jamie@example.com", "courtside8");
        Activity account = openAccount();

        account.findViewById(R.id.promo_code).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_value)).setText("HALFTIME");
        edit.findViewById(R.id.btn_save).performClick();
        Host.settle();

        assertEquals("HALFTIME", text(account, R.id.promo_code));
        // The redeemed code replaces the one kept at login, both on screen and in preferences.
        assertEquals("HALFTIME", SharedPreferencesUtil.getSharedPreferencesString(account, "promo_code", null));
        assertFalse(edit.isShowing());

        account.findViewById(R.id.promo_code).performClick();
        edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_value)).setText("FIVEOFF");
        edit.findViewById(R.id.btn_save).performClick();
        Host.settle();
        // FIVEOFF is the code this member had active at login, so the server refuses it and the
        // shown code stays as it was.
        assertEquals("This promo code was already used on this account", dialogMessage());
        assertEquals("HALFTIME", text(account, R.id.promo_code));
    }

    @Test
    public void aPromoLinkAddsItsCodeToTheAccount() throws Exception {
        logIn("sam@example.com", "thunder123");
        // A promo deep link opens the account screen with the code taken from its query parameter.
        venues.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("valtetro://promocode?promocode=WELCOME10")));
        Activity account = Host.follow(venues);

        assertTrue(account instanceof AccountInfoActivity);
        assertEquals("WELCOME10", text(account, R.id.promo_code));
    }

    @Test
    public void signingOutForgetsTheStoredUser() throws Exception {
        logIn("sam@example.com", "thunder123");

        AppetizeSession.getInstance(venues).signoutCurrentUser();

        assertFalse(User.isUserLoggedIn(venues));
        // Signing out removes the stored user JSON from the default preferences, not just the
        // logged-in state.
        assertNull(PreferenceManager.getDefaultSharedPreferences(venues).getString("stored_user_json", null));
    }

    private Activity openLogin() throws Exception {
        AppetizeSession.getInstance(venues).openSigninModule(venues);
        Activity login = Host.follow(venues);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    /**
     * Fills and submits the login form and waits for the answer; each caller decides whether the
     * screen should have finished.
     */
    private Activity logIn(String email, String password) throws Exception {
        Activity login = openLogin();
        type(login, R.id.edit_email, email);
        type(login, R.id.edit_password, password);
        login.findViewById(R.id.btn_login).performClick();
        Host.settle();
        return login;
    }

    private Activity openAccount() throws Exception {
        AppetizeSession.getInstance(venues).openAccountInfoModule(venues);
        Activity account = Host.follow(venues);
        assertTrue(account instanceof AccountInfoActivity);
        return account;
    }

    /** The host's own login (registering when asked to with a name); returns the users it heard of. */
    private List<User> hostLogin(String email, String password, String name) throws Exception {
        List<User> users = new ArrayList<>();
        // With a name the shorter overload is used; without one the longer overload is used with
        // nulls and a false flag. Either way exactly one success must have arrived after settling.
        if (name != null) {
            AppetizeSession.loginOrRegisterUserWithEmail(email, password, null, name, venues, into(users));
        } else {
            AppetizeSession.loginOrRegisterUserWithEmail(null, email, password, null, null, false, venues, into(users));
        }
        Host.settle();
        assertEquals(1, users.size());
        return users;
    }

    /**
     * Adapts the session's callback to a list: each success is appended, and a failure throws an
     * AssertionError carrying the server's message, so the test fails with that text.
     */
    private static User.UserLoginResponseHandler into(final List<User> users) {
        return new User.UserLoginResponseHandler() {
            @Override
            public void onSuccess(User user) {
                users.add(user);
            }

            @Override
            public void onFailure(Throwable throwable, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
    }

    private static void answerPassword(String password) throws Exception {
        // The password prompt is the newest dialog; its text1 field takes the password and its
        // Okay button is found by label.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(android.R.id.text1)).setText(password);
        Host.findText(ask.getWindow().getDecorView(), "Okay").performClick();
        Host.settle();
    }

    private static void post(String url, String form) throws Exception {
        // setDoOutput turns the request into a POST carrying the form body, and any status other
        // than 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message of whichever dialog was shown last, so it must be called right after
        // the step that raises that dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
