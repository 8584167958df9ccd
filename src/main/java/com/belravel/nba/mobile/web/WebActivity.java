/*
 * Loads a URL into a WebView and puts a title in the menu bar, both read from the launching
 * intent's extras. populateViews sets up the page and populateTitlebar sets up the title.
 */
package com.belravel.nba.mobile.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.nba.mobileapp.R;

/** Shows the web page at the url it is given, under the title it is given. */
public class WebActivity extends YinzMenuActivity {

    /**
     * The extra key for the URL to load.
     */
    public static final String EXTRA_URL = "Web activity extra url";
    /**
     * The extra key for the title shown in the bar.
     */
    public static final String EXTRA_TITLE = "Web activity extra title";

    @Override
    protected void populateViews() {
        super.populateViews();
        setContentView(R.layout.web_activity);
        WebView web = (WebView) findViewById(R.id.web_activity_web);
        // With a WebViewClient set, link navigation stays inside this WebView instead of being
        // handed to an external browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void populateTitlebar() {
        // The field is assigned before super.populateTitlebar() runs, so it already holds the
        // intent's title during that call.
        title = getIntent().getStringExtra(EXTRA_TITLE);
        super.populateTitlebar();
    }
}
