// Stand-in for the image-chooser library: asks the system for an image and hands back a thumbnail file of it.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the system's image picker; the picked image is scaled down to a thumbnail, written as a
 * JPEG file in the app's cache and its path returned under "intent_image_thumbnail_path" with
 * RESULT_OK. A cancelled pick or an unreadable image returns RESULT_CANCELED.
 */
public class ImageChooserActivity extends Activity {

    public static final String EXTRA_THUMBNAIL_PATH = "intent_image_thumbnail_path";

    private static final String TAG = "ImageChooserActivity";
    private static final int REQUEST_PICK_IMAGE = 294;
    private static final int THUMBNAIL_MAX_SIZE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No image picker available", e);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        String path = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            path = writeThumbnail(data.getData());
        }
        if (path != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_THUMBNAIL_PATH, path);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String writeThumbnail(Uri uri) {
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            image = in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
        if (image == null) {
            return null;
        }
        float scale = Math.min(1f, THUMBNAIL_MAX_SIZE / (float) Math.max(image.getWidth(), image.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(image,
                Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        File file = new File(getCacheDir(), "image_chooser_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
