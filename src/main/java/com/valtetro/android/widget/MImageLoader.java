/*
 * Wraps Picasso behind static helpers that create a shared Picasso instance on first use and then
 * load images into ImageViews, Targets or only the cache. displayImage loads either the URL or,
 * when the URL is empty, a placeholder resource. It waits for an unmeasured view's first pre-draw
 * before loading, and resizes to the view when it is already measured. displayIconForItem picks an
 * item's icon source and falls back to a local icon when a remote image fails. The nested classes
 * supply square-crop, circle, rounded-rect and tint transformations, a callback that hides a
 * progress view, and a Target that sets a view's background.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.R;
import com.valtetro.android.data.Item;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.Arrays;

import okhttp3.OkHttpClient;

public class MImageLoader {

    /**
     * Marks that this class has already tried to install the Picasso singleton, so later calls
     * skip the builder.
     */
    private static boolean initialized = false;

    public static void initImageLoader(Context context) {
        // Uses a default OkHttpClient when the caller does not provide one.
        initImageLoader(context, new OkHttpClient.Builder().build());
    }

    public static void initImageLoader(Context context, OkHttpClient client) {
        // The flag is checked once without the lock and once with it, so only one thread builds
        // and installs the singleton.
        if (!initialized) {
            synchronized (MImageLoader.class) {
                if (!initialized) {
                    try {
                        Picasso picasso = new Picasso.Builder(context)
                                .downloader(new OkHttp3Downloader(client))
                                .build();
                        // setSingletonInstance throws IllegalStateException when a singleton is
                        // already installed. That is caught, and initialized is still set so no
                        // later call tries again.
                        Picasso.setSingletonInstance(picasso);
                    } catch (IllegalStateException ignored) {
                        //when already initialized by another client
                    }
                    initialized = true;
                }
            }
        }
    }

    public static void displayImage(Context context, String url, ImageView imageView,
            int placeholder_error_resId) {
        displayImage(context, url, imageView, placeholder_error_resId, null);
    }

    public static void displayImage(Context context, String url, ImageView imageView,
            int placeholder_error_resId, Callback listener) {
        displayImage(context, url, imageView, placeholder_error_resId, listener, (Transformation[]) null);
    }

    public static void displayImage(Context context, String url, final ImageView imageView,
            int placeholder_error_resId, final Callback listener, Transformation... transformations) {
        // Every entry point initializes first, so callers need no separate setup step.
        initImageLoader(context);
        RequestCreator _requestCreator;
        // For a null or empty URL the placeholder resource is loaded as the image itself, or a
        // transparent color when no placeholder is given (placeholder_error_resId == 0).
        if (TextUtils.isEmpty(url)) {
            if (placeholder_error_resId != 0) {
                _requestCreator = Picasso.with(context).load(placeholder_error_resId);
            } else {
                _requestCreator = Picasso.with(context).load(android.R.color.transparent);
            }
        } else {
            _requestCreator = Picasso.with(context).load(url);
        }
        // 0 means no placeholder or error image; any other id is used for both.
        if (placeholder_error_resId != 0) {
            _requestCreator.placeholder(placeholder_error_resId).error(placeholder_error_resId);
        }
        if (transformations != null) {
            _requestCreator.transform(Arrays.asList(transformations));
        }
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // A view with zero width or height has not been laid out yet, so there is no size to
        // resize to.
        if (width == 0 || height == 0) {
            // Not measured yet: wait for the first pre-draw pass before loading
            final RequestCreator requestCreator = _requestCreator;
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (imageView == null) {
                        return true;
                    }
                    ViewTreeObserver observer = imageView.getViewTreeObserver();
                    if (!observer.isAlive()) {
                        return true;
                    }
                    int width = imageView.getWidth();
                    int height = imageView.getHeight();
                    // Loading waits only while both dimensions are non-positive; one positive
                    // dimension is enough to go ahead.
                    if (width <= 0 && height <= 0) {
                        return true;
                    }
                    // The listener removes itself before loading so the request runs once. This
                    // deferred path loads without resize.
                    observer.removeOnPreDrawListener(this);
                    requestCreator.into(imageView, listener);
                    // Returning true lets the current frame draw whether or not the load has
                    // started.
                    return true;
                }
            });
        } else {
            // A measured 120x80 view gets a decode scaled to fit inside 120x80 with its aspect
            // ratio kept.
            _requestCreator.resize(width, height).centerInside();
            _requestCreator.into(imageView, listener);
        }
    }

    public static void loadImage(Context context, String url, int placeholder_error_resId) {
        loadImage(context, url, placeholder_error_resId, (Callback) null);
    }

    public static void loadImage(Context context, String url, int placeholder_error_resId, Callback listener) {
        initImageLoader(context);
        RequestCreator _requestCreator;
        if (TextUtils.isEmpty(url)) {
            if (placeholder_error_resId != 0) {
                _requestCreator = Picasso.with(context).load(placeholder_error_resId);
            } else {
                _requestCreator = Picasso.with(context).load(android.R.color.transparent);
            }
        } else {
            _requestCreator = Picasso.with(context).load(url);
        }
        if (placeholder_error_resId != 0) {
            _requestCreator.placeholder(placeholder_error_resId).error(placeholder_error_resId);
        }
        // fetch downloads and caches the image without showing it anywhere; the listener reports
        // the outcome.
        _requestCreator.fetch(listener);
    }

    public static void loadImage(Context context, String url, int placeholder_error_resId, Target target) {
        initImageLoader(context);
        RequestCreator _requestCreator;
        if (TextUtils.isEmpty(url)) {
            if (placeholder_error_resId != 0) {
                _requestCreator = Picasso.with(context).load(placeholder_error_resId);
            } else {
                _requestCreator = Picasso.with(context).load(android.R.color.transparent);
            }
        } else {
            _requestCreator = Picasso.with(context).load(url);
        }
        if (placeholder_error_resId != 0) {
            _requestCreator.placeholder(placeholder_error_resId).error(placeholder_error_resId);
        }
        // The caller must keep its own reference to the target, because Picasso keeps only a weak
        // reference to Targets.
        _requestCreator.into(target);
    }

    public static void displayIconForItem(Context context, ImageView imageView, Item item) {
        displayIconForItem(context, imageView, item, 0, null);
    }

    public static void displayIconForItem(Context context, ImageView imageView, Item item, int placeholder_error_resId) {
        displayIconForItem(context, imageView, item, placeholder_error_resId, null);
    }

    /**
     * Chooses an icon source in this order: for MIXER items, the mixer icon URL or a blank bottle;
     * for other items, the first image URL or the local icon from AppUtil.getIconRes. getType must
     * not return null here.
     */
    public static void displayIconForItem(Context context, ImageView imageView, Item item, int placeholder_error_resId, Callback listener) {
        // Resolved up front because the non-mixer paths use it either as the direct image or as
        // the error fallback.
        int resId = AppUtil.getIconRes(item.getImage(), context);
        if (item.getType().equals("MIXER")) {
            if (TextUtils.isEmpty(item.getMixer_icon_url())) {
                // The blank bottle load ignores placeholder_error_resId.
                Picasso.with(context).load(R.drawable.blank_bottle_yellow).into(imageView, listener);
            } else {
                displayImage(context, item.getMixer_icon_url(), imageView, placeholder_error_resId, listener);
            }
        } else {
            if (item.getImages() != null && !item.getImages().isEmpty()) {
                // Only the first image is shown. The wrapping callback swaps in the local icon if
                // that load fails and then forwards the result to the caller's listener.
                displayImage(context, item.getImages().get(0).getImage(), imageView, placeholder_error_resId,
                        new DefaultItemIconOnErrorCallback(imageView, resId, listener));
            } else {
                Picasso.with(context).load(resId).into(imageView, listener);
            }
        }
    }

    /**
     * Shows the item's default icon when loading its image fails.
     */
    private static class DefaultItemIconOnErrorCallback implements Callback {
        private final ImageView imageView;
        /**
         * Local drawable shown in place of a remote image that failed to load.
         */
        private final int fallbackIconRes;
        /**
         * Caller's callback; it may be null and is told the result after the fallback is applied.
         */
        private final Callback wrappedCallback;

        DefaultItemIconOnErrorCallback(ImageView imageView, int fallbackIconRes) {
            this(imageView, fallbackIconRes, null);
        }

        DefaultItemIconOnErrorCallback(ImageView imageView, int fallbackIconRes, Callback wrappedCallback) {
            this.imageView = imageView;
            this.fallbackIconRes = fallbackIconRes;
            this.wrappedCallback = wrappedCallback;
        }

        @Override
        public void onSuccess() {
            if (wrappedCallback != null) {
                wrappedCallback.onSuccess();
            }
        }

        @Override
        public void onError() {
            // Replaces whatever the failed request left in the view with the item's own icon
            // before the wrapped callback runs.
            imageView.setImageResource(fallbackIconRes);
            if (wrappedCallback != null) {
                wrappedCallback.onError();
            }
        }
    }

    /**
     * Crops the centered square of the source and masks it to a circle.
     */
    public static class CircleTransformation implements Transformation {

        private final Paint paint = new Paint();

        public CircleTransformation() {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setColor(Color.parseColor("#BAB399"));
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // For a 300x200 source, size is 200 and srcRect is (50, 0, 250, 200), the middle
            // square.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            // Starts from a fully transparent canvas so the pixels outside the circle stay
            // transparent.
            canvas.drawARGB(0, 0, 0, 0);
            Rect targetRect = new Rect(0, 0, size, size);
            Rect srcRect = new Rect(
                    (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2,
                    (source.getWidth() + size) / 2,
                    (source.getHeight() + size) / 2);
            paint.setXfermode(null);
            float center = 0.5f * size;
            // The circle only marks the area to keep; its color is covered by the source pixels
            // drawn next.
            canvas.drawCircle(center, center, center, paint);
            // SRC_IN draws the source only where the circle has already painted, which clips the
            // bitmap to the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, srcRect, targetRect, paint);
            // Picasso requires a transform that returns a new bitmap to recycle the source.
            source.recycle();
            return target;
        }

        @Override
        public String key() {
            // The key takes no parameters, so every circle result for the same request shares one
            // cache entry.
            return "CircleTransformation";
        }

    }

    /**
     * Same centered square crop as the circle transform, but masked to a rectangle with rounded
     * corners of the given radius in pixels.
     */
    public static class RoundRectTransformation implements Transformation {

        private final Paint paint = new Paint();
        private final int radius;

        public RoundRectTransformation(int radius) {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setColor(Color.parseColor("#BAB399"));
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            canvas.drawARGB(0, 0, 0, 0);
            RectF targetRect = new RectF(0.0F, 0.0F, size, size);
            Rect srcRect = new Rect(
                    (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2,
                    (source.getWidth() + size) / 2,
                    (source.getHeight() + size) / 2);
            paint.setXfermode(null);
            // With radius 16, each corner of the square is rounded with a 16-pixel radius; radius
            // 0 keeps the corners square.
            canvas.drawRoundRect(targetRect, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, srcRect, targetRect, paint);
            source.recycle();
            return target;
        }

        @Override
        public String key() {
            // The radius is part of the key, so results with different radii are cached apart.
            return "RoundRectTransformation#" + radius;
        }

    }

    /**
     * Copies the source and paints one color over all of it.
     */
    public static final class ColorTintTransformation implements Transformation {
        private final Paint mPaint;

        public ColorTintTransformation(int color) {
            mPaint = new Paint();
            mPaint.setColor(color);
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            canvas.drawBitmap(source, 0, 0, null);
            // drawPaint fills the whole bitmap using the default SRC_OVER mode, so the color's
            // alpha sets how strong the tint is; a fully opaque color hides the image.
            canvas.drawPaint(mPaint);
            source.recycle();
            return target;
        }

        @Override
        public String key() {
            // For example, the color 0x80FF0000 gives the key "ColorTintTransformation#80ff0000",
            // so each tint color gets its own cache entry.
            return "ColorTintTransformation#" + Integer.toHexString(mPaint.getColor());
        }

    }

    /**
     * Hides the given view, such as a loading spinner, whether the load succeeds or fails.
     */
    public static final class HideOnFinishCallback implements Callback {

        private final View mView;

        public HideOnFinishCallback(View view) {
            mView = view;
        }

        @Override
        public void onSuccess() {
            mView.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            mView.setVisibility(View.GONE);
        }

    }

    /**
     * Loads an image into a view's background. The target is kept in the view's tag
     * while loading and removed from it once loading ends.
     */
    public static class ViewBackgroundTarget implements Target, View.OnAttachStateChangeListener {

        /**
         * View whose background is replaced.
         */
        private final View mTargetView;
        /**
         * Tracks whether the view is in a window. Results that arrive while it is detached are
         * dropped.
         */
        private boolean mAttached = false;

        public ViewBackgroundTarget(View targetView) {
            mTargetView = targetView;
            // The tag keeps a strong reference to this target while the load runs, since Picasso
            // holds Targets only weakly.
            mTargetView.setTag(R.id.m_image_loader_view_background_target, this);
            mTargetView.addOnAttachStateChangeListener(this);
            // A window token is present only when the view is attached.
            mAttached = mTargetView.getWindowToken() != null;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The background is set only while the view is attached. mAttached starts from the
            // view's state at construction and then follows attach and detach events.
            if (mAttached) {
                setBackground(new BitmapDrawable(mTargetView.getResources(), bitmap));
            }
            // Clean-up runs after a load succeeds or fails, not after the placeholder step, so the
            // target stays referenced until the load ends.
            cleanUp();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (mAttached) {
                setBackground(errorDrawable);
            }
            cleanUp();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            if (mAttached) {
                setBackground(placeHolderDrawable);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            mAttached = true;
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            mAttached = false;
        }

        private void setBackground(Drawable drawable) {
            // setBackground exists from API 16 (JELLY_BEAN); older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTargetView.setBackground(drawable);
            } else {
                mTargetView.setBackgroundDrawable(drawable);
            }
        }

        private void cleanUp() {
            // Removes the attach listener and releases the tag reference, so the view no longer
            // keeps this target alive.
            mTargetView.removeOnAttachStateChangeListener(this);
            mTargetView.setTag(R.id.m_image_loader_view_background_target, null);
        }

        /**
         * Two targets for the same view are equal, so Picasso treats a new background request for
         * a view as replacing the earlier one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ViewBackgroundTarget that = (ViewBackgroundTarget) o;
            return mTargetView.equals(that.mTargetView);
        }

        @Override
        public int hashCode() {
            return mTargetView.hashCode();
        }

    }

    /**
     * Crops the centered square of the source at its original resolution without scaling.
     */
    public static class CropSquareTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            // For a 400x300 source, size is 300, x is 50 and y is 0.
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers all of it (already
            // square). The source is recycled only when a new bitmap was made.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "CropSquareTransformation";
        }

    }

}
