package com.belravel.nba.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.valtetro.android.AppetizeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import stubs.accounts.AccountServer;
import stubs.config.ConfigServer;
import stubs.ordering.OrderingServer;
import stubs.stats.StatsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app as Android would (Robolectric), starts the launcher, or the
 * activity {@code -Dstart.activity=} (after initialising the ordering module with the API token
 * {@code -Dstart.module.token=}, as its client app would), opens the link {@code -Dstart.link=} if given, follows the
 * screens that open, taps the view showing the text {@code -Dstart.tap=} if given (several steps
 * separated by |; a step {@code <id>=<text>} types the text into the view with that id; a screen that
 * finishes hands its result to the one below), then prints the
 * texts on screen and writes target/start.png. Run by the README's start command, not by the test
 * suite. The servers' stand-ins run meanwhile; {@code -Dstart.ble=true} gives the device Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private StatsServer statsServer;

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
        OrderingServer ordering = new OrderingServer();
        ordering.start();
        ordering.useForApp();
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
        String activityName = System.getProperty("start.activity", "");
        Intent intent = activityName.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), activityName);
        Activity activity = Host.launch(intent);
        if (!activityName.isEmpty()) {
            Host.awaitNextScreen(activity);
        }
        activity = Host.follow(activity);
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            System.out.println("link " + link + " resolved: " + YCUrlResolver.get().resolveUrl(new YCUrl(link), activity));
        }
        activity = Host.follow(activity);
        Host.settle();
        Deque<Activity> back = new ArrayDeque<>();
        for (String step : System.getProperty("start.tap", "").split("\\|")) {
            int eq = step.indexOf('=');
            int id = eq > 0 ? activity.getResources().getIdentifier(step.substring(0, eq), "id", activity.getPackageName()) : 0;
            if (id != 0) {
                ((TextView) activity.findViewById(id)).setText(step.substring(eq + 1));
                System.out.println("type " + step);
                continue;
            }
            if (step.isEmpty()) {
                continue;
            }
            View target = Host.findText(activity.getWindow().getDecorView(), step);
            while (target != null && !target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            System.out.println("tap " + step + ": " + (target != null && target.performClick()));
            Host.settle();
            Activity next = Host.follow(activity);
            if (next != activity) {
                back.push(activity);
                activity = next;
            }
            while (activity.isFinishing() && !back.isEmpty()) {
                // Back to the screen below, with the result the finished one set.
                Activity finished = activity;
                activity = back.pop();
                shadowOf(activity).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                Host.settle();
                activity = Host.follow(activity);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName() + (root == activity.getWindow().getDecorView() ? "" : " (dialog)"));
        printTexts(activity.getWindow().getDecorView());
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
