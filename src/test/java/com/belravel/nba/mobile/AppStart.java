package com.belravel.nba.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobileapp.R;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;

import stubs.accounts.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app as Android would (Robolectric), starts the launcher, or the
 * activity {@code -Dstart.activity=}, signs in {@code -Dstart.signin=<account id>:<PIN>} on the
 * login screen, opens the link {@code -Dstart.link=}, taps the views {@code -Dstart.tap=<id name>|back,...},
 * each if given, follows the screens that open, then prints the texts on screen and writes
 * target/start.png. The account server stand-in runs for it; the device's storage is mounted.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AccountServer.start().useForApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String activityName = System.getProperty("start.activity", "");
        Intent intent = activityName.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), activityName);
        Activity activity = launch(intent);
        String signIn = System.getProperty("start.signin", "");
        if (!signIn.isEmpty()) {
            // The user signs in on the login screen with "<account id>:<PIN>" before the link opens.
            Activity login = launch(new Intent(activity, TicketmasterLoginActivity.class));
            int[] fields = {R.id.ticketmaster_login_input_username, R.id.ticketmaster_login_input_password};
            for (int i = 0; i < 2; i++) {
                if (!signIn.split(":", 2)[i].isEmpty()) {
                    ((EditText) login.findViewById(fields[i])).setText(signIn.split(":", 2)[i]);
                }
            }
            login.findViewById(R.id.ticketmaster_login_button).performClick();
            for (int i = 0; i < 100 && !login.isFinishing() && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
                settle();
            }
            System.out.println("signed in: " + login.isFinishing());
            activity = login.isFinishing() ? activity : login;
        }
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            System.out.println("link " + link + " resolved: " + YCUrlResolver.get().resolveUrl(new YCUrl(link), activity));
        }
        activity = follow(activity);
        String tap = System.getProperty("start.tap", "");
        for (String name : tap.isEmpty() ? new String[0] : tap.split(",")) {
            // The user taps the view with that id name (android:id/button1 is a dialog's OK; "back"
            // is the back key), as a touch would reach it: the view or the nearest enclosing one
            // that handles taps.
            if (name.equals("back")) {
                activity.onBackPressed();
            } else {
                int id = activity.getResources().getIdentifier(name.contains(":") ? name : activity.getPackageName() + ":id/" + name, null, null);
                Dialog shown = ShadowDialog.getLatestDialog();
                View view = shown != null && shown.isShowing() ? shown.findViewById(id) : activity.findViewById(id);
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            }
            settle();
            activity = follow(activity);
        }
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName() + (root == activity.getWindow().getDecorView() ? "" : " (dialog)"));
        printTexts(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (root != activity.getWindow().getDecorView()) {
            printTexts(root);
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** The screens under the top one, each with the request that opened the screen above it. */
    private static final ArrayDeque<Activity> below = new ArrayDeque<>();
    private static final ArrayDeque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

    /**
     * Starts the screens opened since, returning the one left on top; a screen that closes hands
     * its result to the one that opened it for a result. A link to another app is printed.
     */
    private static Activity follow(Activity activity) throws Exception {
        while (true) {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null && activity.isFinishing() && !below.isEmpty()) {
                Activity opener = below.pop();
                ShadowActivity.IntentForResult request = requests.pop();
                System.out.println("closed " + activity.getClass().getSimpleName() + ", result " + shadowOf(activity).getResultCode());
                if (request.requestCode >= 0) {
                    shadowOf(opener).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    settle();
                }
                activity = opener;
            } else if (next == null) {
                return activity;
            } else if (next.intent.getComponent() == null) {
                System.out.println("opens " + next.intent);
            } else {
                below.push(activity);
                requests.push(next);
                activity = launch(next.intent);
            }
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        settle();
        return activity;
    }

    /** Runs the main looper until it has had nothing to do for a while, waiting for servers' answers. */
    private static void settle() throws InterruptedException {
        for (int quiet = 0, rounds = 0; quiet < 20 && rounds < 400; rounds++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("  web page " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
