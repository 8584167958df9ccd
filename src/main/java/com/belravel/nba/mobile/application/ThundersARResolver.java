/*
 * Resolves YC_UNITY links by saving the user's account details from BelravelAccountManager and a
 * scene number into a shared preferences file, then returning an intent for the permission gate
 * screen. The preferences are written before the intent is built, so they are in place when that
 * screen starts.
 */
package com.belravel.nba.mobile.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.thunder.PermissionGateActivity;

public class ThundersARResolver extends AbstractYcUrlResolver {
    @Override
    public Intent resolve(YCUrl url, Context context) {
        String faceCamUrl = url.getQueryParameter("facepaint_url");
        if(TextUtils.isEmpty(faceCamUrl)) {
            // No face paint url
        }
        int sceneId = 0;
        try {
            // A missing or non-numeric scene_id makes parseInt throw; the error is logged and
            // sceneId stays 0. Example: scene_id=12 stores 12, scene_id=abc stores 0.
            sceneId = Integer.parseInt(url.getQueryParameter("scene_id"));
        } catch (Exception e) {
            DLog.e("Error parsing int value of scene_id: " + url.getQueryParameter("scene_id"), e);
        }

        // Share the user's account data with the AR player
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("sso_ticket", BelravelAccountManager.getCachedAccessTicket());
        prefsEditor.putString("firstName", BelravelAccountManager.getUserFirstName());
        prefsEditor.putString("lastName", BelravelAccountManager.getUserLastName());
        prefsEditor.putString("email", BelravelAccountManager.getUserEmail());
        prefsEditor.putString("username", BelravelAccountManager.getCustomUserName());
        prefsEditor.putString("yinz_id", BelravelAccountManager.getYinzId());
        prefsEditor.putInt("scene_id", sceneId);
        // commit writes synchronously, so every value is stored before the intent is returned.
        prefsEditor.commit();

        return new Intent(context, PermissionGateActivity.class);
    }

    @Override
    public String[] getFeatures() {
        return new String[]{"YC_UNITY"};
    }
}
