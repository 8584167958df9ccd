/*
 * Static front over one shared ImageCache for small images; checks, synchronous reads and
 * asynchronous retrievals all go to that single instance, keyed by url.
 */
package com.belravel.common.android.util;

import android.graphics.Bitmap;
import android.os.Handler;

/** The app's cache of small images: at most 640 pixels a side. */
public class ThumbnailCache {

    /**
     * Built with false as the last argument, where WallpaperCache passes true to keep each
     * download's bytes.
     */
    private static final ImageCache cache = new ImageCache(8 * 1024 * 1024, 640, false);

    public static boolean containsImageForUrl(String url) {
        return cache.contains(url);
    }

    public static Bitmap cachedImageForUrl(String url) {
        return cache.cachedImage(url);
    }

    public static void retreiveImage(Handler handler, String url, ImageCache.ImageCacheListener listener, Object tag) {
        cache.retrieve(handler, url, listener, tag);
    }
}
