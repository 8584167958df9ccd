/*
 * Builds the onboarding screen from the pages that ModernOnboardingManager holds. Each page
 * becomes a bold title view and a body text view, added in order to the onboarding_pages column.
 * The done button closes the screen, and the manager is told the screen was shown.
 */
package com.belravel.nba.mobile.onboarding.modern;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belravel.common.android.onboarding.modern.ModernOnboardingManager;
import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.nba.mobileapp.R;

/** The onboarding screen of apps with modern onboarding: the config server's pages, shown once. */
public class ModernOnboardingActivity extends YinzMenuActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ModernOnboardingActivity.class);
    }

    @Override
    protected void populateViews() {
        super.populateViews();
        setContentView(R.layout.modern_onboarding_activity);
        ModernOnboardingManager manager = ModernOnboardingManager.getInstance();
        LinearLayout pages = (LinearLayout) findViewById(R.id.onboarding_pages);
        for (ModernOnboardingManager.Page page : manager.getPages()) {
            TextView title = new TextView(this);
            title.setText(page.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            // The single-argument setTextSize is in scaled pixels, so the title follows the user's
            // font-size setting.
            title.setTextSize(20);
            pages.addView(title);
            TextView text = new TextView(this);
            text.setText(page.text);
            // The setPadding values are raw pixels; the bottom padding separates a page's body
            // from the next page's title.
            text.setPadding(0, 0, 0, 32);
            pages.addView(text);
        }
        findViewById(R.id.onboarding_done).setOnClickListener(v -> finish());
        // This runs as soon as the pages are laid out, not from the done button's listener, so it
        // happens however the screen is then left.
        manager.setShown();
    }
}
