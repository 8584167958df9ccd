/*
 * Each instance keeps decoded bitmaps, and the downloaded bytes when keepBytes is set, in LRU
 * caches keyed by URL and bounded in bytes. All instances share one OkHttp client and three worker
 * threads. retrieve answers from the bitmap cache when it can; otherwise it downloads on a worker,
 * decodes with subsampling and caches the result. In both cases the listener is called through a
 * handler post.
 */
package com.belravel.common.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A memory cache of downloaded images, each decoded to at most {@code maxSide} pixels a side, and
 * of their bytes when asked to keep them. Downloads run on workers; the answer goes to the handler
 * given (the main thread's when null), with a null bitmap when the download or decoding failed.
 */
public class ImageCache {

    public interface ImageCacheListener {
        void onImageRetreived(String url, Bitmap bitmap, Object tag);
    }

    /**
     * At most three downloads run at once across all caches; further ones wait in the queue.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(3);
    private static final OkHttpClient client = new OkHttpClient();

    private final LruCache<String, Bitmap> bitmaps;
    private final LruCache<String, byte[]> bytes;
    private final int maxSide;

    public ImageCache(int maxBytes, int maxSide, boolean keepBytes) {
        this.maxSide = maxSide;
        // maxBytes bounds each cache on its own, so with bytes kept the total can reach twice
        // that.
        bitmaps = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes count bitmap bytes, not entries: a 1000×500 ARGB_8888 bitmap counts
                // 2000000.
                return value.getByteCount();
            }
        };
        bytes = !keepBytes ? null : new LruCache<String, byte[]>(maxBytes) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
    }

    public boolean contains(String url) {
        return cachedImage(url) != null;
    }

    public Bitmap cachedImage(String url) {
        return url == null ? null : bitmaps.get(url);
    }

    public byte[] cachedBytes(String url) {
        return url == null || bytes == null ? null : bytes.get(url);
    }

    public void retrieve(Handler handler, final String url, final ImageCacheListener listener, final Object tag) {
        final Handler answer = handler != null ? handler : new Handler(Looper.getMainLooper());
        final Bitmap cached = cachedImage(url);
        if (cached != null) {
            // Even a hit is posted, so the listener always runs later, on the handler's thread.
            answer.post(() -> listener.onImageRetreived(url, cached, tag));
            return;
        }
        workers.execute(() -> {
            final Bitmap bitmap = download(url);
            answer.post(() -> listener.onImageRetreived(url, bitmap, tag));
        });
    }

    private Bitmap download(String url) {
        if (url == null) {
            return null;
        }
        // A malformed URL makes OkHttp throw IllegalArgumentException, which is caught below like
        // network errors.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                DLog.v("ImageCache", "HTTP " + response.code() + " for " + url);
                return null;
            }
            byte[] data = response.body().bytes();
            Bitmap bitmap = decode(data);
            // Undecodable data is neither cached nor kept as bytes, and the listener gets null.
            if (bitmap != null) {
                bitmaps.put(url, bitmap);
                if (bytes != null) {
                    bytes.put(url, data);
                }
            }
            return bitmap;
        } catch (IOException | IllegalArgumentException e) {
            DLog.e("Could not download " + url, e);
            return null;
        }
    }

    /** Decodes at the smallest power-of-two reduction that brings both sides within maxSide. */
    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Integer division: a 3000×2000 image with maxSide 1024 gives 3000, then 1500, then 750,
        // so sample ends at 4. If the bounds can't be read, the sides are -1 and sample stays 1.
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // The second pass decodes the pixels at that reduction.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
