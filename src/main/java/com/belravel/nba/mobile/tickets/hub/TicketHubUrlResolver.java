/*
 * Turns the ticket hub's links into intents: the sign-in screen, a single exclusive image, or the
 * barcode screen with whatever parts the link supplies. Image, header and footer addresses pass
 * through address(), which prefixes relative paths with the sign-on server's address. putIfGiven
 * leaves out absent parameters, so the barcode screen gets no extra for them rather than a null
 * one.
 */
package com.belravel.nba.mobile.tickets.hub;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.ResourceSettings;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;

/**
 * The ticket hub's links: {@code yc://feature/STH_LOGIN}, {@code EXCLUSIVE_IMAGE?url=&title=} and
 * {@code STH_BARCODE?title=&headline=&text=&header=&footer=&cardholder=&url=}. An image address
 * without a scheme is a path on the sign-on server, which serves the hub's content.
 */
public class TicketHubUrlResolver extends AbstractYcUrlResolver {

    /**
     * The extra key under which the barcode screen receives the link's title.
     */
    public static final String EXTRA_HUB_TITLE = "Ticket hub home activity title";

    @Override
    public String[] getFeatures() {
        return new String[]{"STH_LOGIN", "EXCLUSIVE_IMAGE", "STH_BARCODE"};
    }

    @Override
    public Intent resolve(YCUrl url, Context context) {
        // The switch only matches the link's name exactly, so names are case-sensitive.
        switch (url.getName()) {
            case "STH_LOGIN":
                return new Intent(context, TicketmasterLoginActivity.class);
            case "EXCLUSIVE_IMAGE":
                return new Intent(context, ExclusiveImageActivity.class)
                        .putExtra(ExclusiveImageActivity.EXTRA_IMAGE_URL, address(context, url.getQueryParameter("url")))
                        .putExtra(ExclusiveImageActivity.EXTRA_TITLE, url.getQueryParameter("title"));
            // Every name other than the two above lands here; among the declared features, that is
            // STH_BARCODE.
            default:
                Intent intent = new Intent(context, STHBarcodeActivity.class).putExtra(EXTRA_HUB_TITLE, url.getQueryParameter("title"));
                putIfGiven(intent, STHBarcodeActivity.BARCODE_URL, address(context, url.getQueryParameter("url")));
                putIfGiven(intent, STHBarcodeActivity.BARCODE_HEADLINE, url.getQueryParameter("headline"));
                putIfGiven(intent, STHBarcodeActivity.BARCODE_TEXT, url.getQueryParameter("text"));
                putIfGiven(intent, STHBarcodeActivity.BARCODE_HEADER_URL, address(context, url.getQueryParameter("header")));
                putIfGiven(intent, STHBarcodeActivity.BARCODE_FOOTER_URL, address(context, url.getQueryParameter("footer")));
                // cardholder is set only when the link carries it. Boolean.parseBoolean gives true
                // only for "true" in any letter case, so "1" or "yes" yield false.
                if (url.hasQueryParameter("cardholder")) {
                    intent.putExtra(STHBarcodeActivity.BARCODE_CARDHOLDER_TEXT, Boolean.parseBoolean(url.getQueryParameter("cardholder")));
                }
                return intent;
        }
    }

    /**
     * A null address stays null. An address with a scheme, such as one starting with https:, is
     * returned unchanged. For "img/card.png", which has no scheme, the result is the sign-on
     * server address followed directly by "img/card.png".
     */
    private static String address(Context context, String address) {
        if (address == null || Uri.parse(address).getScheme() != null) {
            return address;
        }
        // Plain concatenation adds no slash, so the configured server address must end with one or
        // the path must start with one.
        return ResourceSettings.string(context, "signon_server_url") + address;
    }

    private static void putIfGiven(Intent intent, String key, String value) {
        if (value != null) {
            intent.putExtra(key, value);
        }
    }
}
