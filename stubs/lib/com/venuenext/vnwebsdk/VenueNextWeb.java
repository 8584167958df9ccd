// Stand-in for the web ordering SDK (not served by any registry reached here): it keeps the user it
// is given and records each page it is asked to show, for which user, in `record` and the log.
package com.venuenext.vnwebsdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.venuenext.vnwebsdk.models.User;
import com.venuenext.vnwebsdk.protocol.VNAnalyticsListener;
import com.venuenext.vnwebsdk.types.VNWebPageType;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VenueNextWeb {

    /** What was shown, e.g. "FNB PICKUP for user 1001", oldest first. */
    public static final List<String> record = new CopyOnWriteArrayList<>();

    private static String instanceName;
    private static User currentUser;
    private static VNAnalyticsListener analytics;

    /** Sets the SDK up for a team's instance; a blank name is refused. */
    public static void initialize(Context context, String instance) {
        if (instance == null || instance.trim().isEmpty()) {
            throw new IllegalArgumentException("No VenueNext instance name");
        }
        instanceName = instance;
    }

    public static void configureAnalytics(VNAnalyticsListener listener) {
        analytics = listener;
    }

    public static void setUser(User user) {
        currentUser = user;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /** The SDK claims links of the "vn" scheme. */
    public static boolean canHandleDeepLink(Uri uri) {
        return "vn".equals(uri.getScheme());
    }

    public static void handleDeepLink(View root, Uri uri, Activity activity) {
        show(VNWebPageType.DEEP_LINK, uri.toString(), activity);
    }

    static void show(VNWebPageType page, String detail, Context context) {
        if (instanceName == null) {
            throw new IllegalStateException("VenueNext is not initialized");
        }
        String line = page + (detail.isEmpty() ? "" : " " + detail) + " for user "
                + (currentUser == null ? "(none)" : currentUser.getId());
        record.add(line);
        Log.i("VenueNextWeb", line);
        System.out.println("VenueNext stand-in shows " + line);
        VNNavigationController.shown(page, context);
        if (analytics != null) {
            analytics.trackEvent("page_view", Collections.singletonMap("page", page.name()));
        }
    }
}
