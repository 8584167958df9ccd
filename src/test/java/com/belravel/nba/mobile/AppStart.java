package com.belravel.nba.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;
import com.valtetro.android.AppetizeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.accounts.AccountServer;
import stubs.config.ConfigServer;
import stubs.ordering.OrderingServer;
import stubs.stats.StatsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app as Android would (Robolectric) with the servers' stand-ins running
 * and the device's storage mounted, puts the device at {@code -Dstart.location=<lat>,<lng>}, starts
 * the launcher, or the activity {@code -Dstart.activity=}, signs in {@code -Dstart.signin=<account
 * id>:<PIN>} on the ticketing login screen, opens the link {@code -Dstart.link=}, taps the views
 * {@code -Dstart.tap=<id name or text>|back|<yc:// link>;...} in turn, each if given, follows the
 * screens that open, then prints the texts on screen and writes target/start.png. Run by the
 * README's start command, not by the test suite. {@code -Dstart.module.token=} initialises the
 * ordering module first, as its client app would; {@code -Dstart.ble=true} gives the device
 * Bluetooth LE; {@code -Dstart.grant=<permission>,...} lets the app have those permissions when it
 * asks; a tap {@code <id>=<text>} types the text into that view. The device has a key store and a
 * secured lock screen, whose credential the user gives when asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the picture's size, so what slides by the screen's width fits it
public class AppStart {

    private StatsServer statsServer;
    private static OrderingServer ordering;

    @Before
    public void startServers() throws Exception {
        statsServer = new StatsServer();
        statsServer.start();
        System.setProperty("res.string.stats_server_url", statsServer.url());
    }

    @After
    public void stopServers() {
        statsServer.stop();
        System.clearProperty("res.string.stats_server_url");
    }

    @Test
    public void start() throws Exception {
        AccountServer.start().useForApp();
        ConfigServer.start().useForApp("thunder");
        ordering = new OrderingServer();
        ordering.start();
        ordering.useForApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Frames pass only as the host waits, so screens that animate without end (the menu's
        // rotating images) settle.
        ShadowChoreographer.setPaused(true);
        String at = System.getProperty("start.location", "");
        if (!at.isEmpty()) {
            Host.putDeviceAt(Double.parseDouble(at.split(",")[0]), Double.parseDouble(at.split(",")[1]));
        }
        String moduleToken = System.getProperty("start.module.token", "");
        if (!moduleToken.isEmpty()) {
            // What a client app of the ordering module does before its screens: initialise it.
            AppetizeSession.initAppetize(RuntimeEnvironment.getApplication(), moduleToken, false);
            System.out.println("ordering module configured: " + Host.awaitModuleConfiguration());
        }
        if (Boolean.getBoolean("start.ble")) {
            Host.turnBluetoothLeOn();
        }
        Host.secureDevice();
        String grant = System.getProperty("start.grant", "");
        if (!grant.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        }
        String activityName = System.getProperty("start.activity", "");
        Intent intent = activityName.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), activityName);
        Activity activity = Host.launch(intent);
        if (!activityName.isEmpty()) {
            Host.awaitNextScreen(activity);
        }
        activity = Host.follow(activity);
        String signIn = System.getProperty("start.signin", "");
        if (!signIn.isEmpty()) {
            // The user signs in on the login screen with "<account id>:<PIN>" before the link opens.
            Activity login = Host.launch(new Intent(activity, TicketmasterLoginActivity.class));
            int[] fields = {R.id.ticketmaster_login_input_username, R.id.ticketmaster_login_input_password};
            for (int i = 0; i < 2; i++) {
                if (!signIn.split(":", 2)[i].isEmpty()) {
                    ((EditText) login.findViewById(fields[i])).setText(signIn.split(":", 2)[i]);
                }
            }
            login.findViewById(R.id.ticketmaster_login_button).performClick();
            for (int i = 0; i < 100 && !login.isFinishing() && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
                Host.settle();
            }
            System.out.println("signed in: " + login.isFinishing());
            activity = login.isFinishing() ? activity : login;
        }
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            System.out.println("link " + link + " resolved: " + YCUrlResolver.get().resolveUrl(new YCUrl(link), activity));
        }
        activity = Host.follow(activity);
        for (String name : System.getProperty("start.tap", "").split("[;|]")) {
            int typed = name.indexOf('=') > 0 ? activity.getResources().getIdentifier(name.substring(0, name.indexOf('=')), "id", activity.getPackageName()) : 0;
            if (typed != 0) {
                ((TextView) activity.findViewById(typed)).setText(name.substring(name.indexOf('=') + 1));
                System.out.println("type " + name);
            } else if (name.equals("back")) {
                activity.onBackPressed();
            } else if (name.startsWith("yc://")) {
                System.out.println("link " + name + " resolved: " + YCUrlResolver.get().resolveUrl(new YCUrl(name), activity));
            } else if (name.startsWith("#")) {
                System.out.println("tap " + name + ": " + Host.tap(activity, name));
            } else if (!name.isEmpty()) {
                // The view with that id name (android:id/button1 is a dialog's OK), else the one showing
                // that text, or the nearest enclosing one that handles taps, as a touch would reach it.
                int id = activity.getResources().getIdentifier(name.contains(":") ? name : activity.getPackageName() + ":id/" + name, null, null);
                Dialog shown = ShadowDialog.getLatestDialog();
                View root = shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView();
                View view = id != 0 ? root.findViewById(id) : null;
                while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                System.out.println("tap " + name + ": " + (view != null ? view.performClick() : Host.tap(root, name)));
            }
            Host.settle();
            activity = Host.follow(activity);
        }
        Host.settle();
        for (String step : System.getProperty("start.steps", "").split(";")) {
            activity = step(activity, step.trim());
        }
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

    /**
     * One further step of -Dstart.steps (";" between steps): "call M" calls the host's
     * AppetizeSession.getInstance(screen).M(screen) (or M() when it takes nothing), "type ID TEXT"
     * types into the view of that id, "tap TEXT" taps (a list row too; "#name" the view of that id), "view URL" opens a link as the system would
     * (a yc:// link as the app resolves it), "submit FORM" sends the form fields (a=b&c=d) to the
     * page last opened in the system's browser, "mail ADDRESS" opens the first link of the last mail
     * the ordering server sent there.
     * Returns the screen shown after it: the last opened that is not finishing.
     */
    private static Activity step(Activity activity, String step) throws Exception {
        String[] words = step.split(" ", 2);
        if (shown.isEmpty()) {
            shown.add(activity);
        }
        if (words[0].equals("call")) {
            Object session = AppetizeSession.getInstance(activity);
            try {
                session.getClass().getMethod(words[1], Context.class).invoke(session, activity);
            } catch (NoSuchMethodException e) {
                session.getClass().getMethod(words[1]).invoke(session);
            }
        } else if (words[0].equals("type")) {
            String[] idText = words[1].split(" ", 2);
            View root = dialogShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
            int id = activity.getResources().getIdentifier(idText[0], "id", activity.getPackageName());
            ((TextView) root.findViewById(id != 0 ? id : android.R.id.text1)).setText(idText[1]);
        } else if (words[0].equals("tap")) {
            System.out.println("tap " + words[1] + ": " + Host.tap(activity, words[1]));
        } else if (words[0].equals("view") && words[1].startsWith("yc:")) {
            System.out.println("link " + words[1] + " resolved: " + YCUrlResolver.get().resolveUrl(new YCUrl(words[1]), activity));
        } else if (words[0].equals("view")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
        } else if (words[0].equals("submit")) {
            HttpURLConnection page = (HttpURLConnection) new URL(Host.opened.getDataString()).openConnection();
            page.setDoOutput(true);
            page.getOutputStream().write(words[1].getBytes(StandardCharsets.UTF_8));
            System.out.println("page: " + new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (words[0].equals("mail")) {
            List<String> mail = ordering.mail(words[1]);
            Matcher link = Pattern.compile("\\S+://\\S+").matcher(mail.get(mail.size() - 1));
            link.find();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));
        } else {
            return activity;
        }
        Host.settle();
        Activity next = Host.follow(activity);
        if (next != activity) {
            shown.add(next);
        }
        while (shown.size() > 1 && shown.get(shown.size() - 1).isFinishing()) {
            shown.remove(shown.size() - 1);
        }
        return shown.get(shown.size() - 1);
    }

    private static final List<Activity> shown = new ArrayList<>();

    private static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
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
