/*
 * Lists the restaurants of one campus in a RecyclerView; each row has a name, food types, rating,
 * votes, an image and a travel time from the user. In onCreate the fragment starts MyLocation and
 * binds to TravelTimeService. The location and the calculator both arrive by callback, possibly
 * before the view exists, so each is kept in a field and also passed to the adapter when there is
 * one. The restaurant list and the selection listener follow the same pattern of storing the value
 * and then forwarding it. The adapter asks for travel times only when it has both a calculator and
 * a location, and it rebinds every row as soon as both are present.
 */
package com.valtetro.android.fragments;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetro.android.IRestaurantsPresenter;
import com.valtetro.android.R;
import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.util.RouteTravelTimeCalculator;
import com.valtetro.android.util.TravelTimeService;
import com.valtetro.android.widget.MImageLoader;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class RestaurantsListFragment extends Fragment implements IRestaurantsPresenter,
                                                                 ServiceConnection,
                                                                 MyLocation.LocationResult{

    public interface OnRestaurantSelectedListener{
        public void onRestaurantSelected(View view, Counter restaurant);
    }


    /**
     * Argument key for the campus Venue; onViewCreated reads it to get the fallback row image URL.
     */
    public static final String KEY_CAMPUS = "com.valtetro.android.fragments.RestaurantsListFragment.CAMPUS";
    /**
     * Kept so that a list given before the view exists is handed to the adapter in onViewCreated.
     */
    private ArrayList<Counter> mRestaurants = null;
    private OnRestaurantSelectedListener mOnRestaurantSelectedListener;
    private RecyclerView mRecyclerView;
    private RestaurantsAdapter mRestaurantsAdapter;
    private Location userLocation;
    private MyLocation myLocation;
    private RouteTravelTimeCalculator travelTimeCalculator;

    /**
     * The fragment assigns the mRestaurants field directly and gives the adapter the same list
     * reference it stores itself.
     */
    private static class RestaurantsAdapter extends RecyclerView.Adapter<RestaurantsAdapter.ViewHolder>{

        private OnRestaurantSelectedListener mOnRestaurantSelectedListener = null;
        private ArrayList<Counter> mRestaurants = null;
        private final LayoutInflater mLayoutInflater;
        private final Context mContext;
        private final String mDefaultImageUrl;
        private RouteTravelTimeCalculator timeTravelCalculator;
        private Location userLocation;

        /**
         * Each holder is the Picasso Callback for its own image load, and it hides its spinner on
         * success or failure.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements Callback, View.OnClickListener{

            /**
             * The restaurant bound most recently; the travel-time callback compares against it
             * because holders are recycled.
             */
            private Counter restaurant  = null;
            private final ImageView   mRestaurantImage;
            private final ProgressBar mProgressView;
            private final TextView    mRestaurantName;
            private final TextView    mRestaurantMenuTypes;
            private final TextView    mRestaurantDistance;
            private final TextView    mRestaurantVotes;
            private final RatingBar   mRestaurantRating;

            public ViewHolder(View v) {
                super(v);
                mRestaurantImage     = (ImageView) v.findViewById(R.id.restaurant_image);
                mProgressView        = (ProgressBar) v.findViewById(R.id.spinner2);
                mRestaurantName      = (TextView) v.findViewById(R.id.restaurant_name);
                mRestaurantMenuTypes = (TextView) v.findViewById(R.id.restaurant_menu_types);
                mRestaurantDistance  = (TextView) v.findViewById(R.id.restaurant_distance);
                mRestaurantVotes     = (TextView) v.findViewById(R.id.restaurant_votes);
                mRestaurantRating    = (RatingBar) v.findViewById(R.id.restaurant_rating);

                v.setOnClickListener(this);
            }

            @Override
            public void onSuccess() {
                mProgressView.setVisibility(View.GONE);
            }

            public void onError() {
                mProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View v) {
                // A click before any binding, or with no listener set, is ignored.
                if(mOnRestaurantSelectedListener != null && restaurant != null){
                    mOnRestaurantSelectedListener.onRestaurantSelected(v, restaurant);
                }
            }
        }


        RestaurantsAdapter(Context context, LayoutInflater layoutInflater, String defaultImageUrl){
            mLayoutInflater = layoutInflater;
            mContext = context;
            mDefaultImageUrl = defaultImageUrl;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mLayoutInflater.inflate(R.layout.row_restaurant_list, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final Counter restaurant = mRestaurants.get(position);

            holder.restaurant = restaurant;
            holder.mRestaurantName.setText(restaurant.getName());
            holder.mRestaurantMenuTypes.setText(buildMenuTypesText(restaurant));

            CampusInfo campusInfo = restaurant.getCampus_info();
            if(campusInfo != null){
                holder.mRestaurantRating.setRating(campusInfo.getRanking());
                holder.mRestaurantVotes.setText(Integer.toString(campusInfo.getVotes()));

                // Without both a calculator and a location, the distance text is cleared so that a
                // recycled row does not keep another restaurant's time.
                if(timeTravelCalculator != null && userLocation != null){
                    holder.mRestaurantDistance.setText(R.string.restaurants_calculating_travel_time);

                    // The copy keeps the user location's other fields; only the latitude and
                    // longitude are replaced with the restaurant's.
                    Location location = new Location(userLocation);
                    location.setLatitude(campusInfo.getLatitude());
                    location.setLongitude(campusInfo.getLongitude());

                    timeTravelCalculator.requestTimeTravel(userLocation, location, new RouteTravelTimeCalculator.Callback() {
                        @Override
                        public void onTimeTravelObtained(CharSequence data) {
                            // Identity check: if the holder was rebound to another restaurant
                            // while the request was pending, the late result is dropped.
                            if(restaurant == holder.restaurant) {
                                holder.mRestaurantDistance.setText(data);
                            }
                        }
                    });
                }else{
                    holder.mRestaurantDistance.setText(null);
                }
            }else{
                holder.mRestaurantRating.setRating(0);
                holder.mRestaurantVotes.setText(null);
                holder.mRestaurantDistance.setText(null);
            }

            // A null or empty restaurant image falls back to the campus image.
            String url = TextUtils.isEmpty(restaurant.getImage_url()) ? mDefaultImageUrl : restaurant.getImage_url();
            // The spinner stays until this holder's onSuccess or onError hides it.
            holder.mProgressView.setVisibility(View.VISIBLE);

            MImageLoader.ColorTintTransformation transformation = new MImageLoader.ColorTintTransformation(ContextCompat.getColor(mContext, R.color.venue_bg));
            MImageLoader.displayImage(mContext, url, holder.mRestaurantImage, R.drawable.event_stub, holder, transformation);
        }

        private CharSequence buildMenuTypesText(Counter restaurant){
            StringBuilder builder = new StringBuilder();
            // The food types are joined with ", ", so ["Pizza", "Salads"] becomes "Pizza, Salads"
            // and an empty collection gives "".
            String[] ft = restaurant.getFoodTypes().toArray(new String[0]);

            for(String i : ft){
                if(builder.length() != 0){
                    builder.append(", ");
                }
                builder.append(i);
            }

            return builder.toString();
        }

        @Override
        public int getItemCount() {
            return mRestaurants != null ? mRestaurants.size() : 0;
        }

        public void setOnRestaurantSelectedListener(OnRestaurantSelectedListener onRestaurantSelectedListener) {
            mOnRestaurantSelectedListener = onRestaurantSelectedListener;
        }

        public void setTravelTimeCalculator(RouteTravelTimeCalculator travelTimeCalculator) {
            this.timeTravelCalculator = travelTimeCalculator;
            // The rebind happens only once both values are present, which starts the travel-time
            // requests in onBindViewHolder.
            if(this.timeTravelCalculator != null && this.userLocation != null){
                notifyDataSetChanged();
            }
        }

        public void setUserLocation(Location userLocation) {
            this.userLocation = userLocation;
            if(this.timeTravelCalculator != null && this.userLocation != null){
                notifyDataSetChanged();
            }
        }

    }

    public static RestaurantsListFragment createInstance(Venue campus){
        RestaurantsListFragment fragment = new RestaurantsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_CAMPUS, campus);
        fragment.setArguments(args);
        return fragment;
    }

    public RestaurantsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurants_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view of the layout is itself the RecyclerView.
        mRecyclerView = (RecyclerView) view;
        Venue campus = getArguments().getParcelable(KEY_CAMPUS);
        mRestaurantsAdapter = new RestaurantsAdapter(getActivity(), LayoutInflater.from(getActivity()), campus.getImageUrl());
        mRestaurantsAdapter.setOnRestaurantSelectedListener(mOnRestaurantSelectedListener);
        // The calculator, location and list may still be null here; their callbacks forward them
        // later.
        mRestaurantsAdapter.setTravelTimeCalculator(travelTimeCalculator);
        mRestaurantsAdapter.setUserLocation(userLocation);
        mRestaurantsAdapter.mRestaurants = mRestaurants;
        mRecyclerView.setAdapter(mRestaurantsAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myLocation = new MyLocation(getActivity(), this);
        myLocation.initLocationServices();
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives in onServiceConnected,
        // where it is cast to RouteTravelTimeCalculator.
        getActivity().bindService(new Intent(getActivity(), TravelTimeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is always released here, whether or not the service
        // has connected.
        getActivity().unbindService(this);
        myLocation.disconnect();
        super.onDestroy();
    }

    public void setOnRestaurantSelectedListener(OnRestaurantSelectedListener listener){
        mOnRestaurantSelectedListener = listener;
        if(mRestaurantsAdapter != null){
            mRestaurantsAdapter.setOnRestaurantSelectedListener(listener);
        }
    }


    @Override
    public void setRestaurants(ArrayList<Counter> restaurants) {
        if(mRestaurantsAdapter != null) {
            mRestaurantsAdapter.mRestaurants = restaurants;
            mRestaurantsAdapter.notifyDataSetChanged();
            // A non-empty new list scrolls back to its first row.
            if(restaurants != null && restaurants.size() > 0)
                mRecyclerView.scrollToPosition(0);
        }

        // Stored even without an adapter, so onViewCreated can pass the list on later.
        this.mRestaurants = restaurants;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        travelTimeCalculator = (RouteTravelTimeCalculator)service;
        if(mRestaurantsAdapter != null) {
            mRestaurantsAdapter.setTravelTimeCalculator(travelTimeCalculator);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After this, rows bound later show no travel time.
        travelTimeCalculator = null;
        if(mRestaurantsAdapter != null){
            mRestaurantsAdapter.setTravelTimeCalculator(null);
        }
    }

    @Override
    public void onServiceConnectionFinished(boolean success) {

    }

    @Override
    public void gotLocation(Location location) {
        // A location arriving before the view exists is stored here and passed to the adapter in
        // onViewCreated.
        userLocation = location;
        if(mRestaurantsAdapter != null) {
            mRestaurantsAdapter.setUserLocation(location);
        }
    }
}
