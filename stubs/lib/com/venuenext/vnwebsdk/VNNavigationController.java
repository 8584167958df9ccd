// Stand-in for the web ordering SDK's navigation (not served here): each show* records the page with
// VenueNextWeb; dismiss() is the user closing it, which the listeners hear of as their interface says.
package com.venuenext.vnwebsdk;

import android.content.Context;

import com.venuenext.vnwebsdk.protocol.VNNavigationControllerInterface;
import com.venuenext.vnwebsdk.types.ServiceType;
import com.venuenext.vnwebsdk.types.VNWebPageType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VNNavigationController {

    private static final List<VNNavigationControllerInterface> listeners = new CopyOnWriteArrayList<>();
    private static VNWebPageType shownPage;
    private static String shownFrom;

    public static void addNavigationListener(VNNavigationControllerInterface listener) {
        listeners.add(listener);
    }

    public static void showFnB(Context context) {
        VenueNextWeb.show(VNWebPageType.FNB, "", context);
    }

    public static void showFnB(ServiceType serviceType, Context context) {
        VenueNextWeb.show(VNWebPageType.FNB, serviceType.name(), context);
    }

    public static void showFnBMenu(String menuId, Context context) {
        VenueNextWeb.show(VNWebPageType.FNB_MENU, menuId, context);
    }

    public static void showMerchandise(Context context) {
        VenueNextWeb.show(VNWebPageType.MERCHANDISE, "", context);
    }

    public static void showMerchandiseMenu(String menuId, Context context) {
        VenueNextWeb.show(VNWebPageType.MERCHANDISE_MENU, menuId, context);
    }

    public static void showExperiences(Context context) {
        VenueNextWeb.show(VNWebPageType.EXPERIENCES, "", context);
    }

    public static void showExperienceMenu(String menuId, String eventId, Context context) {
        VenueNextWeb.show(VNWebPageType.EXPERIENCE_MENU, menuId + " event " + eventId, context);
    }

    public static void showOrderHistory(Context context) {
        VenueNextWeb.show(VNWebPageType.ORDER_HISTORY, "", context);
    }

    public static void showWallet(Context context) {
        VenueNextWeb.show(VNWebPageType.WALLET, "", context);
    }

    static void shown(VNWebPageType page, Context context) {
        shownPage = page;
        shownFrom = context.getClass().getName();
    }

    /** The user closes the page shown last. */
    public static void dismiss() {
        for (VNNavigationControllerInterface listener : listeners) {
            listener.vnDidDismissWebView(shownPage);
            listener.vnFinish(shownPage, shownFrom);
            listener.vnFinish();
        }
    }
}
