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

import java.io.File;
import java.io.FileOutputStream;

import stubs.accounts.AccountServer;
import stubs.config.ConfigServer;
import stubs.ordering.OrderingServer;
import stubs.stats.StatsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app as Android would (Robolectric), starts the launcher, or the
 * activity {@code -Dstart.activity=}, opens the link {@code -Dstart.link=} if given, follows the
 * screens that open, taps the views showing the texts {@code -Dstart.tap=} (separated by ';', see
 * Host.tap) in turn, then prints the texts on screen and writes target/start.png. Run by the
 * README's start command, not by the test suite. The servers' stand-ins run meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the picture's size, so what slides by the screen's width fits it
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
        // Frames pass only as the host waits, so screens that animate without end (the menu's
        // rotating images) settle.
        ShadowChoreographer.setPaused(true);
        String at = System.getProperty("start.location", "");
        if (!at.isEmpty()) {
            Host.putDeviceAt(Double.parseDouble(at.split(",")[0]), Double.parseDouble(at.split(",")[1]));
        }
        String activityName = System.getProperty("start.activity", "");
        Intent intent = activityName.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), activityName);
        Activity activity = Host.follow(Host.launch(intent));
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            System.out.println("link " + link + " resolved: " + YCUrlResolver.get().resolveUrl(new YCUrl(link), activity));
        }
        activity = Host.follow(activity);
        Host.settle();
        activity = Host.follow(activity);
        for (String tap : System.getProperty("start.tap", "").split(";")) {
            if (!tap.isEmpty()) {
                System.out.println("tap " + tap + ": " + Host.tap(activity, tap));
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
