/*
 * Turns a URL for the GCFANPRIDE feature into an intent for the Cordova screen; parseYCUrl is
 * called before the inherited url field is read and put in the gcmvp_url extra.
 */
package com.belravel.nba.mobile.application;

import android.content.Context;
import android.content.Intent;

import com.it.gcmvp.GcmvpCordovaActivity;
import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.YCUrl;

public class GamechangerFanPrideResolver extends AbstractYcUrlResolver {
    @Override
    public Intent resolve(YCUrl url, Context context) {
        parseYCUrl(url);
        Intent intent = new Intent(context, GcmvpCordovaActivity.class);
        intent.putExtra("gcmvp_url", this.url);
        return intent;
    }

    @Override
    public String[] getFeatures() {
        return new String[]{"GCFANPRIDE"};
    }
}
