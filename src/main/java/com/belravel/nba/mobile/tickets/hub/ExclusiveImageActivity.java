/*
 * Shows one image, named by URL in the launching intent, to a user authorized through
 * TicketmasterManager; without authorization it opens the login screen and closes. The image comes
 * from ThumbnailCache when already cached and is otherwise fetched into the view. The title-bar
 * download button asks for confirmation and fetches the image through WallpaperCache. A background
 * thread then writes the cached bytes to a new JPEG under the external storage media directory,
 * and each outcome is reported in a popup.
 */
package com.belravel.nba.mobile.tickets.hub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.belravel.common.android.activity.landscape.LandscapeEligibleActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.ImageCache;
import com.belravel.common.android.util.MediaFileScanner;
import com.belravel.common.android.util.Popup;
import com.belravel.common.android.util.ThumbnailCache;
import com.belravel.common.android.util.WallpaperCache;
import com.belravel.common.android.util.config.BaseConfig;
import com.belravel.nba.mobile.ticketmaster.TicketmasterLoginActivity;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;
import com.belravel.nba.mobile.util.ImageCacheSetter;
import com.belravel.nba.mobileapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExclusiveImageActivity extends LandscapeEligibleActivity implements View.OnClickListener {

    /**
     * Intent extra keys for the image URL and the title; an absent extra leaves its field null.
     */
    public static final String EXTRA_IMAGE_URL = "Exclusive image activity image url";
    public static final String EXTRA_TITLE = "Exclusive image activity title";

    private String imageUrl;
    private String title;

    private ImageView image;

    private View dlButton;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Extras are read before super.onCreate, so the fields are already set if the base class
        // builds views or the title bar during that call.
        imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL);
        title = intent.getStringExtra(EXTRA_TITLE);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // An unauthorized user is sent to login and this activity finishes. The login screen is
        // started without a result, so nothing here reacts to its outcome. super.onStart still
        // runs on both paths because Android requires it.
        if (!TicketmasterManager.isAuthorized()) {
            Intent intent = new Intent(this, TicketmasterLoginActivity.class);
            startActivity(intent);
            finish();
        }
        
        super.onStart();
    }

    @Override
    protected void populateViews() {
        setContentView(R.layout.exclusive_image_activity);
        
        image = (ImageView) findViewById(R.id.exclusive_image_photo);

        // A cached thumbnail is formatted into the view at once. Otherwise ImageCacheSetter
        // receives the download for this view, with the URL as the tag.
        if (ThumbnailCache.containsImageForUrl(imageUrl)) {
            format.formatImageView(image, ThumbnailCache.cachedImageForUrl(imageUrl), true);
        }
        else {
            ThumbnailCache.retreiveImage(null, imageUrl, new ImageCacheSetter(image), imageUrl);
        }
    }

    @Override
    protected void populateTitlebar() {
        super.populateTitlebar();

        setTitle(title);

        dlButton = titlebar.setRightIconButton(R.drawable.icon_downloads, this, BaseConfig.RESOURCE_VERSION);
        // Gives the inner icon a spoken description for accessibility.
        dlButton.findViewById(R.id.view_button_titlebar_icon).setContentDescription(getString(R.string.acc_titlebar_button_download));
        dlButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(dlButton)) {
            // The OK runnable starts the download. The Cancel runnable does nothing, so dismissing
            // only closes the popup.
            Popup.actionPopup(this, "Save Image", "Would you like to save this image to your device?", new Runnable() {
                @Override
                public void run() {
                    postShowSpinner();
                    // The bitmap only signals that the fetch worked. save then reads the raw bytes
                    // from WallpaperCache by URL, so it relies on the cache holding them for
                    // imageUrl.
                    WallpaperCache.retreiveImage(mainHandler, imageUrl, new ImageCache.ImageCacheListener() {
                        @Override
                        public void onImageRetreived(String url, Bitmap bitmap, Object tag) {
                            postHideSpinner();
                            if (bitmap != null) {
                                save(imageUrl);
                            }
                            else {
                                Popup.popup(ExclusiveImageActivity.this, "Problem Downloading Image",
                                        "There was a problem downloading the image.  Please try again.");
                            }
                        }
                    }, new Object());
                }
            }, "OK", new Runnable() {
                @Override
                public void run() {
                }
            }, "Cancel");
        }
    }
    
    private void save(String url) {
        // The spinner is shown directly, and the bytes are fetched before the thread starts, so
        // the thread only writes the file.
        super.showSpinner();
        final byte[] data = WallpaperCache.cachedBytesForUrl(url);

        Thread t = new Thread() {
            public void run() {
                saveResultImageSync(data);
            }
        };

        t.start();
    }

    private void saveResultImageSync(byte[] data) {

        // Missing bytes end the save early with a popup. The spinner is hidden here because the
        // final hide below is skipped.
        if (data == null) {
            Popup.popup(this, "Unable to Save Image", "There was a problem saving the image.  Please try again.");
            super.postHideSpinner();
            return;
        }

        String status = Environment.getExternalStorageState();
        DLog.v("...External Storage state: " + status);

        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;

        // Only MEDIA_MOUNTED lets the save go ahead. A read-only mount counts as available but not
        // writeable, so it fails the check below.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to
            //  know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, getResources().getString(R.string.media_directory_name));
            // The current time in milliseconds forms the name, so a save at 1234567 ms would write
            // image1234567.jpg.
            String suffix = String.valueOf(System.currentTimeMillis());


            File file = new File(dir, "image" + suffix + ".jpg");

            try {
                // The result of mkdirs is not checked. If the directory cannot be made, opening
                // the stream throws IOException, which the catch below reports.
                dir.mkdirs();

                DLog.v("...Attempting to save file to : " + file.getAbsolutePath());

                OutputStream fOut = new FileOutputStream(file);
                // The finally block closes the stream even when write throws; the exception still
                // reaches the catch.
                try {
                    fOut.write(data);
                } finally {
                    fOut.close();
                }

                MediaFileScanner client = new MediaFileScanner(this, file);
                client.scanFile();

                Popup.popupAndPop(this, "Image Saved",
                        "The image has been successfully saved to your " + getResources().getString(R.string.media_directory_name) + " media directory.");

            } catch (IOException e) {
                // This path logs and shows a popup. The spinner is still hidden below.
                DLog.v("ExternalStorage Error writing " + file + ": " + e.getMessage());
                Popup.popup(this, "Unable to Save Image", "There was a problem saving the image.  Please try again.");
            }
        } else {
            DLog.v("Device storage media unavailable: state:" + status);
            Popup.popup(this, "Unable to Save Image",
                    "Device storage media is currently unavailable.  Please check your removable media card and try again.");
        }

        // Reached after success, IOException or unavailable storage, so the spinner is hidden on
        // every path except the early null return, which hides it itself.
        super.postHideSpinner();
    }

    @Override
    protected int getAnalyticsMajorResource() {
        return R.string.analytics_res_major_exclusive_image;
    }
}
