/*
 * The toolbar's views are set up by attach(), which takes either a toolbar from the layout or one
 * made by createToolbar(). Every show and set call is a no-op until attach() has run, since each
 * checks mToolbar first. Left-button calls share mShownLeftButton with setLeftMenuClickListener.
 * setActionBarTransparent sets mTransparent, which applyColors reads. Colours and the logo come
 * from the session's general style, read again on each applyColors or loadConfiguredLogo call.
 */
package com.valtetro.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.widget.MImageLoader;

/**
 * Drives a screen's toolbar (id actionBar): on the left one of the back, menu
 * (btn_actionbar_menu) and close (btn_custom_close) buttons, in the middle the logo or the title
 * (label_title), on the right the cart total (btn_actionbar_cart). Parts the toolbar lacks are
 * added to it hidden; each show call makes its part visible.
 */
public class ActionBarSetupHelper implements ActionBarSettings {

    private static final String TAG = "ActionBarSetupHelper";

    /**
     * The owning screen, used for resources, the sliding menu and the back, finish and overlay
     * actions.
     */
    private final BaseActivity mActivity;
    private Toolbar mToolbar;
    private TextView mBackButton;
    private TextView mMenuButton;
    private TextView mCloseButton;
    /**
     * The left button the last show call made visible. It is null until one runs, and
     * setLeftMenuClickListener retargets it.
     */
    private TextView mShownLeftButton;
    private ImageView mLogo;
    private TextView mTitle;
    private TextView mCartButton;
    /**
     * Once set, it stops applyColors from painting the bar's background. attach() clears it again.
     */
    private boolean mTransparent;

    ActionBarSetupHelper(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * A toolbar for a layout that has none.
     */
    Toolbar createToolbar() {
        // The new toolbar has id actionBar, so the same lookups that find a layout's own toolbar
        // also find this one.
        Toolbar toolbar = new Toolbar(mActivity);
        toolbar.setId(R.id.actionBar);
        // Zero content insets let the row added in attach() span the toolbar's full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setBackgroundColor(mActivity.getResources().getColor(R.color.base_action_bar_background));
        return toolbar;
    }

    /**
     * Must run before any other call. It reuses each view the toolbar already has and creates the
     * missing ones hidden.
     */
    void attach(Toolbar toolbar) {
        mToolbar = toolbar;
        // Transparency is per toolbar, so a re-attached toolbar starts opaque.
        mTransparent = false;
        // main_root is reused only when it is a LinearLayout, because the added views use
        // LinearLayout weights. Otherwise a new row is added.
        ViewGroup row = toolbar.findViewById(R.id.main_root) instanceof LinearLayout
                ? (ViewGroup) toolbar.findViewById(R.id.main_root) : null;
        if (row == null) {
            row = new LinearLayout(mActivity);
            ((LinearLayout) row).setGravity(Gravity.CENTER_VERTICAL);
            toolbar.addView(row, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Title and logo both get weight 1 and width 0, so whichever is visible fills the space
        // between the left and right buttons; a GONE view takes no space.
        mTitle = (TextView) find(R.id.label_title);
        if (mTitle == null) {
            mTitle = new TextView(mActivity);
            mTitle.setId(R.id.label_title);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mTitle.setTextColor(mActivity.getResources().getColor(R.color.base_action_bar_text));
            mTitle.setVisibility(View.GONE);
            row.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        mLogo = (ImageView) find(R.id.actionbar_logo);
        if (mLogo == null) {
            mLogo = new ImageView(mActivity);
            mLogo.setId(R.id.actionbar_logo);
            mLogo.setAdjustViewBounds(true);
            mLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mLogo.setVisibility(View.GONE);
            // The logo is inserted immediately before the title, in the title's own parent.
            insertBefore(mTitle, mLogo, new LinearLayout.LayoutParams(0,
                    mActivity.getResources().getDimensionPixelSize(R.dimen.base_action_bar_logo_height), 1f));
        }

        mMenuButton = (TextView) find(R.id.btn_actionbar_menu);
        mCloseButton = (TextView) find(R.id.btn_custom_close);
        mBackButton = (TextView) find(R.id.btn_actionbar_back);
        // This is computed before any button is created, so it names only a menu or close button
        // from the layout itself, with menu preferred.
        View firstLeft = mMenuButton != null ? mMenuButton : mCloseButton != null ? mCloseButton : null;
        // When firstLeft is null, each button goes to index 0 and pushes earlier ones right, so
        // the order ends close, menu, back. When the layout has only a menu button, back and close
        // are each inserted just before it, giving back, close, menu.
        if (mBackButton == null) {
            mBackButton = newButton(R.id.btn_actionbar_back, R.string.base_action_bar_back);
            addLeft(row, firstLeft, mBackButton);
        }
        if (mMenuButton == null) {
            mMenuButton = newButton(R.id.btn_actionbar_menu, R.string.base_action_bar_menu);
            addLeft(row, firstLeft, mMenuButton);
        }
        if (mCloseButton == null) {
            mCloseButton = newButton(R.id.btn_custom_close, R.string.base_action_bar_close);
            addLeft(row, firstLeft, mCloseButton);
        }
        mCartButton = (TextView) find(R.id.btn_actionbar_cart);
        if (mCartButton == null) {
            mCartButton = newButton(R.id.btn_actionbar_cart, R.string.base_action_bar_cart);
            // The cart button is appended last, at the row's right end.
            row.addView(mCartButton);
        }
    }

    private View find(int id) {
        return mToolbar.findViewById(id);
    }

    private TextView newButton(int id, int label) {
        // The borderless style keeps the buttons from drawing a raised background on the toolbar.
        Button button = new Button(mActivity, null, android.R.attr.borderlessButtonStyle);
        button.setId(id);
        button.setText(label);
        button.setTextColor(mActivity.getResources().getColor(R.color.base_action_bar_text));
        // Created hidden; only the matching show call reveals it.
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Left buttons go beside the toolbar's first left button, or first in the row.
     */
    private void addLeft(ViewGroup row, View firstLeft, View button) {
        // The button goes into firstLeft's own parent, which may be a nested group rather than the
        // row.
        if (firstLeft != null) {
            insertBefore(firstLeft, button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            row.addView(button, 0);
        }
    }

    private static void insertBefore(View anchor, View view, ViewGroup.LayoutParams params) {
        ViewGroup parent = (ViewGroup) anchor.getParent();
        // The new view takes the anchor's index, so the anchor and everything after it move one
        // place right.
        parent.addView(view, parent.indexOfChild(anchor), params);
    }

    /**
     * By default the back button does the same as the system back key.
     */
    public void showBack() {
        showLeftButton(mBackButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }

    /**
     * By default the close button finishes the screen outright.
     */
    public void showClose() {
        showLeftButton(mCloseButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
    }

    /**
     * By default the menu button toggles the sliding menu open or closed.
     */
    public void showHamburgerMenu() {
        showLeftButton(mMenuButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getSlidingMenu().toggle();
            }
        });
    }

    private void showLeftButton(TextView button, View.OnClickListener defaultListener) {
        // Before attach() the buttons are null, so this guard is what keeps early calls from
        // failing.
        if (mToolbar == null) {
            return;
        }
        // At most one left button is visible: all three are hidden before the chosen one is shown.
        mBackButton.setVisibility(View.GONE);
        mMenuButton.setVisibility(View.GONE);
        mCloseButton.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        // Any listener set earlier through setLeftMenuClickListener is replaced by the default.
        button.setOnClickListener(defaultListener);
        mShownLeftButton = button;
    }

    /**
     * Replaces what the shown left button does; call it after the show call that chose it.
     */
    public void setLeftMenuClickListener(View.OnClickListener listener) {
        // With no show call yet, this does nothing.
        if (mShownLeftButton != null) {
            mShownLeftButton.setOnClickListener(listener);
        }
    }

    /**
     * The logo is reloaded from the configuration each time, then swapped in for the title.
     */
    public void showAppLogo() {
        if (mToolbar != null) {
            loadConfiguredLogo();
            mLogo.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The logo the configuration asks for: the built-in dark or light one, or the image at the
     * configured address; the built-in one when it names none.
     */
    void loadConfiguredLogo() {
        if (mToolbar == null) {
            return;
        }
        GeneralStyle general = generalStyle();
        // A missing general style gives the light built-in logo.
        boolean dark = general != null && general.getShouldNavigationBarLogoImageBeDark();
        int builtIn = dark ? R.drawable.appetize_logo_black_small : R.drawable.appetize_logo_white_small;
        String logoUrl = general != null ? general.getNavigationBarLogoImage() : null;
        // The configured image is used only when a general style exists, it does not ask for the
        // built-in logo, and it gives a non-empty address.
        if (general != null && !general.getShouldUseAppetizeNavigationBarLogo() && !TextUtils.isEmpty(logoUrl)) {
            // The built-in logo is passed to the loader along with the address.
            MImageLoader.displayImage(mActivity, logoUrl, mLogo, builtIn);
        } else {
            mLogo.setImageResource(builtIn);
        }
    }

    /**
     * Shows the cart button; by default it slides in the cart, a screen's own listener replaces that.
     */
    public void showCart() {
        // Each call installs the default listener again, so a screen's own listener must be set
        // after this call.
        if (mToolbar != null) {
            mCartButton.setVisibility(View.VISIBLE);
            mCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.getSlidingMenu().showSecondaryMenu(true);
                }
            });
        }
    }

    public void setActionBarTransparent() {
        if (mToolbar != null) {
            mTransparent = true;
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
            // The activity is asked to lay its content under the bar as well, since the bar no
            // longer has a background.
            mActivity.overlayActionBar();
        }
    }

    public void setActionBarTitle(int resId) {
        setActionBarTitle(mActivity.getString(resId));
    }

    @Override
    public void setActionBarTitle(String title) {
        // The title and the logo swap: whichever is set last is the one visible.
        if (mToolbar != null) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
            mLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionBarImageResource(int resId) {
        if (mToolbar != null) {
            mLogo.setImageResource(resId);
            mLogo.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionBarTitleFontSize(float size) {
        if (mToolbar != null) {
            // The size is in scaled pixels, matching the title's default of 18.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    @Override
    public void setActionBarTitleFontFromAssets(String relativeFontPath) {
        if (mToolbar == null) {
            return;
        }
        // Typeface.createFromAsset throws a RuntimeException when the asset is missing. The title
        // then keeps its current typeface and a warning is logged.
        try {
            mTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), relativeFontPath));
        } catch (RuntimeException e) {
            Log.w(TAG, "Font not found in assets: " + relativeFontPath, e);
        }
    }

    /**
     * Bar colour (unless transparent), the text colour of the title and buttons and the cart
     * icon colour from the configuration's general style. Colours it leaves unset (fully
     * transparent) keep the layout's.
     */
    void applyColors() {
        GeneralStyle general = generalStyle();
        if (mToolbar == null || general == null) {
            return;
        }
        // A colour whose alpha is zero, such as Color.TRANSPARENT, counts as unset, and the bar
        // keeps its current background.
        if (!mTransparent && Color.alpha(general.getActionBarColor()) != 0) {
            mToolbar.setBackgroundColor(general.getActionBarColor());
        }
        int textColor = general.getActionBarTextColor();
        if (Color.alpha(textColor) != 0) {
            // The same text colour goes to all five text views, hidden ones included, so a button
            // shown later already has it.
            for (TextView view : new TextView[]{mTitle, mBackButton, mMenuButton, mCloseButton, mCartButton}) {
                view.setTextColor(textColor);
            }
        }
        if (Color.alpha(general.getCartButtonColor()) != 0) {
            // The array holds the left, top, right and bottom drawables, with null for any side
            // that has none.
            for (Drawable drawable : mCartButton.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(AppUtil.getColorFilterWithColor(general.getCartButtonColor()));
                }
            }
        }
    }

    private GeneralStyle generalStyle() {
        // With no colour configurator, the general style is null and both applyColors and
        // loadConfiguredLogo fall back to their defaults.
        ColorConfigurator colors = AppetizeSession.getInstance(mActivity).getColorConfigurator();
        return colors != null ? colors.getGeneral() : null;
    }
}
