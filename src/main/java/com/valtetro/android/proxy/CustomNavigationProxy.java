/*
 * Callbacks that let a supplied implementation set up the action bar and handle a navigation
 * press.
 */
package com.valtetro.android.proxy;

import androidx.appcompat.app.AppCompatActivity;

public interface CustomNavigationProxy{
  void setupActionBar(ActionBarSettings settings);
  void onNavigationPress(AppCompatActivity activity);
}
