package com.belravel.nba.mobile.util.urlresolver.resolvers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.YCUrl;

/** {@code yc://feature/DOC_VIEWER/?url=}: a document the app does not render, shown by the system's viewer. */
public class DocViewerUrlResolver extends AbstractYcUrlResolver {

    @Override
    public String[] getFeatures() {
        return new String[]{"DOC_VIEWER"};
    }

    @Override
    public Intent resolve(YCUrl url, Context context) {
        parseYCUrl(url);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
    }
}
