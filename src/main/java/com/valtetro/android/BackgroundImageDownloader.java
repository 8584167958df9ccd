/*
 * Gathers image addresses on the AsyncTask's background thread, then loads them one after another
 * through MImageLoader.loadImage. Each item's gallery images, its own image and mixer icon, and
 * the images of its additional items all go into one set. The set is walked only after every item
 * has been read. A cancel request is checked before each load.
 */
package com.valtetro.android;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.Image;
import com.valtetro.android.data.Item;
import com.valtetro.android.widget.MImageLoader;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fetches the images of the given items (their pictures, mixer icons and option pictures) into
 * the image cache, so the menu can show them later without the network. The result is how many
 * distinct images were asked for.
 */
public class BackgroundImageDownloader extends AsyncTask<Item, Void, Integer> {

    private final Context mContext;

    public BackgroundImageDownloader(Context context) {
        // The application context is kept, so the task never holds the screen that created it.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Item... items) {
        // A LinkedHashSet stores an address shared by several items or options only once and keeps
        // the order the items were walked in.
        Set<String> urls = new LinkedHashSet<String>();
        for (Item item : items) {
            if (item == null) {
                continue;
            }
            if (item.getImages() != null) {
                for (Image image : item.getImages()) {
                    addUrl(urls, image != null ? image.getImage() : null);
                }
            }
            addUrl(urls, item.getImage_url());
            addUrl(urls, item.getMixer_icon_url());
            if (item.getAdditional_items() != null) {
                for (AdditionalItem additionalItem : item.getAdditional_items()) {
                    if (additionalItem.getImages() != null) {
                        for (Image image : additionalItem.getImages()) {
                            addUrl(urls, image != null ? image.getImage() : null);
                        }
                    }
                }
            }
        }
        // Cancelling stops further loads but still returns the full set size, so the result counts
        // addresses gathered, not images actually loaded.
        for (String url : urls) {
            if (isCancelled()) {
                break;
            }
            MImageLoader.loadImage(mContext, url, 0);
        }
        return urls.size();
    }

    private static void addUrl(Set<String> urls, String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            urls.add(url);
        }
    }
}
