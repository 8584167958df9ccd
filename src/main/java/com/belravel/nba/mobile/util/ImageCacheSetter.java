package com.belravel.nba.mobile.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belravel.common.android.util.ImageCache;

/** Puts a retrieved image into its view; a failed retrieval leaves the view as it was. */
public class ImageCacheSetter implements ImageCache.ImageCacheListener {

    private final ImageView imageView;

    public ImageCacheSetter(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onImageRetreived(String url, Bitmap bitmap, Object tag) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
