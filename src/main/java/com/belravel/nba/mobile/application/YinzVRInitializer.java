package com.belravel.nba.mobile.application;

import android.content.Context;
import android.content.Intent;

import com.belravel.android.integrations.yinzvr.CardboardActivity;
import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;

/** Sets up the VR viewer: links of the given feature open its {@code url} in the viewer under the given title. */
public class YinzVRInitializer {

    public static void initialize(final String title, final String featureKey) {
        YCUrlResolver.get().addFeatureResolver(new AbstractYcUrlResolver() {
            @Override
            public String[] getFeatures() {
                return new String[]{featureKey};
            }

            @Override
            public Intent resolve(YCUrl ycUrl, Context context) {
                parseYCUrl(ycUrl);
                return new Intent(context, CardboardActivity.class)
                        .putExtra(CardboardActivity.EXTRA_TITLE, title)
                        .putExtra(CardboardActivity.EXTRA_URL, url);
            }
        });
    }
}
