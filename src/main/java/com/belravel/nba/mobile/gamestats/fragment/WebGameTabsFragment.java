/*
 * Shows one URL in a WebView and decides, link by link, what happens when the page navigates.
 * newInstance stores the URL in the arguments, onCreate reads it back, onCreateView inflates,
 * binds and configures the WebView, and onResume loads the URL only the first time after a view is
 * created. onDestroyView unbinds and clears the loaded flag so a recreated view loads again. The
 * inner client sends tel and mailto links to system apps, shows a popup for JS_ALERT links, passes
 * yc links to the URL resolver, opens PDFs in a document viewer, hands other schemes and
 * target=_blank links to the OS, and lets the WebView load everything else.
 */
package com.belravel.nba.mobile.gamestats.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.belravel.common.android.fragment.YinzSupportFragment;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.NetworkUtilities;
import com.belravel.common.android.util.Popup;
import com.belravel.common.android.util.YCUrl;
import com.belravel.nba.mobile.util.urlresolver.YCUrlResolver;
import com.belravel.nba.mobileapp.R;

import java.net.MalformedURLException;
import java.net.URL;

public class WebGameTabsFragment extends YinzSupportFragment {
		
	private static final String ARG_URL = "web fragment url argument";
	
	private String url = null;
	
	@BindView(R.id.web_activity_web)
	WebView webView;
	
	private Unbinder unbinder;

	/**
	 * Scoped to the view's lifetime: set after the first load in onResume, cleared in
	 * onDestroyView.
	 */
	private boolean loaded = false;
	
	public static Fragment newInstance(String url) {
		WebGameTabsFragment fragment = new WebGameTabsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was made through newInstance; with no arguments getArguments()
		// returns null and this line throws.
		url = getArguments().getString(ARG_URL);
		loaded = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_activity, container, false);
		unbinder = ButterKnife.bind(this, view);
		
		// The client is installed before any loadUrl, so the first page's links already go through
		// its overrides.
		webView.setWebViewClient(new YinzWebViewClient());
        WebSettings s = webView.getSettings();

        //default settings
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setJavaScriptEnabled(true);
        s.setPluginState(WebSettings.PluginState.ON);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs on every return to the foreground; the flag stops the page from reloading
		// and losing the user's navigation.
		if (!loaded) {
			webView.loadUrl(url);
			loaded = true;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
		loaded = false;
	}
	
	//Web view client to intercept links and handle them as required
    public class YinzWebViewClient extends WebViewClient {

    	/**
    	 * The last non-yc URL seen by shouldOverrideUrlLoading; handleStandardUrl reads its target
    	 * parameter, and onPageFinished clears it.
    	 */
    	URL currentUrl = null;
    	
    	/**
    	 * Reads title, message and js_callback from the link's query and shows a popup whose OK
    	 * button runs the callback as a javascript: URL. For example,
    	 * title=T&message=M&js_callback=done() shows T and M, and OK loads javascript:done(). It
    	 * always returns true, so the WebView never loads the alert link.
    	 */
    	protected boolean handleJavaScriptAlert(String urlString) {
    		//In the event of a JS_ALERT custom belravel link, we need to show a popup and return the client to JavaScript
    		String title = NetworkUtilities.getQueryParameterValue(urlString,"title");
    		String message = NetworkUtilities.getQueryParameterValue(urlString,"message");
    		final String callback = NetworkUtilities.getQueryParameterValue(urlString,"js_callback");
    		DLog.v("Foudn parameters: " + title + " " + message + " " + callback);

    		Popup.actionPopup(getActivity(),
    				title,
    				message,
    				new Runnable() {
    					@Override
    					public void run() {
    						webView.loadUrl("javascript:" + callback);
    					}
    				}, "OK");
    		
    		return true;
    	}
    	
    	/**
    	 * The whole link is percent-encoded into the url parameter of a DOC_VIEWER yc link, so its
    	 * ':' and '/' characters survive as %3A and %2F inside the outer query.
    	 */
    	protected boolean handlePDFUrl(String urlString) {
    		//Uses custom link to view the PDF natively
    		YCUrl url = new YCUrl("yc://feature/DOC_VIEWER/?url="+Uri.encode(urlString));
    		YCUrlResolver.get().resolveUrl(url, getActivity());
    		return true;
    	}
    	
    	/**
    	 * Returns true when the link was handled outside the WebView and false to let the WebView
    	 * load it.
    	 */
    	protected boolean handleStandardUrl(String urlString) {
    		
    		//resolve yc link
    		YCUrl url = new YCUrl(urlString);
    		if (url.isYCLink()) {
    			YCUrlResolver.get().resolveUrl(url, getActivity());
    			return true;
    		}
    		
    		//non-http schemes are handed to the OS
    		if (!urlString.startsWith("http:") && !urlString.startsWith("https:")) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
    			try {
    				startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    				DLog.v("No activity found for url: " + urlString);
    			}
    			return true;
    		}
    		
    		//check html code
    		String target = NetworkUtilities.getQueryParameterValue(currentUrl,"target");
    		if ("_blank".equals(target))
    		{
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
    			// NEW_TASK makes the external viewer open in its own task instead of on top of
    			// this activity's stack.
    			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
    			try {
    				startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    				DLog.v("No activity found for url: " + urlString);
    			}
    			return true;
    		}
    		
    		// Plain http or https links without target=_blank stay in the WebView.
    		return false;
    	}
    	

    	//Intercept our custom url requests to display popups
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

    		DLog.v("WebViewActivity callback shouldOverride for url: " + urlString);
    		
    		// tel and mailto are checked before any YCUrl parsing, so these links never reach the
    		// yc or http branches.
    		if(urlString.startsWith("tel:")) {
    			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));    			
    			try {
    				startActivity(callIntent);
    			} catch (ActivityNotFoundException e) {
    				DLog.v("No activity found for url: " + urlString);
    			}
    			return true;
    		}
    		
    		if (urlString.startsWith("mailto:"))
    		{
    			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlString));
    			try {
    				startActivity(emailIntent);
    			} catch (ActivityNotFoundException e) {
    				DLog.v("No activity found for url: " + urlString);
    			}
    			return true;
    		}
        	
    		YCUrl url = new YCUrl(urlString);

    		// A malformed non-yc URL returns false here, so the WebView handles it and no later
    		// branch runs.
    		if (!url.isYCLink()) {
    			try {
    				currentUrl = new URL(urlString);
    			} catch (MalformedURLException e) {
    				currentUrl = null;
    				e.printStackTrace();
    				return false;
    			}
    		}

    		// JS_ALERT is tested before the general yc branch, so it gets the popup instead of
    		// going to the resolver.
    		if (urlString.startsWith("yc://action/JS_ALERT")) {
    			//user is trying to get the WebViewClient to open an alert
    			DLog.v("FOund callback for popup");
    			return handleJavaScriptAlert(urlString);
    		} else if (url.isYCLink()) {
    			//custom yc link
    			YCUrlResolver.get().resolveUrl(url, getActivity());
    			return true;
    		}  else if (urlString.contains(".pdf")) {
    			//PDF link needs to be handled
    			return handlePDFUrl(urlString);
    		} else if (handleStandardUrl(urlString)) {
    			return true;
    		} else {
    			//Let WebViewClient handle the link
    			return false;
    		}
    	}

    	@Override
    	public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
    		DLog.v("WebViewActivity callback onPageStarted for url: " + urlString);
    		super.onPageStarted(view, urlString, favicon);

    	}

    	@Override
    	public void onPageFinished(WebView view, String urlString) {
    		DLog.v("WebViewActivity callback onPageFinished for url: " + urlString);
    		super.onPageFinished(view, urlString);
    		// Cleared once the page finishes, so a stale link's target parameter is not read for
    		// later navigation.
    		currentUrl = null;

    	}

    	@Override
    	public void onReceivedError(WebView view, int errorCode,
    			String description, String failingUrl) {

    		// Errors are only logged; the WebView shows its own error page.
    		DLog.v("WebView Error: code: " + errorCode + " description: " + description + " failing url: " + failingUrl);
    	}
    }
}
