package com.belravel.common.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/** Helpers for the links the app handles. */
public class NetworkUtilities {

    /** The decoded value of the url's first query parameter of that name; null when the url or the parameter is absent. */
    public static String getQueryParameterValue(URL url, String name) {
        return url == null ? null : queryValue(url.getQuery(), name);
    }

    /** The same for a link in any scheme, such as {@code yc://action/JS_ALERT?title=...}. */
    public static String getQueryParameterValue(String urlString, String name) {
        if (urlString == null || urlString.indexOf('?') < 0) {
            return null;
        }
        String query = urlString.substring(urlString.indexOf('?') + 1);
        int fragment = query.indexOf('#');
        return queryValue(fragment < 0 ? query : query.substring(0, fragment), name);
    }

    private static String queryValue(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            if (decode(key).equals(name)) {
                return equals < 0 ? "" : decode(pair.substring(equals + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
