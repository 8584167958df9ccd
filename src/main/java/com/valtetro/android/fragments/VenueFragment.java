/*
 * Shows a pull-to-refresh list of venues that either comes in through the fragment arguments or is
 * fetched from the venue REST endpoint, optionally with the device's coordinates. When no list is
 * passed, it checks location permissions, gets a location through MyLocation, whose callbacks land
 * in gotLocation or onServiceConnectionFinished, and then calls getVenues(lat, lng). A successful
 * fetch is reported to the host activity and then either shown as a list or, when location was
 * used and the first venue qualifies, opened directly. Tapping a row routes the venue to a screen
 * chosen by its open state, type, beacon support and seat requirement. An optional VenueFilter
 * narrows the rows shown without changing the full list.
 */
package com.valtetro.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.valtetro.android.RestaurantsActivity;
import com.valtetro.android.data.CombineAuthStadium;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

import retrofit2.Response;

public class VenueFragment extends Fragment implements MyLocation.LocationResult {

	/**
	 * Argument key; when true, a successful fetch always shows the list and never opens the first
	 * venue on its own.
	 */
	public static final String BLOCK_USING_FIRST_VENUE_ON_THE_LIST = "block_using_first_venue_on_the_list";
	private Activity mActivity;
	private View mRoot;
	private UpdateVenueListListener mUpdateVenueListListener;
	private ListView mList;
	/**
	 * mVenueList holds the full list from the arguments or the last successful fetch;
	 * mFilteredVenueList is what the rows show, and it is the same object as mVenueList when no
	 * filter is set.
	 */
	private ArrayList<Venue> mVenueList, mFilteredVenueList;
	private VenueListAdapter mAdapter;
	private MyLocation mMyLocation;
	private boolean mBlockUsingFirstVenueOnList = false;
	/**
	 * Set true only by the first load in initScreen, and cleared by a pull-to-refresh, a null
	 * location or a failed location connection. It gates the automatic opening of the first venue
	 * and whether proccessVenueSettings finishes the activity.
	 */
	private boolean mUseLocationSettings;
	private VenueFilter mVenueFilter = null;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	public static interface UpdateVenueListListener {
		public void onVenueList(ArrayList<Venue> venueList);
	}
	
	public static interface VenueFilter {
		public boolean shouldShowVenueOnList(Venue venue);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The listener is set only when the context is an Activity that implements
		// UpdateVenueListListener; otherwise it stays null and a successful fetch just skips the
		// notification.
		if (activity instanceof Activity) {
			try {
				mActivity = (Activity) activity;
				if (mActivity != null && mActivity instanceof UpdateVenueListListener) {
					mUpdateVenueListListener = (UpdateVenueListListener) getActivity();
				}
			} catch (ClassCastException e) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.venue_fragment, container, false);
		// A missing bundle or missing "venue_list" leaves mVenueList null, which makes initScreen
		// start a fetch.
		Bundle b = getArguments();
		if (b != null) {
			mVenueList = b.getParcelableArrayList("venue_list");
			mBlockUsingFirstVenueOnList = b.getBoolean(BLOCK_USING_FIRST_VENUE_ON_THE_LIST, false);
		}

		initScreen();
		return mRoot;
	}

	private void initScreen() {
		mList = (ListView) mRoot.findViewById(R.id.venue_list);
		initViews();
		// A passed list, even an empty one, is used as is and starts no fetch; an empty list also
		// gets no adapter in initViews.
		if (mVenueList == null) {
			toggleSpinner(View.VISIBLE);
			mUseLocationSettings = true;
			getVenuesWithActualLocationSettings();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// initViews runs again on resume so the refresh listener and adapter are bound to the
		// current view and show the current mVenueList.
		initViews();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mMyLocation exists only once getVenues() has run, so a fragment shown from a passed list
		// has nothing to disconnect.
		if (mMyLocation != null) {
			mMyLocation.disconnect();
		}
	}

	@Override
	public void gotLocation(Location loc) {
		// With no location, auto-open is turned off and the request goes out without coordinates.
		if (loc != null) {
			getVenues(Double.valueOf(loc.getLatitude()), Double.valueOf(loc.getLongitude()));
		} else {
			mUseLocationSettings = false;
			getVenues(null, null);
		}
	}

	@Override
	public void onServiceConnectionFinished(boolean successfulConnection) {
		// Only a failed connection starts a fetch here, without coordinates and with auto-open
		// disabled.
		if (!successfulConnection) {
			mUseLocationSettings = false;
			getVenues(null, null);
		}
	}

	private boolean areLocationServicesPermissionsGranted() {
		// Both fine and coarse location must be granted; either one missing counts as not granted.
		int permissionState1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionState2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
		return permissionState1 == PackageManager.PERMISSION_GRANTED && permissionState2 == PackageManager.PERMISSION_GRANTED;
	}

	private void getVenuesWithActualLocationSettings() {
		// On API 23 and up without both permissions, the permissions are requested with request
		// code 43 and no fetch is started in this branch.
		if (Build.VERSION.SDK_INT >= 23 && !areLocationServicesPermissionsGranted()) {
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
					43);
		} else {
			getVenues();
		}
	}

	public void getVenues() {
		// Created once and reused; the fragment passes itself as the LocationResult, so location
		// results come back to gotLocation and onServiceConnectionFinished.
		if (mMyLocation == null) {
			mMyLocation = new MyLocation(mActivity, this, !AppUtil.isClientApp(getActivity()));
		}
		// When the service is available but there is no last known location, the venues are
		// fetched without one.
		if (!mMyLocation.isLocationServiceAvailable()) {
			mMyLocation.initLocationServices();
		} else {
			Location loc = mMyLocation.getLastKnownLocation();
			gotLocation(loc);
		}
	}

	private void initViews() {
		// The refresh listener is set on every call because initViews runs on create, on resume
		// and after each successful fetch. A pull clears mUseLocationSettings, so a refresh may
		// still send coordinates but never opens the first venue on its own.
		mSwipeRefreshLayout = mRoot.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mUseLocationSettings = false;
				getVenuesWithActualLocationSettings();
			}
		});
		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		// The adapter is built only once, and only when the list has at least one venue. A list
		// view made again with the fragment's view gets the same adapter.
		if (mVenueList != null && mVenueList.size() > 0) {

			mList = (ListView) mRoot.findViewById(R.id.venue_list);
			if (mAdapter == null) {
				mAdapter = new VenueListAdapter(mActivity, mVenueList);
			}
			if (mList.getAdapter() == null) {
				mList.setAdapter(mAdapter);
			}
			// Reapplies the current filter to mVenueList and redraws the rows.
			innerSetItems(mVenueList);
		}
	}

	public void getVenues(Double lat, Double lng) {
		// Coordinates are sent as strings only when both are present; otherwise both query values
		// stay null.
		String latitude = null;
		String longitude = null;

		if (lat != null && lng != null) {
			latitude = String.valueOf(lat);
			longitude = String.valueOf(lng);
		}

		RestClient.getVenueApi(mActivity)
				.getVenues(AppetizeSession.getInstance(mActivity).getAppetizeSettings().getAPIToken(), latitude, longitude)
				.enqueue(new RestCallback<CombineAuthStadium>() {
			@Override
			public void failure(String message, boolean fromFailureCall) {
				if (AppetizeSession.getInstance(mActivity).getAppetizeSettings().getAppetizeLogEnabled()) {
					Log.d("APPETIZE_SDK_LOG", "Get venue list failed.");
				}
				// A failed call stops both the pull indicator and the spinner, then shows the
				// error message in a dialog.
				mSwipeRefreshLayout.setRefreshing(false);
				toggleSpinner(View.GONE);
				AppUtil.showErrorDialog(message, mActivity);
			}

			@Override
			public void success(CombineAuthStadium combineAuthStadium, Response response) {
				mSwipeRefreshLayout.setRefreshing(false);
				toggleSpinner(View.GONE);

				// A host listener receives every successful result, including a null or empty
				// list.
				mVenueList = combineAuthStadium.getVenues();
				if (mUpdateVenueListListener != null) {
					mUpdateVenueListListener.onVenueList(mVenueList);
				}
				if (AppetizeSession.getInstance(mActivity).getAppetizeSettings().getAppetizeLogEnabled()) {
					if (mVenueList != null && mVenueList.size() > 0) {
						Log.d("APPETIZE_SDK_LOG", "Parsed " + mVenueList.size() + " Venues");
					} else {
						Log.d("APPETIZE_SDK_LOG", "No Venues Parsed");
					}
				}

				// Example: location used, three venues, first distance "0.15": the first venue is
				// opened; with "0.3" the list is shown. With beacon payment enabled and supported,
				// the detail screen opens directly without saving the venue; otherwise
				// proccessVenueSettings applies its open and type checks. isAdded() guards both
				// paths, since a fragment must be attached to start an activity.
				if (!shouldUseFirstVenueOnTheList() || mBlockUsingFirstVenueOnList) {
					mSwipeRefreshLayout.setVisibility(View.VISIBLE);
					initViews();
				} else if (AppetizeSession.getInstance(mActivity).getAppetizeSettings().getBeaconPaymentAtCounterEnabled()
						&& ClientBeaconManager.getBeaconManager(mActivity).isBeaconSupported()) {
					if (isAdded()) {
						Intent detailIntent = new Intent(mActivity, EventVenueDetailActivity.class);
						detailIntent.putExtra("stadium", mVenueList.get(0));
						startActivity(detailIntent);
						mActivity.overridePendingTransition(0, 0);
					}
				} else if (isAdded()) {
					proccessVenueSettings(mVenueList.get(0));
				}
			}
		});
	}

	private boolean shouldUseFirstVenueOnTheList() {
		boolean result = false;
		if (mUseLocationSettings && mVenueList != null) {
			// Example: one venue qualifies at any distance; three venues qualify only if the first
			// one's distance passes shouldUseNearestVenue; an empty list or mUseLocationSettings
			// false gives false.
			result = (mVenueList.size() > 1 && shouldUseNearestVenue(mVenueList.get(0))) || mVenueList.size() == 1;
		}
		return result;
	}

	private boolean shouldUseNearestVenue(Venue venue) {
		// A null or non-numeric distance leaves distanceAsDouble null, so that venue never counts
		// as nearest; "0.2" counts, "0.21" does not.
		String distanceAsString = venue.getDistance();
		Double distanceAsDouble = null;
		try {
			distanceAsDouble = Double.parseDouble(distanceAsString);
		} catch (NumberFormatException nf) {
		} catch (NullPointerException n) {
		}
		// A venue counts as the nearest one only within a distance of 0.2
		return distanceAsDouble != null && distanceAsDouble <= 0.2;
	}

	private void toggleSpinner(int visibility) {
		// Any value other than View.VISIBLE, INVISIBLE included, hides the spinner with GONE.
		ProgressBar spinner = (ProgressBar) mRoot.findViewById(R.id.spinner);
		if (visibility == View.VISIBLE) {
			spinner.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.GONE);
		}
	}

	private void proccessVenueSettings(Venue venue) {
		// A venue opens only when getIsOpen() is 1 and it has at least one vendor; otherwise a
		// short toast with the venue name is shown. Campus venues go to the restaurants screen
		// without being saved; all others are saved first and then sent to the beacon detail,
		// level or counters screen.
		if (venue.getIsOpen() == 1 && venue.getVendorCount() > 0) {
			if (venue.getType() == Venue.CAMPUS_TYPE) {
				Intent i = new Intent(mActivity, RestaurantsActivity.class);
				i.putExtra("stadium", venue);
				startActivity(i);
				mActivity.overridePendingTransition(0, 0);
			} else {
				if (AppetizeSession.getInstance(mActivity).getAppetizeSettings().getBeaconPaymentAtCounterEnabled()
						&& ClientBeaconManager.getBeaconManager(mActivity).isBeaconSupported()) {
					AppUtil.saveVenue(mActivity, venue);
					Intent detailIntent = new Intent(mActivity, EventVenueDetailActivity.class);
					detailIntent.putExtra("stadium", venue);
					startActivity(detailIntent);
					mActivity.overridePendingTransition(0, 0);
				} else if (venue.getSeatRequired() == 1) {
					AppUtil.saveVenue(mActivity, venue);
					Intent i = new Intent(mActivity, LevelActivity.class);
					i.putExtra("stadium", venue);
					startActivity(i);
					mActivity.overridePendingTransition(0, 0);
				} else {
					AppUtil.saveVenue(mActivity, venue);
					Intent i = new Intent(mActivity, CountersActivity.class);
					i.putExtra("stadium", venue);
					startActivity(i);
					mActivity.overridePendingTransition(0, 0);
				}
				// After a non-campus venue opens, the host activity is finished only when location
				// settings are off and this is not the client app; otherwise the list stays
				// visible underneath.
				if (!mUseLocationSettings && !AppUtil.isClientApp(mActivity)) {
					mActivity.finish();
				} else {
					mSwipeRefreshLayout.setVisibility(View.VISIBLE);
				}
			}
		} else {
			Toast.makeText(mActivity, getString(R.string.closed, venue.getName()), Toast.LENGTH_SHORT).show();
		}
	}

	public void setVenueFilter(VenueFilter venueFilter) {
		// With no adapter yet, the new filter takes effect when initViews first builds it; a null
		// filter shows every venue.
		this.mVenueFilter = venueFilter;
		if (mAdapter != null)
			innerSetItems(mVenueList);
	}

	private void innerSetItems(ArrayList<Venue> items) {
		// Example: five venues and a filter that keeps two give a new two-item list, while no
		// filter shares mVenueList itself.
		mFilteredVenueList = items;
		if (mVenueFilter != null) {
			mFilteredVenueList = new ArrayList<Venue>();
			for (Venue v : items) {
				if (mVenueFilter.shouldShowVenueOnList(v)) {
					mFilteredVenueList.add(v);
				}
			}
		}
		mAdapter.setItems(mFilteredVenueList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The row count, items and views read the fragment's mFilteredVenueList, which innerSetItems
	 * sets just before notifyDataSetChanged.
	 */
	private class VenueListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private ArrayList<Venue> mVenues;

		public VenueListAdapter(Context context, ArrayList<Venue> venues) {
			mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mVenues = venues;
		}

		public void setItems(ArrayList<Venue> items) {
			mVenues = items;
		}

		@Override
		public int getCount() {
			// A null filtered list gives zero rows.
			return mFilteredVenueList != null ? mFilteredVenueList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mFilteredVenueList != null ? mFilteredVenueList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and its ViewHolder is stored as the tag; a recycled row reuses
			// the tagged holder and skips the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_venue_list, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Venue venue = mFilteredVenueList.get(position);
			viewHolder.venue_name.setText(venue.getName());

			// The event name and date are shown or hidden together; INVISIBLE keeps their space so
			// rows keep the same height.
			if (venue.getEvent() != null && venue.getEvent().length() > 0) {
				viewHolder.event_name.setVisibility(View.VISIBLE);
				viewHolder.date.setVisibility(View.VISIBLE);
				viewHolder.event_name.setText(venue.getEvent());
				viewHolder.date.setText(venue.getDate());
			} else {
				viewHolder.event_name.setVisibility(View.INVISIBLE);
				viewHolder.date.setVisibility(View.INVISIBLE);
			}

			if (venue.getDistance() == null) {
				viewHolder.distance.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.distance.setVisibility(View.VISIBLE);
				// Example: "2.5" shows the formatted distance label, while "1.0" or "0.8" shows
				// the nearby label.
				if (Float.parseFloat(venue.getDistance()) > 1.0) {
					viewHolder.distance.setText(String.format(getString(R.string.label_venue_distance), venue.getDistance()));
				} else {
					viewHolder.distance.setText(R.string.label_venue_nearby);
				}
			}

			if (venue.getIsOpen() == 0) {
				viewHolder.closed.setVisibility(View.VISIBLE);
			} else {
				viewHolder.closed.setVisibility(View.INVISIBLE);
			}
			// The row's own spinner shows while the image loads and is hidden by the callback when
			// loading ends; a venue without a URL gets the stub image.
			if (venue.getImageUrl() != null && venue.getImageUrl().length() > 0) {
				convertView.findViewById(R.id.spinner2).setVisibility(View.VISIBLE);

				MImageLoader.displayImage(mActivity, venue.getImageUrl(), viewHolder.venue_image, R.drawable.event_stub,
						new MImageLoader.HideOnFinishCallback(convertView.findViewById(R.id.spinner2)));

			} else {
				MImageLoader.displayImage(mActivity, null, viewHolder.venue_image, R.drawable.event_stub);
			}

			// The click listener is set again on every bind, so a recycled row opens the venue it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					proccessVenueSettings(venue);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			public final TextView venue_name;
			public final TextView event_name;
			public final ImageView venue_image;
			public final TextView date;
			public final TextView distance;
			public final TextView closed;

			public ViewHolder(View convertView) {
				venue_name = (TextView) convertView.findViewById(R.id.venue_name);
				event_name = (TextView) convertView.findViewById(R.id.event_name);
				venue_image = (ImageView) convertView.findViewById(R.id.venue_image);
				date = (TextView) convertView.findViewById(R.id.date);
				distance = (TextView) convertView.findViewById(R.id.distance);
				closed = (TextView) convertView.findViewById(R.id.closed);
			}
		}

	}

	/**
	 * Returns the full, unfiltered list, which is null until arguments supply one or a fetch
	 * succeeds.
	 */
	public ArrayList<Venue> getVenueList() {
		return mVenueList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to MyLocation after the default fragment handling.
		mMyLocation.onActivityResult(requestCode, resultCode, data);
	}
}
