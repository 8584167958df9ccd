/*
 * Shows a barcode image along with an optional headline, body text, header and footer images and
 * cardholder name, all chosen by intent extras read before super.onCreate. populateViews fills
 * these in and loads the barcode from a URL extra or from a URL built from the sign-on server
 * resource. The barcode loads through a dedicated Picasso instance whose OkHttp client adds the
 * cached access ticket as a header to each request. A failed barcode load shows an error dialog
 * whose OK button finishes the activity. The barcode frame follows the finger while dragged and
 * slides to the parent's origin on release. onDestroy shuts the dedicated Picasso down.
 */
package com.belravel.nba.mobile.tickets.hub;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Callback;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.belravel.common.android.ui.menu.YinzMenuActivity;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.ImageCache;
import com.belravel.common.android.util.ResourceCache;
import com.belravel.nba.mobile.accounts.BelravelAccountManager;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;
import com.belravel.nba.mobile.util.config.Config;
import com.belravel.nba.mobileapp.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class STHBarcodeActivity extends YinzMenuActivity implements ImageCache.ImageCacheListener, View.OnTouchListener {

    public static final String BARCODE_URL = "barcode url for item";
    public static final String BARCODE_HEADLINE = "barcode headline for item";
    public static final String BARCODE_TEXT = "barcode text for item";

    public static final String BARCODE_HEADER_URL = "barcode header url for item";
    public static final String BARCODE_FOOTER_URL = "barcode footer url for item";
    /**
     * Despite its name, this key carries a boolean, read below as whether to show the signed-in
     * user's full name.
     */
    public static final String BARCODE_CARDHOLDER_TEXT = "barcode cardholder name for item";

    private String title;
    private ImageView barcode;
    private TextView barcodeAccountName;

    /**
     * A null base URL after onCreate means no URL extra was given, and populateViews then builds
     * the default barcode address.
     */
    String barCodeBaseUrl;
    private String headline;
    private String text;
    String headerUrl;
    String footerUrl;
    private boolean showCardHolderName = false;
    /**
     * Held so that onDestroy can shut down this instance.
     */
    private Picasso barcodePicasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title extra uses a literal key, not one of the constants above. When it is absent,
        // the title bar shows an empty string.
        title = getIntent().getStringExtra("Ticket hub home activity title");
        // Each hasExtra check keeps a field at its default, null or false, when the extra is
        // missing.
        if (getIntent().hasExtra(BARCODE_URL)) {
            barCodeBaseUrl = getIntent().getStringExtra(BARCODE_URL);
        }
        if (getIntent().hasExtra(BARCODE_HEADLINE)) {
            headline = getIntent().getStringExtra(BARCODE_HEADLINE);
        }
        if (getIntent().hasExtra(BARCODE_TEXT)) {
            text = getIntent().getStringExtra(BARCODE_TEXT);
        }
        if (getIntent().hasExtra(BARCODE_HEADER_URL)) {
            headerUrl = getIntent().getStringExtra(BARCODE_HEADER_URL);
        }
        if (getIntent().hasExtra(BARCODE_FOOTER_URL)) {
            footerUrl = getIntent().getStringExtra(BARCODE_FOOTER_URL);
        }
        if (getIntent().hasExtra(BARCODE_CARDHOLDER_TEXT)) {
            showCardHolderName = getIntent().getBooleanExtra(BARCODE_CARDHOLDER_TEXT, false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void populateTitlebar() {
        super.populateTitlebar();

        String pageTitle = title != null ? title : "";
        setTitle(pageTitle);
        DLog.v("SET PAGE TITLE: Discount Barcode");
    }

    /**
     * Only a tag that is an ImageView receives the bitmap and is made visible; the spinner is
     * hidden whatever the tag.
     */
    @Override
    public void onImageRetreived (final String urlStr, final Bitmap bitmap, Object tagObject){
        if (tagObject instanceof ImageView) {
            ImageView imageview = (ImageView) tagObject;
            imageview.setImageBitmap(bitmap);
            imageview.setVisibility(View.VISIBLE);
            DLog.v("SSO|Ticketmaster", "returned with barcode, setting now");
        }
        hideSpinner();
    }

    /**
     * Offset from the finger's raw screen position to the dragged view's position. It is set on
     * ACTION_DOWN and reused by each ACTION_MOVE.
     */
    float dX;
    float dY;

    @Override
    protected void populateViews() {
        super.populateViews();

        setContentView(R.layout.activity_sthbarcode);
        barcode = (ImageView) findViewById(R.id.barcode);
        barcodeAccountName = (TextView) findViewById(R.id.barcode_account_name);

        // The headline and its divider, and below them the body text and its divider, become
        // visible only for non-empty text; otherwise they keep the visibility the layout gives
        // them.
        if (!TextUtils.isEmpty(headline)) {
            TextView headlineTextView = (TextView) findViewById(R.id.barcode_headline);
            headlineTextView.setText(headline);
            headlineTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.barcode_top_divider).setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView) findViewById(R.id.barcode_page_text);
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            findViewById(R.id.barcode_bottom_divider).setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(headerUrl)) {
            final ImageView imageView = (ImageView) findViewById(R.id.barcode_header_image);
            // Picasso holds targets weakly: the view keeps this one until its bitmap arrives.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The header view is shown only once its bitmap arrives; a failed load leaves
                    // it as the layout set it.
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    //noop
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    //noop
                }
            };
            imageView.setTag(target);
            // The header and footer load through the shared Picasso singleton, without the ticket
            // header that the barcode request gets.
            Picasso.with(this).load(headerUrl).into(target);
        }

        if (!TextUtils.isEmpty(footerUrl)) {
            final ImageView imageView = (ImageView) findViewById(R.id.barcode_footer_image);
            // Unlike the header, the footer view is made visible before its bitmap loads.
            imageView.setVisibility(View.VISIBLE);
            // Picasso holds targets weakly: the view keeps this one until its bitmap arrives.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    //noop
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    //noop
                }
            };
            imageView.setTag(target);
            Picasso.with(this).load(footerUrl).into(target);
        }

        FrameLayout frame = (FrameLayout) findViewById(R.id.barcode_frame);
        frame.setOnTouchListener(this);

        // The field keeps the base URL; the query parameters go only into the requested URL
        String barcodeUrl = barCodeBaseUrl;
        // Without a URL extra, the address is the sign-on server resource plus the barcode path,
        // with application, height 300 and width 300 appended, for example
        // <server><path>?application=<APP_ID>&height=300&width=300&tmacctid=<id>.
        if (barCodeBaseUrl == null) {
            barCodeBaseUrl = resources.getString(ResourceCache.retrieveStringResourceId(this, "signon_server_url"));
            barCodeBaseUrl += resources.getString(R.string.LOADING_PATH_BARCODE);
            Uri.Builder uriBuilder = Uri.parse(barCodeBaseUrl).buildUpon();
            uriBuilder.appendQueryParameter("application", Config.APP_ID);
            uriBuilder.appendQueryParameter("height", "300");
            uriBuilder.appendQueryParameter("width", "300");
            // The tmacctid parameter is added only when the stored account ID is non-empty.
            if (!TextUtils.isEmpty(TicketmasterManager.getAccountId()))
                uriBuilder.appendQueryParameter("tmacctid", TicketmasterManager.getAccountId());
            barcodeUrl = uriBuilder.build().toString();

        }

        // The name shows only when the flag extra is true and a full name exists. An empty name
        // still leaves the view visible with no text.
        if (!showCardHolderName || BelravelAccountManager.getUserFullName() == null) {
            barcodeAccountName.setVisibility(View.GONE);
        }
        else {
            barcodeAccountName.setVisibility(View.VISIBLE);
            barcodeAccountName.setText(BelravelAccountManager.getUserFullName());
        }

        DLog.v("SSO|BARCODE", "requesting bar code from: " + barcodeUrl);

        // The interceptor reads the cached access ticket at each request, so a ticket renewed
        // between requests is picked up. OkHttp's addHeader rejects a null value, so the ticket
        // must be set before loading.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Request authorisedRequest = request.newBuilder()
                                .addHeader("X-BelraVel-Ticket", BelravelAccountManager.getCachedAccessTicket())
                                .build();
                        return chain.proceed(authorisedRequest);
                    }
                })
                .build();

        // A separate Picasso built on this client keeps the ticket header to the barcode load. It
        // can also be shut down in onDestroy without touching the shared singleton.
        Picasso picasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(client))
                .build();
        barcodePicasso = picasso;

        // On success the barcode view is shown and the spinner hidden. On error a dialog explains,
        // and its OK button cancels the dialog and finishes the activity.
        picasso.load(barcodeUrl).into(barcode, new Callback() {
                    @Override
                    public void onSuccess() {
                        barcode.setVisibility(View.VISIBLE);
                        hideSpinner();
                    }
                    @Override
                    public void onError() {
                        new AlertDialog.Builder(STHBarcodeActivity.this)
                                .setTitle(R.string.error)
                                .setMessage("There was an issue retrieving your card. Please try again later.")
                                .setPositiveButton(com.belravel.nbamoji.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                        // The spinner is hidden right away, without waiting for the dialog to be
                        // answered.
                        hideSpinner();
                    }
                }
        );
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer-index bits, so second-finger events fall to default.
        // Every event is consumed by returning true.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Example: a view at x 0 touched at raw x 120 gives dX -120; moving the finger to
                // raw x 150 then places the view at x 30.
                dX = v.getX() - event.getRawX();
                dY = v.getY() - event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Zero duration moves the view at once, keeping it under the finger.
                v.animate()
                        .x(event.getRawX() + dX)
                        .y(event.getRawY() + dY)
                        .setDuration(0)
                        .start();
                break;

            case MotionEvent.ACTION_UP:
                // On release the view slides back to x 0, y 0 of its parent over 100 ms.
                // ACTION_CANCEL goes to default and leaves the view where it was dragged.
                v.animate()
                        .x(0)
                        .y(0)
                        .setDuration(100)
                        .start();
                break;

            default:
                return true;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Nulling the field makes a repeated call skip the shutdown. Picasso refuses to shut down
        // its shared singleton, so only this dedicated instance is shut down.
        if (barcodePicasso != null) {
            barcodePicasso.shutdown();
            barcodePicasso = null;
        }
        super.onDestroy();
    }

    @Override
    public String getAnalyticsMajorString(){
        // Analytics key reported for this screen.
        return "STH_CARD";
    }
}
