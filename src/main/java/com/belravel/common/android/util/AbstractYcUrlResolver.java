package com.belravel.common.android.util;

import android.content.Context;
import android.content.Intent;

/** Turns the links of the features it names into the intent of their screen. */
public abstract class AbstractYcUrlResolver {

    /** The link's {@code url} parameter, set by {@link #parseYCUrl}. */
    protected String url;

    public abstract String[] getFeatures();

    /** The screen for the link, or null when there is none. */
    public abstract Intent resolve(YCUrl url, Context context);

    protected void parseYCUrl(YCUrl ycUrl) {
        url = ycUrl.getQueryParameter("url");
    }
}
