package com.valtetro.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Base of the module's screens. The content sits in a SlidingMenu whose menu is the behind view
 * (empty until setBehindContentView), under a toolbar that actionBarSetupHelper drives: a layout
 * that brings its own toolbar (id actionBar) keeps it, any other gets one above it. The toolbar is
 * the support action bar unless the theme has one of its own. Back closes an open menu first.
 */
public class BaseActivity extends AppCompatActivity {

    protected ActionBarSetupHelper actionBarSetupHelper;

    private SlidingMenu mSlidingMenu;
    private LinearLayout mContentColumn;
    private Boolean mToolbarIsSupportActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarSetupHelper = new ActionBarSetupHelper(this);

        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMenu(new FrameLayout(this));
        mContentColumn = new LinearLayout(this);
        mContentColumn.setOrientation(LinearLayout.VERTICAL);
        mSlidingMenu.setContent(mContentColumn);
        super.setContentView(mSlidingMenu);
    }

    @Override
    public void setContentView(int layoutResID) {
        placeContent(getLayoutInflater().inflate(layoutResID, mContentColumn, false));
    }

    @Override
    public void setContentView(View view) {
        placeContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        placeContent(view);
    }

    private void placeContent(View content) {
        mContentColumn.removeAllViews();
        View ownToolbar = content.findViewById(R.id.actionBar);
        Toolbar toolbar;
        if (ownToolbar instanceof Toolbar) {
            toolbar = (Toolbar) ownToolbar;
        } else {
            toolbar = actionBarSetupHelper.createToolbar();
            mContentColumn.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.base_action_bar_height)));
        }
        mContentColumn.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        actionBarSetupHelper.attach(toolbar);

        if (mToolbarIsSupportActionBar == null) {
            // Decided once: only a theme without its own action bar lets the toolbar take the role.
            mToolbarIsSupportActionBar = getSupportActionBar() == null;
        }
        if (mToolbarIsSupportActionBar) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        onContentChanged();
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /**
     * Colours the toolbar and its buttons from the configuration's general style.
     */
    public void setupActionBarButtonColorsIfTheyExist() {
        actionBarSetupHelper.applyColors();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent(true);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
