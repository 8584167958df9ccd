package com.belravel.common.android.util;

import android.os.Handler;

/** The app's cache of full-size images, keeping each one's downloaded bytes for saving. */
public class WallpaperCache {

    private static final ImageCache cache = new ImageCache(24 * 1024 * 1024, 4096, true);

    public static void retreiveImage(Handler handler, String url, ImageCache.ImageCacheListener listener, Object tag) {
        cache.retrieve(handler, url, listener, tag);
    }

    public static byte[] cachedBytesForUrl(String url) {
        return cache.cachedBytes(url);
    }
}
