/*
 * Fetches the food types available for a venue from the REST venue API, stores them on that venue
 * and prefetches each type's category image into Picasso's cache. The constructor builds the
 * Retrofit call, enhanceWithFoodTypes sends it asynchronously, and success runs when it returns.
 * Venue and context are held only weakly, so if either is gone by then, the update or the prefetch
 * is skipped.
 */
package com.valtetro.android.rest.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Back-end available food types retriever.
 */
public class FoodTypesLoadingHelper extends RestCallback<ArrayList<FoodType>> {
    private static final String TAG = "FoodTypesLoadingHelper";

    private final Call<ArrayList<FoodType>> call;
    private final WeakReference<Venue> venue;
    private final WeakReference<Context> context;

    public FoodTypesLoadingHelper(Context context, Venue venue) {
        // The call is built here but not sent until enhanceWithFoodTypes is called.
        this.call = RestClient.getVenueApi(context).getAvailableFoodTypesForCampus(""+venue.getId(), AppetizeSession.getInstance(context).getAppetizeSettings().getAPIToken());
        this.venue = new WeakReference<Venue>(venue);
        this.context = new WeakReference<Context>(context);
    }

    public void enhanceWithFoodTypes() {
        Log.d(TAG, "enhanceWithFoodTypes: loading data from "+call.request().url());
        this.call.enqueue(this);
    }

    @Override
    public void success(ArrayList<FoodType> foodTypes, Response<ArrayList<FoodType>> result) {
        Log.d(TAG, "success: "+foodTypes);
        Venue venue = this.venue.get();
        // A response that is not successful leaves the venue's existing food types unchanged.
        if (venue != null && result.isSuccessful()) {
            venue.setAvailableFoodTypes(foodTypes);

            Context context = this.context.get();
            // A null list is still stored on the venue above; only the image prefetch is skipped.
            if (foodTypes != null && context != null) {
                for (FoodType ft : foodTypes) {
                    // prefetch the category images into the Picasso cache
                    if (!TextUtils.isEmpty(ft.getCategoryImage())) {
                        // Resizing to the option icon dimensions here keeps the cached images at
                        // the size that is prefetched.
                        Picasso.with(context).load(ft.getCategoryImage()).resizeDimen(R.dimen.food_type_option_icon_width, R.dimen.food_type_option_icon_height).fetch();
                    }
                }
            }
        }
    }

    /**
     * A failed request leaves the venue untouched.
     */
    @Override
    public void failure(String message, boolean isConnectionTimeout) {
    }
}
