package com.valtetro.android.proxy;

/**
 * The action bar calls a host's CustomNavigationProxy may make while a screen sets it up.
 */
public interface ActionBarSettings {
    void setActionBarTitle(String title);

    void setActionBarImageResource(int resId);

    void setActionBarTitleFontSize(float size);

    void setActionBarTitleFontFromAssets(String relativeFontPath);
}
