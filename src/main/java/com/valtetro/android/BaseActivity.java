package com.valtetro.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Base of the module's screens. The content sits in a SlidingMenu whose menu is the behind view
 * (empty until setBehindContentView), under a toolbar that actionBarSetupHelper drives: a layout
 * that brings its own toolbar (id actionBar) keeps it, any other gets one above it, laid over it
 * once made transparent. The toolbar is the support action bar unless the theme has one of its
 * own. Back closes an open menu first.
 */
public class BaseActivity extends AppCompatActivity {

    protected ActionBarSetupHelper actionBarSetupHelper;

    private SlidingMenu mSlidingMenu;
    private FrameLayout mContentColumn;
    private Boolean mToolbarIsSupportActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarSetupHelper = new ActionBarSetupHelper(this);

        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMenu(new FrameLayout(this));
        mContentColumn = new FrameLayout(this);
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
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mContentColumn.addView(content, params);
        if (ownToolbar instanceof Toolbar) {
            toolbar = (Toolbar) ownToolbar;
        } else {
            toolbar = actionBarSetupHelper.createToolbar();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.base_action_bar_height);
            mContentColumn.addView(toolbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    params.topMargin));
        }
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

    /**
     * Lays the toolbar over the content instead of above it.
     */
    void overlayActionBar() {
        View content = mContentColumn.getChildAt(0);
        ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin = 0;
        content.requestLayout();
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
