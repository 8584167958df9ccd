/*
 * Shows one restaurant's details: a map with a pin at its coordinates, its address, its opening
 * hours for each weekday, and an "open now" line. The Counter given to createInstance is read from
 * the fragment arguments twice, once when the view is built and once when the map becomes ready.
 * onViewCreated creates the MapView, asks for the map asynchronously, and fills the hours through
 * an OpenHoursParser. parseOpenHours must run before updateOpenText, because updateOpenText reads
 * the map that the parse builds. The lifecycle callbacks forward to the MapView, which is nulled
 * when the view is destroyed so that later forwards skip it.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.R;
import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class RestaurantInfoFragment extends Fragment implements OnMapReadyCallback,
                                                                GoogleMap.OnMapClickListener{

    /**
     * Zone in which the OpenHours values are read; the parser shifts them from this zone to the
     * device zone for display.
     */
    private static final String SERVER_TIME_ZONE = "America/Los_Angeles";
    /**
     * Created for each view in onViewCreated and released in onDestroyView; onMapReady uses it to
     * replace the default pin with the restaurant image cropped to a circle.
     */
    private MapMarkerImageLoader mMarkerImageLoader;
    private MapView mMapView;

    public RestaurantInfoFragment() {
    }

    /**
     * Both onViewCreated and onMapReady read the counter back under the "counter" key and
     * dereference it, so it must not be null.
     */
    public static RestaurantInfoFragment createInstance(Counter counter) {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("counter", counter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurant_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MapView mapView = (MapView) view.findViewById(R.id.restaurant_info_map);
        // The MapView needs its own onCreate with the saved state before getMapAsync; the rest of
        // its lifecycle is forwarded in the callbacks below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mMapView = mapView;

        MImageLoader.CircleTransformation circle = new MImageLoader.CircleTransformation();

        // The circle transformation is applied to the restaurant image before it becomes the
        // marker icon.
        mMarkerImageLoader = new MapMarkerImageLoader(getActivity(), Arrays.asList((Transformation)circle));

        Counter counter = getArguments().getParcelable("counter");
        CampusInfo campusInfo = counter.getCampus_info();
        if(campusInfo != null) {
            // The open-now TextView is handed to the parser so that parseOpenHours can write to it
            // when it finds the range containing the current time.
            OpenHoursParser parser   = new OpenHoursParser(getActivity(), (TextView)view.findViewById(R.id.restaurant_info_open_now));
            // Must come before the updateOpenText calls. A null array leaves the map empty, so
            // every day then shows the closed text.
            parser.parseOpenHours(campusInfo.getOpenHours());
            // Calendar day constants are used because the parser keys its map by
            // Calendar.DAY_OF_WEEK.
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_monday), Calendar.MONDAY);
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_tuesday), Calendar.TUESDAY);
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_wednesday), Calendar.WEDNESDAY);
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_thursday), Calendar.THURSDAY);
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_friday), Calendar.FRIDAY);
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_saturday), Calendar.SATURDAY);
            parser.updateOpenText((TextView)view.findViewById(R.id.restaurant_info_sunday), Calendar.SUNDAY);

            TextView place = (TextView)view.findViewById(R.id.restaurant_info_place);
            place.setText(campusInfo.getAddress());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mMapView != null) mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        // On the way down the map is forwarded before the superclass call, the reverse of onStart
        // and onResume.
        if(mMapView != null) mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if(mMapView != null) mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases marker image loads and the map before the view hierarchy goes away.
        mMarkerImageLoader.onDestroyView();
        if(mMapView != null){
            mMapView.onDestroy();
            // Once this is null, any later lifecycle forward skips the destroyed map.
            mMapView = null;
        }
        super.onDestroyView();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMapClickListener(this);

        Counter counter = getArguments().getParcelable("counter");
        CampusInfo campusInfo = counter.getCampus_info();
        if(campusInfo == null){
            return;
        }

        // A position of exactly 0,0 counts as no location, so no marker is added and the camera
        // stays where it is.
        if(campusInfo.getLatitude() != 0.0 || campusInfo.getLongitude() != 0.0){
            LatLng location = new LatLng(campusInfo.getLatitude(), campusInfo.getLongitude());
            // The marker is added first with the bundled white pin, so a pin shows while any image
            // loads; the same drawable is passed below as the placeholder.
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white)));

            // Without an image URL the white pin stays as the icon.
            if(!TextUtils.isEmpty(counter.getImage_url()))
                mMarkerImageLoader.setupMarkerIcon(marker, counter.getImage_url(), R.drawable.ic_pin_white);

            // The camera only pans to the pin; the zoom is left unchanged.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    /**
     * Turns a week of OpenHours ranges, given in server time, into one display string per weekday
     * and tracks whether the current moment falls inside any range. Use it in this order:
     * construct it, call parseOpenHours, then call updateOpenText for each day or isNowOpen.
     */
    public static class OpenHoursParser{

        /**
         * 86,400,000 still fits in an int, so the int product is exact before it widens to long.
         */
        private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
        private static final long HOUR_IN_MS = 1000 * 60 * 60;

        private final TimeZone serverTimeZone;
        private final TimeZone userTimeZone;
        private final int timezoneOffset;
        /**
         * Taken once, at construction; every open-now test compares against this instant, so the
         * result is only as current as the parser.
         */
        private final Calendar today;
        private final Locale locale;
        private final DateFormat timeFormat;
        private final Context context;
        private final TextView nowOpenTextView;
        /**
         * Reset at the start of each parse. It is set only when a range holds the current time and
         * the slice for today's weekday is shown.
         */
        private boolean nowOpen;
        /**
         * Keys are Calendar.DAY_OF_WEEK values (Sunday is 1). A later range or slice for the same
         * weekday overwrites the earlier text.
         */
        private SortedMap<Integer, CharSequence> parsedData;

        /**
         * With no TextView, showOpenNow writes nothing, but isNowOpen still reports the result.
         */
        public OpenHoursParser(Context context){
            this(context, null);
        }

        public OpenHoursParser(Context context, TextView nowOpenTextView){
            this.context = context;
            this.nowOpenTextView = nowOpenTextView;
            serverTimeZone = TimeZone.getTimeZone(SERVER_TIME_ZONE);
            userTimeZone = TimeZone.getDefault();
            // Current offsets are used, so daylight saving in effect now is part of this value.
            // Example: a server at -8 h and a user at +1 h give -9 h.
            long nowMillis = System.currentTimeMillis();
            timezoneOffset = serverTimeZone.getOffset(nowMillis) - userTimeZone.getOffset(nowMillis);
            today = Calendar.getInstance(userTimeZone);
            locale = Locale.getDefault();
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        }

        /**
         * The template receives, in order, the day label and the open and close times formatted
         * with the given format.
         */
        private CharSequence createOpenText(String day, Calendar openTime, Calendar closeTime, DateFormat format){
            return context.getString(R.string.info_open_hours_template,
                    day,
                    format.format(openTime.getTime()),
                    format.format(closeTime.getTime()));
        }

        private void showOpenNow(TextView now, Calendar openTime, Calendar closeTime, DateFormat timeFormat){
            if(now != null){
                CharSequence openNowText = createOpenText(context.getString(R.string.info_open_hours_open_now), openTime, closeTime, timeFormat);
                now.setText(openNowText);
            }
        }

        /**
         * Each range is placed on the current week of a server-zone Calendar. Ranges shorter than
         * a day give one entry under the opening weekday. Longer ranges are cut at each midnight
         * into one entry per day, and the open-now text is shown for the slice on today's weekday.
         */
        public void parseOpenHours(CampusInfo.OpenHours[] openHoursList){
            SortedMap<Integer, CharSequence> map = new TreeMap<>();
            nowOpen = false;

            if(openHoursList != null){

                // These four Calendars are reused as holders across iterations; only their
                // millisecond values matter, and each is set before it is read.
                Calendar serverTimeOpen = Calendar.getInstance(serverTimeZone, Locale.US);
                Calendar serverTimeClose = Calendar.getInstance(serverTimeZone, Locale.US);

                Calendar userTimeOpen = Calendar.getInstance(serverTimeZone, Locale.US);
                Calendar userTimeClose = Calendar.getInstance(serverTimeZone, Locale.US);

                for(int i = 0; i < openHoursList.length; ++i){
                    CampusInfo.OpenHours openHours = openHoursList[i];

                    Calendar openTime = Calendar.getInstance(serverTimeZone, Locale.US);
                    // Calendar weekdays start at 1, so an OpenHours weekday of 0 becomes
                    // Calendar.SUNDAY.
                    openTime.set(Calendar.DAY_OF_WEEK, openHours.getOpenWeekday() + 1);
                    openTime.set(Calendar.HOUR_OF_DAY, openHours.getOpenHour());
                    openTime.set(Calendar.MINUTE, openHours.getOpenMinute());
                    openTime.set(Calendar.SECOND, 0);

                    Calendar closeTime = Calendar.getInstance(serverTimeZone, Locale.US);
                    closeTime.set(Calendar.DAY_OF_WEEK, openHours.getCloseWeekday() + 1);
                    closeTime.set(Calendar.HOUR_OF_DAY, openHours.getCloseHour());
                    closeTime.set(Calendar.MINUTE, openHours.getCloseMinute());
                    closeTime.set(Calendar.SECOND, 0);

                    // A close earlier than the open means the range wraps past the end of the
                    // week, e.g. Saturday 20:00 to Sunday 02:00, so the close moves forward seven
                    // days, or the open moves back seven days while now is still before the close.
                    if(closeTime.before(openTime)){
                        if(today.before(closeTime)){
                            openTime.add(Calendar.DAY_OF_MONTH, -7);
                        }else{
                            closeTime.add(Calendar.DAY_OF_MONTH, 7);
                        }
                    }
                    // This local value shadows the field. Both ends are excluded, so the exact
                    // opening instant counts as closed.
                    boolean nowOpen = ((today.after(openTime)) && (today.before(closeTime)));

                    // Zeroed after the open-now test so that the day arithmetic and the compareTo
                    // near the end work on whole seconds.
                    openTime.set(Calendar.MILLISECOND , 0);
                    closeTime.set(Calendar.MILLISECOND, 0);

                    // The serverTime holders are copies shifted by timezoneOffset; they, not
                    // openTime and closeTime, are what get formatted.
                    serverTimeOpen.setTimeInMillis(openTime.getTimeInMillis());
                    serverTimeClose.setTimeInMillis(closeTime.getTimeInMillis());

                    serverTimeOpen.add(Calendar.MILLISECOND, timezoneOffset);
                    serverTimeClose.add(Calendar.MILLISECOND, timezoneOffset);


                    //multi-day
                    if((closeTime.getTimeInMillis() - openTime.getTimeInMillis())/DAY_IN_MS > 0){

                        // Midnight after the opening day; it ends the first slice and starts the
                        // walk through the days.
                        Calendar tmpDate = Calendar.getInstance(serverTimeZone, Locale.US);
                        tmpDate.setTimeInMillis(openTime.getTimeInMillis());
                        tmpDate.add(Calendar.DAY_OF_MONTH, 1);
                        tmpDate.set(Calendar.HOUR_OF_DAY, 0);
                        tmpDate.set(Calendar.MINUTE, 0);
                        tmpDate.set(Calendar.SECOND, 0);
                        tmpDate.set(Calendar.MILLISECOND, 0);


                        userTimeOpen.setTimeInMillis(tmpDate.getTimeInMillis());
                        userTimeOpen.add(Calendar.MILLISECOND, timezoneOffset);

                        // The first slice runs from opening to that midnight, so open now is shown
                        // here only when today is the opening weekday.
                        if(nowOpen && today.get(Calendar.DAY_OF_WEEK) == openTime.get(Calendar.DAY_OF_WEEK)){
                            this.nowOpen = true;
                            showOpenNow(nowOpenTextView, serverTimeOpen, userTimeOpen, timeFormat);
                        }

                        map.put(openTime.get(Calendar.DAY_OF_WEEK), createOpenText(openTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale), serverTimeOpen, userTimeOpen, timeFormat));

                        // Days remaining until closing, corrected by an hour when a daylight saving change lies in between
                        while((closeTime.getTimeInMillis() - tmpDate.getTimeInMillis() + (serverTimeZone.inDaylightTime(tmpDate.getTime()) && !serverTimeZone.inDaylightTime(closeTime.getTime()) ? -HOUR_IN_MS :
                                    (!serverTimeZone.inDaylightTime(tmpDate.getTime()) && serverTimeZone.inDaylightTime(closeTime.getTime()) ? HOUR_IN_MS : 0)))/DAY_IN_MS > 0){

                            // Each pass adds one full day, from tmpDate's midnight to the next.
                            // Friday 18:00 to Sunday 02:00 gives Friday 18:00 to 00:00, then
                            // Saturday as a whole day; the loop stops at Sunday 00:00 because only
                            // 2 h remain.
                            Calendar outOfTimeOpen = Calendar.getInstance(serverTimeZone, Locale.US);
                            outOfTimeOpen.setTimeInMillis(tmpDate.getTimeInMillis());
                            outOfTimeOpen.add(Calendar.DAY_OF_MONTH, 1);

                            userTimeOpen.setTimeInMillis(tmpDate.getTimeInMillis());
                            userTimeOpen.add(Calendar.MILLISECOND, timezoneOffset);

                            userTimeClose.setTimeInMillis(outOfTimeOpen.getTimeInMillis());
                            userTimeClose.add(Calendar.MILLISECOND, timezoneOffset);


                            if(nowOpen && today.get(Calendar.DAY_OF_WEEK) == tmpDate.get(Calendar.DAY_OF_WEEK)){
                                this.nowOpen = true;
                                showOpenNow(nowOpenTextView, userTimeOpen, userTimeClose, timeFormat);
                            }

                            map.put(tmpDate.get(Calendar.DAY_OF_WEEK), createOpenText(tmpDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale), userTimeOpen, userTimeClose, timeFormat));

                            // The next pass starts at the midnight that closed this one.
                            tmpDate = outOfTimeOpen;

                        }

                        // This adds the last partial day, from the final midnight to closing, such
                        // as Sunday 00:00 to 02:00. It is skipped when closing falls exactly on
                        // midnight, so no zero-length day is added.
                        if(tmpDate.compareTo(closeTime) != 0){
                            userTimeOpen.setTimeInMillis(tmpDate.getTimeInMillis());
                            userTimeOpen.add(Calendar.MILLISECOND, timezoneOffset);

                            if(nowOpen && today.get(Calendar.DAY_OF_WEEK) == closeTime.get(Calendar.DAY_OF_WEEK)){
                                this.nowOpen = true;
                                showOpenNow(nowOpenTextView, userTimeOpen, serverTimeClose, timeFormat);
                            }

                            map.put(tmpDate.get(Calendar.DAY_OF_WEEK), createOpenText(tmpDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale), userTimeOpen, serverTimeClose, timeFormat));
                        }

                    }else{
                        if(nowOpen){
                            this.nowOpen = true;
                            showOpenNow(nowOpenTextView, serverTimeOpen, serverTimeClose, timeFormat);
                        }

                        // Keyed by the opening weekday, so a range such as Friday 20:00 to
                        // Saturday 02:00 appears only under Friday and leaves Saturday's entry
                        // untouched.
                        map.put(openTime.get(Calendar.DAY_OF_WEEK), createOpenText(openTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale), serverTimeOpen, serverTimeClose, timeFormat));
                    }
                }
            }

            parsedData = map;
        }

        public void updateOpenText(TextView view, int day){
            // parsedData is only set by parseOpenHours, so this needs a prior parse.
            CharSequence openText = parsedData.get(day);


            if(openText == null){
                //Closed
                Calendar cDate = Calendar.getInstance(serverTimeZone, Locale.US);
                // A day with no entry shows the closed template with that weekday's name, taken
                // from a Calendar moved to that day.
                cDate.set(Calendar.DAY_OF_WEEK, day);

                view.setText(context.getString(R.string.info_open_hours_closed, cDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

            }else{
                view.setText(openText);
            }
        }

        /**
         * Reflects the most recent parseOpenHours call; it is false before any parse.
         */
        public boolean isNowOpen() {
            return nowOpen;
        }
    }
}
