/*
 * Turns a remote image into a map marker icon in three steps. Picasso downloads the image and
 * center-crops it to the marker image size, then a MarkerTarget hands the bitmap to a single
 * background thread. That thread paints it over a local background drawable, and the finished
 * bitmap is posted back through a Handler to call setIcon. mTargets keeps each pending target
 * reachable until Picasso reports success or failure, and onDestroyView shuts the executor down so
 * late results are dropped.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.valtetro.android.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapMarkerImageLoader {
    private List<com.squareup.picasso.Transformation> mTransformations = null;
    private final Context mContext;

    /**
     * Edge length in pixels of the square bitmap that each composed icon is drawn into.
     */
    private final int markerSize;

    /**
     * The loaded image is painted as a square of this side, offset from the icon's top-left corner
     * by the two margins below.
     */
    private final int markerIconSize;
    private final int markerIconMarginLeft;
    private final int markerIconMarginTop;

    private final Handler mMainThreadHandler;

    /**
     * Strong references to in-flight targets, because Picasso holds a Target only weakly and a
     * pending load could otherwise be garbage collected before it delivers. Access is guarded by
     * synchronizing on the set itself.
     */
    private final HashSet<MarkerTarget> mTargets;
    /**
     * One worker thread, so icons are composed one at a time in the order their images arrive.
     */
    private final ExecutorService mMarkerIconGenerator;

    public MapMarkerImageLoader(Context context) {
        mContext = context;

        mMarkerIconGenerator = Executors.newSingleThreadExecutor();
        mTargets = new HashSet<>();

        markerSize = mContext.getResources().getDimensionPixelSize(R.dimen.restaurant_marker_size);
        markerIconSize = context.getResources().getDimensionPixelSize(R.dimen.restaurant_marker_image_size);
        markerIconMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_image_margin_left);
        markerIconMarginTop = context.getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_image_margin_top);

        // Handler() binds to the looper of the thread running this constructor. The loader must
        // therefore be built on the main thread for setIcon to run there, as Google Maps requires.
        mMainThreadHandler = new Handler();
    }

    public MapMarkerImageLoader(Context context, List<com.squareup.picasso.Transformation> transformations) {
        this(context);
        this.mTransformations = transformations;
    }

    /**
     * Replaces any pending target for the same marker and resource: HashSet.add keeps an existing
     * equal element, so the old one is removed first to store the new instance. resId is Picasso's
     * placeholder and error image and also the background the image is painted onto.
     */
    public void setupMarkerIcon(Marker marker, String iconUrl, int resId) {
        final MarkerTarget target = new MarkerTarget(marker, resId);
        synchronized (mTargets) {
            mTargets.remove(target);
            mTargets.add(target);
            MImageLoader.initImageLoader(mContext);

            RequestCreator requestCreator = Picasso.with(mContext).load(iconUrl)
                                        .resizeDimen(R.dimen.restaurant_marker_image_size, R.dimen.restaurant_marker_image_size)
                                        .centerCrop()
                                        .placeholder(resId)
                                        .error(resId);
            if (mTransformations != null) {
                requestCreator.transform(mTransformations);
            }

            // Picasso can call back on this thread straight away when the image is in its memory
            // cache. The target's own synchronized block then re-enters this lock, which Java
            // allows.
            requestCreator.into(target);
        }
    }

    public void onDestroyView() {
        // Shutting down first discards queued compositions. Any setIcon call already posted then
        // sees isShutdown and leaves the marker alone.
        mMarkerIconGenerator.shutdownNow();
        clearTargets();
    }

    /**
     * Marks every pending target invalid so a later onBitmapLoaded composes nothing, then forgets
     * them. The executor stays usable, so new setupMarkerIcon calls still work.
     */
    public void clearTargets() {
        synchronized (mTargets) {
            for (MarkerTarget target : mTargets) {
                target.invalidate();
            }
            mTargets.clear();
        }
    }

    private class MarkerTarget implements Target {
        private final Marker marker;
        private final int backgroundDrawableResId;
        /**
         * Volatile because invalidate and the Picasso callback may run on different threads.
         */
        private volatile boolean valid = true;

        public MarkerTarget(Marker marker, int backgroundDrawableResId) {
            this.marker = marker;
            this.backgroundDrawableResId = backgroundDrawableResId;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // A bitmap arriving after shutdown or clearTargets is dropped, but the target still
            // removes itself from the set below.
            if (!mMarkerIconGenerator.isShutdown() && valid) {
                mMarkerIconGenerator.execute(new ImageToMarkerRunnable(bitmap, marker, backgroundDrawableResId));
            }

            synchronized (mTargets) {
                mTargets.remove(this);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            synchronized (mTargets) {
                mTargets.remove(this);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        /**
         * Equality by marker and background resource is what lets setupMarkerIcon find and replace
         * an earlier request for the same marker.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MarkerTarget target = (MarkerTarget) o;

            if (backgroundDrawableResId != target.backgroundDrawableResId) return false;
            if (!marker.equals(target.marker)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = marker.hashCode();
            result = 31 * result + backgroundDrawableResId;
            return result;
        }

        private void invalidate() {
            valid = false;
        }
    }

    private class ImageToMarkerRunnable implements Runnable {
        /**
         * Held weakly so a queued composition does not keep a removed marker alive; if the marker
         * is collected, the icon is not applied.
         */
        private final WeakReference<Marker> markerRef;
        private final Bitmap loadedImage;
        private final int backgroundDrawableResId;

        ImageToMarkerRunnable(final Bitmap loadedImage, final Marker marker, final int backgroundDrawableResId) {
            this.loadedImage = loadedImage;
            markerRef = new WeakReference<Marker>(marker);
            this.backgroundDrawableResId = backgroundDrawableResId;
        }

        @Override
        public void run() {
            // ARGB_8888 gives the new bitmap an alpha channel, so areas left undrawn stay
            // transparent.
            final Bitmap markerIcon = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
            Canvas markerCanvas = new Canvas(markerIcon);

            // The resource must decode to a BitmapDrawable or this cast fails; its bitmap is drawn
            // unscaled at the origin.
            BitmapDrawable backgroundDrawable = (BitmapDrawable) mContext.getResources().getDrawable(backgroundDrawableResId);
            markerCanvas.drawBitmap(backgroundDrawable.getBitmap(), 0, 0, null);

            // Picasso resized the image to the same marker image size, so this source rectangle
            // covers the whole image. With a size of 40 and margins 4 and 6, the image lands at
            // (4, 6) to (44, 46).
            Rect srcRect = new Rect(0, 0, markerIconSize, markerIconSize);
            Rect dstRect = new Rect(markerIconMarginLeft, markerIconMarginTop,
                    markerIconMarginLeft + markerIconSize, markerIconMarginTop + markerIconSize);

            markerCanvas.drawBitmap(loadedImage, srcRect, dstRect, null);

            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread because onDestroyView may have run between
                    // posting and running.
                    if (!mMarkerIconGenerator.isShutdown()) {
                        Marker marker = markerRef.get();
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                        }
                    }
                }
            });

        }
    }
}
