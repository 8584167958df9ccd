/*
 * Callbacks through which a supplied implementation handles login and logout and installs an
 * activity's layout together with its navigation drawer.
 */
package com.valtetro.android.proxy;

import androidx.appcompat.app.AppCompatActivity;

public interface MenuProxy {


  void onLogout(AppCompatActivity activity);

  void onLogin(AppCompatActivity activity);

  void setContentViewWithNavigation(AppCompatActivity activity, int layoutResId);

  void handleNavigationDrawer(AppCompatActivity activity);
}
