package com.belravel.common.android.util;

import android.net.Uri;

/**
 * An app link: {@code yc://<type>/<name>?<query>}, where type is feature, action or integration.
 */
public class YCUrl {

    public static final String SCHEME = "yc";

    private final String urlString;
    private final Uri uri;

    public YCUrl(String urlString) {
        this.urlString = urlString;
        this.uri = Uri.parse(urlString);
    }

    public boolean isYCLink() {
        return SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** feature, action or integration. */
    public String getType() {
        return uri.getHost();
    }

    /** The feature, action or integration key, e.g. APPETIZE. */
    public String getName() {
        return uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
    }

    public String getQueryParameter(String name) {
        return uri.getQueryParameter(name);
    }

    public boolean hasQueryParameter(String name) {
        return uri.getQueryParameter(name) != null;
    }

    @Override
    public String toString() {
        return urlString;
    }
}
