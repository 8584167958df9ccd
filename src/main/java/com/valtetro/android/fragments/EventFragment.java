/*
 * Shows a list of events and leads the user from a chosen event to its venue's level or counter
 * screen. The list comes from the arguments under the key "event", or else is fetched from the
 * venue API, with the device location sent when one is known. The fetch path runs initScreen, then
 * the permission check, then getEvents(), then a MyLocation callback, then getEvents(lng, lat).
 * mUseLocationSettings is set by the location callbacks and read later when deciding whether to
 * auto-pick the first event and whether to finish after opening a venue. Picking an event calls
 * getEventDetail, which hands the venue to proccessVenueSettings to start the next activity.
 */
package com.valtetro.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.ClientBeaconManager;
import com.valtetro.android.CountersActivity;
import com.valtetro.android.EventVenueDetailActivity;
import com.valtetro.android.LevelActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.EventDetail;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.widget.MImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

public class EventFragment extends Fragment implements MyLocation.LocationResult {

    /**
     * Argument key; when true, a fetched list is always shown instead of jumping straight to its
     * first event.
     */
    public static final String BLOCK_USING_FIRST_VENUE_ON_THE_LIST = "block_using_first_venue_on_the_list";

    private EventListAdapter mAdapter;
    /**
     * The same list instance is given to EventListAdapter, so a successful fetch refills it in
     * place rather than replacing it once the adapter exists.
     */
    private ArrayList<Event> mEventList;
    private ListView mEventListView;
    private View mRoot;
    private Context mContext;
    private MyLocation mMyLocation;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private UpdateEventListListener mUpdateEventListListener;
    /**
     * True only when the last fetch sent coordinates; it changes both auto-selection of the first
     * event and whether the activity finishes after a venue is opened.
     */
    private boolean mUseLocationSettings;
    private boolean mBlockUsingFirstVenueOnTheList = false;

    /**
     * Called with the fragment's own mEventList after every successful fetch; only registered when
     * the host activity implements it.
     */
    public interface UpdateEventListListener {
        void onEventList(ArrayList<Event> list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.event_fragment, container, false);
        mContext = getActivity();

        // A host that does not implement the interface is allowed; it simply gets no list updates.
        if (getActivity() instanceof UpdateEventListListener)
            mUpdateEventListListener = (UpdateEventListListener) getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A non-null list here skips the network fetch in initScreen.
            mEventList = bundle.getParcelableArrayList("event");
            mBlockUsingFirstVenueOnTheList = bundle.getBoolean(BLOCK_USING_FIRST_VENUE_ON_THE_LIST,
                    false);
        }

        initScreen();

        return mRoot;
    }

    private void getEventsWithActualLocationSettings() {
        // On API 23+ with either location permission missing, this only requests them under
        // request code 43 and loads nothing here; events are fetched only on the branch where both
        // are already granted.
        if (Build.VERSION.SDK_INT >= 23 && !areLocationServicesPermissionsGranted()) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 43);
        }
        else {
            getEvents();
        }
    }

    private boolean areLocationServicesPermissionsGranted() {
        final int permissionCheckFineLocation =
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        final int permissionCheckCoarsLocation =
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

        return permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED &&
                permissionCheckCoarsLocation == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates MyLocation once, with this fragment as its callback, and reuses it on later
     * refreshes.
     */
    public void getEvents() {

        if (mMyLocation == null)
            mMyLocation = new MyLocation(getActivity(), this, !AppUtil.isClientApp(getActivity()));

        // If the location service is not yet available it is started and results arrive through
        // gotLocation or onServiceConnectionFinished; with a null last known location nothing is
        // requested on this branch.
        if (!mMyLocation.isLocationServiceAvailable()) {
            mMyLocation.initLocationServices();
        } else {
            Location location = mMyLocation.getLastKnownLocation();
            if (location != null) {
                gotLocation(location);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so a list delivered while the fragment was away gets an adapter and
        // a fresh redraw.
        initViews();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // MyLocation is created lazily, so it may still be null if no fetch was ever started.
        if (mMyLocation != null)
            mMyLocation.disconnect();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mMyLocation.onActivityResult(requestCode, resultCode, data);
    }

    private void initScreen() {

        mEventListView = (ListView) mRoot.findViewById(R.id.event_list);

        // Views are wired before the fetch so the swipe-refresh listener exists while loading.
        initViews();

        // The spinner and fetch run only when no list came in the arguments.
        if (mEventList == null) {
            toggleSpinner(View.VISIBLE);
            this.getEventsWithActualLocationSettings();
        }
    }

    @Override
    public void gotLocation(final Location location) {
        //Got the location!
        if (location != null) {
            double lng = location.getLongitude();
            double lat = location.getLatitude();
            mUseLocationSettings = true;
            getEvents(lng, lat);
        } else {
            mUseLocationSettings = false;
            getEvents(null, null);
        }
    }

    @Override
    public void onServiceConnectionFinished(boolean googlePlayConnected) {
        // A failed connection falls back to a fetch without coordinates; a successful one waits
        // for gotLocation.
        if (!googlePlayConnected) {
            mUseLocationSettings = false;
            getEvents(null, null);
        }
    }

    private void initViews() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_refresh_layout);
        // The listener is set again on every call, which is harmless because it replaces the
        // previous one.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getEventsWithActualLocationSettings();
            }
        });
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        // The adapter is built only once and only for a non-empty list; an empty list waits until
        // a later fetch fills it.
        if (mEventList != null && mEventList.size() > 0 && mAdapter == null) {
            mAdapter = new EventListAdapter(mContext, mEventList);
            mEventListView.setAdapter(mAdapter);
        }
        // Needed because the adapter shares mEventList, whose contents success() replaces in
        // place.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void getEvents(final Double lng, final Double lat) {

        String _lat = null;
        String _lng = null;
        String mVenueIdentifier = null;

        // Coordinates are sent only when both are present; one null sends neither.
        if (lng != null && lat != null) {
            _lng = String.valueOf(lng);
            _lat = String.valueOf(lat);
        }
        // A venue identifier of zero or less is sent as null, leaving the server to choose by
        // token and location.
        if (AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getVenueIdentifier() > 0) {
            mVenueIdentifier = String.valueOf(AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getVenueIdentifier());
        }
        RestClient.getVenueApi(mContext).getEvents(mVenueIdentifier,
                AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getAPIToken(), _lat, _lng).enqueue(new RestCallback<ArrayList<Event>>() {
            @Override
            public void failure(String errormsg, boolean isUnauthorized) {

                if (AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getAppetizeLogEnabled())
                    Log.d("APPETIZE_SDK_LOG", "Get events list failed.");

                mSwipeRefreshLayout.setRefreshing(false);
                toggleSpinner(View.GONE);

                // A non-empty server message offers a retry that reruns the permission check and
                // fetch, while the other button or a cancel finishes the activity.
                if (errormsg != null && errormsg.length() > 0) {
                    DialogUtil.showErrorDialog(getActivity(), errormsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            getEventsWithActualLocationSettings();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getActivity().finish();
                        }
                    });
                }
                else {
                    // An empty or null message shows a fixed text whose only button finishes the
                    // activity.
                    DialogUtil.showErrorDialog(getActivity(),
                            "No events available right now. Please try again later.", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().finish();
                                }
                            });
                }



            }

            @Override
            public void success(ArrayList<Event> eventArrayList, Response<ArrayList<Event>> response) {
                mSwipeRefreshLayout.setRefreshing(false);
                toggleSpinner(View.GONE);
                // Refilling the existing list keeps the adapter bound to it; a new list is made
                // only when none existed.
                if (mEventList != null) {
                    mEventList.clear();
                    mEventList.addAll(eventArrayList);
                    if (mUpdateEventListListener != null)
                        mUpdateEventListListener.onEventList(mEventList);
                } else {
                    mEventList = new ArrayList<>();
                    mEventList.addAll(eventArrayList);
                    if (mUpdateEventListListener != null)
                        mUpdateEventListListener.onEventList(mEventList);
                }
                // Auto-selection happens even when the list was just filled, so the list view is
                // not refreshed on this path.
                if (shouldUseFirstEventOnTheList(eventArrayList) && !mBlockUsingFirstVenueOnTheList) {
                    AppUtil.saveEvent(getActivity(), eventArrayList.get(0));
                    // Both the beacon-payment setting and device beacon support must hold; then
                    // the event detail screen is opened directly instead of fetching venue details
                    // here.
                    boolean shouldCallClosestBeacon =
                            AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getBeaconPaymentAtCounterEnabled()
                                    && ClientBeaconManager.getBeaconManager(getActivity()).isBeaconSupported();
                    if (shouldCallClosestBeacon) {
                        Intent i = new Intent(mContext, EventVenueDetailActivity.class);
                        i.putExtra("event_selected", eventArrayList.get(0));
                        startActivity(i);
                        getActivity().overridePendingTransition(0, 0);
                    }
                    else
                        getEventDetail(eventArrayList.get(0));
                } else {

                    if (AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getAppetizeLogEnabled()) {

                        if (mEventList != null && mEventList.size() > 0)
                            Log.d("APPETIZE_SDK_LOG", "Parsed " + mEventList.size() + " Events");
                        else
                            Log.d("APPETIZE_SDK_LOG", "No Events Parsed");
                    }
                    initViews();
                }
            }
        });
    }


    /**
     * True when there is exactly one event, or when location was used and the first, presumably
     * nearest, event passes shouldUseNearestEvent. For example, two events fetched without
     * location give false and the list is shown.
     */
    private boolean shouldUseFirstEventOnTheList(ArrayList<Event> eventList) {
        return (mUseLocationSettings && eventList != null && eventList.size() > 0 && shouldUseNearestEvent(
                eventList.get(0))) || (eventList != null && eventList.size() == 1);
    }

    /**
     * The event must be within 0.2 distance units and start within the next five hours. For
     * example, an event at 19:00:00 checked at 16:00 gives a difference of 10,800,000 ms, under
     * 18,000,000, so true; an event that began ten minutes ago gives a negative difference, so
     * false.
     */
    private boolean shouldUseNearestEvent(Event event) {
        Double distance = event.getDistance();
        Date currentDate = new Date();
        long TIME_DIFFERENCE_TO_CONSIDER_NAERED_EVENT = 18000000; /* 5 hours in milliseconds */

        String date = event.getDate();
        String time = event.getTime();
        Date dateFromService = null;
        String eventDateTime = null;
        boolean isEventTimeCloseToCurrentTime = false;

        // Missing date or time, or an unparseable pair, leaves dateFromService null and the result
        // false.
        if (date != null && time != null) {
            eventDateTime = date + " " + time;
            SimpleDateFormat date1_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            try {
                dateFromService = date1_format.parse(eventDateTime);
            } catch (ParseException parse_ex) {
                Log.w("ERR", "Exception occured: " + parse_ex.getClass().getSimpleName(), parse_ex);
            }
        }

        if (dateFromService != null) {
            long difference = dateFromService.getTime() - currentDate.getTime();
            if (difference <= TIME_DIFFERENCE_TO_CONSIDER_NAERED_EVENT && difference > 0)  // if is still within the time to serve and the difference is positive
                isEventTimeCloseToCurrentTime = true;
        }

        return (distance != null && distance <= 0.2 && dateFromService != null && isEventTimeCloseToCurrentTime);
    }

    /**
     * Binds each Event to a row_event_list row, reusing rows through the ViewHolder stored in the
     * view's tag.
     */
    private class EventListAdapter extends ArrayAdapter<Event> {

        private final LayoutInflater mInflater;

        public EventListAdapter(Context context, ArrayList<Event> users) {
            super(context, 0, users);
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.row_event_list, parent, false);

                holder = new ViewHolder(view);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Event event = getItem(position);
            holder.event_name.setText(event.getEventName());
            holder.stadium_name.setText(event.getVenueName());

            String date = event.getDate(); // 2015-05-02
            String time = event.getTime(); // 15:35:00
            String eventDate = "";
            // Combined so the time can be parsed with its date; for the sample values the row
            // reads "03:35 PM, May 02, 2015".
            String eventDateTime = date + " " + time;

            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date dateFromService;
            try {
                dateFromService = date_format.parse(date);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                eventDate = dateFormat.format(dateFromService);
            } catch (ParseException e) {
                // A failed parse leaves that part as an empty string, so the text can read like ",
                // May 02, 2015".
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }

            String eventTime = "";
            SimpleDateFormat date1_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            try {
                dateFromService = date1_format.parse(eventDateTime);
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
                eventTime = dateFormat.format(dateFromService);
            } catch (ParseException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
            holder.date.setText(eventTime + ", " + eventDate);


            // Displaying image
            if (getItem(position).getImageUrl() != null && getItem(position).getImageUrl().size() > 0) {
                view.findViewById(R.id.spinner2).setVisibility(View.VISIBLE);
                MImageLoader.displayImage(mContext, event.getImageUrl().get(0).getImage(), holder.event_image,
                        R.drawable.event_stub, new MImageLoader.HideOnFinishCallback(view.findViewById(R.id.spinner2)));
            } else {
                MImageLoader.displayImage(mContext, null, holder.event_image, R.drawable.event_stub);
            }


            // Display event location
            if (event.getDistance() != null && event.getDistance() >= 0) {
                holder.distance.setVisibility(View.VISIBLE);
                String distance = String.valueOf(event.getDistance());
                if (event.getDistance() > 1) {
                    holder.distance.setText(event.getDistance() + " miles");
                } else {
                    holder.distance.setText("You are here");
                }

            } else {
                holder.distance.setVisibility(View.INVISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Offline taps only show a toast and save nothing.
                    if (AppUtil.isNetworkAvailable(mContext)) {
                        AppUtil.saveEvent(getActivity(), event);
                        getEventDetail(event);
                    } else {
                        Toast.makeText(mContext, "Network not available!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return view;
        }

        private class ViewHolder {

            public final TextView event_name;
            public final TextView stadium_name;
            public final ImageView event_image;
            public final TextView distance;
            public final TextView date;

            public ViewHolder(View view) {
                event_name = (TextView) view.findViewById(R.id.event_name);
                stadium_name = (TextView) view.findViewById(R.id.stadium_name);
                event_image = (ImageView) view.findViewById(R.id.event_image);
                distance = (TextView) view.findViewById(R.id.distance);
                date = (TextView) view.findViewById(R.id.date);
            }

        }

    }


    /**
     * Loads the full detail for one event; a detail without a venue means ordering is closed, so
     * the activity is finished.
     */
    private void getEventDetail(Event event) {
        toggleSpinner(View.VISIBLE);
        RestClient.getVenueApi(getActivity()).getEventDetail(event.getEventId(),
                AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<EventDetail>() {
            @Override
            public void failure(String errormsg, boolean isUnauthorized) {
                toggleSpinner(View.GONE);
                AppUtil.showErrorDialog(errormsg, getActivity());
            }

            @Override
            public void success(EventDetail eventDetail, Response response) {
                toggleSpinner(View.GONE);
                if (eventDetail.getVenue() != null) {
                    proccessVenueSettings(eventDetail.getVenue());
                } else {
                    Toast.makeText(mContext, getString(R.string.mobile_ordering_close), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });
    }

    private void proccessVenueSettings(Venue venue) {
        // A venue opens only when flagged open (1) and having at least one vendor; otherwise a
        // toast names it as closed.
        if (venue.getIsOpen() == 1 && venue.getVendorCount() > 0) {
            // Seat-required venues go to level selection first, others straight to counters; both
            // save the venue before starting.
            if (venue.getSeatRequired() == 1) {
                // Intent for Levels
                AppUtil.saveVenue(getActivity(), venue);
                Intent i = new Intent(mContext, LevelActivity.class);
                i.putExtra("stadium", venue);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
            } else {
                // Intent for Counter
                AppUtil.saveVenue(getActivity(), venue);
                Intent i = new Intent(mContext, CountersActivity.class);
                i.putExtra("stadium", venue);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
            }
            // Without location and outside the client app, the list screen is finished behind the
            // new activity; otherwise it stays and is made visible.
            if (!mUseLocationSettings && !AppUtil.isClientApp(getActivity()))
                getActivity().finish();
            else
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(mContext, getString(R.string.closed, venue.getName()), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Any value other than VISIBLE, including INVISIBLE, hides the spinner with GONE.
     */
    private void toggleSpinner(int visibility) {
        ProgressBar spinner = (ProgressBar) mRoot.findViewById(R.id.spinner);
        if (visibility == View.VISIBLE)
            spinner.setVisibility(View.VISIBLE);
        else
            spinner.setVisibility(View.GONE);

    }

}
