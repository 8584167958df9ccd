package com.belravel.common.android.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/** Puts content into views the app's way. */
public class ViewFormatter {

    /** Shows the bitmap, whole inside the view when {@code fitInside}, else filling it. */
    public void formatImageView(ImageView image, Bitmap bitmap, boolean fitInside) {
        image.setScaleType(fitInside ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);
    }
}
