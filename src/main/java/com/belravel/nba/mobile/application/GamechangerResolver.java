/*
 * Registers a resolver under the GAMECHANGER feature key; its resolve returns null for every URL
 * and context, so it yields no intent.
 */
package com.belravel.nba.mobile.application;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.YCUrl;

public class GamechangerResolver extends AbstractYcUrlResolver {

    @Override
    public String[] getFeatures() {
        return new String[]{ "GAMECHANGER" };
    }

    @Override
    public Intent resolve(YCUrl url, Context context) {
        return null;
    }
}
