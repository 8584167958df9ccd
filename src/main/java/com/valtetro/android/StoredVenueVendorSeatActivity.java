/*
 * Shows a previously stored seat together with its venue or event, and lets the user continue with
 * that seat, pick a new seat, or pick another venue. onCreate reads the stadium, event and
 * seat-info extras. When neither stadium nor event arrived and the settings give a venue
 * identifier above zero, getVenue fetches that venue, saves it and then builds the screen;
 * otherwise the screen is built at once. The use-seat and change-seat buttons read the saved venue
 * and seat on a background task before starting the next screen. A change-seat result with code
 * 200 is then passed on, with the saved venue, to the item screen.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ProgressDialog;

import retrofit2.Response;

public class StoredVenueVendorSeatActivity extends BaseActivity {
	/**
	 * Seat from the intent extras; initScreen reads it to build the use-seat label.
	 */
	private SeatInfo mSeatInfo = null;
	/**
	 * Venue from the extras, or replaced by the fetched venue in getVenue.
	 */
	private Venue mStadium = null;
	private Event mEvent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBehindContentView(R.layout.empty_layout);

		mStadium = getIntent().getParcelableExtra("stadium");
		mEvent = getIntent().getParcelableExtra("event");
		mSeatInfo = getIntent().getParcelableExtra("seat_info");

		setContentView(R.layout.suggested_seat_chooser_screen);

		initActionBar();

		// A fetch happens only when no stadium and no event came in and the venue id is above
		// zero; with id 0 and no extras, the screen is built with no venue.
		if (mStadium == null
				&& mEvent == null
				&& AppetizeSession.getInstance(this).getAppetizeSettings()
						.getVenueIdentifier() > 0) {
			getVenue();
		} else {
			initViews();
		}

	}

	private void initViews() {
		initScreen();
	}

	private void getVenue() {

		// This dialog is local to one fetch; both callbacks dismiss it, and each retry creates a
		// new one.
		final Dialog pg = ProgressDialog.show(this, "Please wait");

		// The configured venue id is sent as a string, together with the API token.
		RestClient
				.getVenueApi(this)
				.getVenue(
						String.valueOf(AppetizeSession.getInstance(this)
								.getAppetizeSettings().getVenueIdentifier()),
						AppetizeSession.getInstance(this)
								.getAppetizeSettings().getAPIToken())
				.enqueue(new RestCallback<Venue>() {

					@Override
					public void success(Venue venue, Response response) {
						if (pg != null && pg.isShowing()) {
							pg.dismiss();
						}

						// The fetched venue is also stored through AppUtil, so the later
						// getSavedVenue calls in the button tasks read it.
						mStadium = venue;
						AppUtil.saveVenue(StoredVenueVendorSeatActivity.this,
								mStadium);
						initViews();
					}

					@Override
					public void failure(String errorMsg, boolean userAborted) {
						if (pg != null && pg.isShowing()) {
							pg.dismiss();
						}

						// The click listener retries the whole fetch, while cancelling the dialog
						// closes this activity.
						DialogUtil.showErrorDialog(
								StoredVenueVendorSeatActivity.this, errorMsg,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										getVenue();
									}
								}, new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(
											DialogInterface dialogInterface) {
										finish();
									}
								});

					}
				});

	}

	/**
	 * Styles the screen, shows the stored seat and venue and wires up the
	 * use seat, change seat and change venue buttons.
	 */

	private void initScreen() {
		AppUtil.setBtnBackgroundProgramatically(
				findViewById(R.id.btn_use_seat), this);
		((Button) findViewById(R.id.btn_use_seat))
				.setTextColor(AppetizeSession.getInstance(this)
						.getColorConfigurator().getGeneral()
						.getBasicButtonTextColor());

		AppUtil.setBtnBackgroundProgramatically(
				findViewById(R.id.btn_change_seat), this);
		((Button) findViewById(R.id.btn_change_seat))
				.setTextColor(AppetizeSession.getInstance(this)
						.getColorConfigurator().getGeneral()
						.getBasicButtonTextColor());

		AppUtil.setBtnBackgroundProgramatically(
				findViewById(R.id.btn_change_venue), this);
		((Button) findViewById(R.id.btn_change_venue))
				.setTextColor(AppetizeSession.getInstance(this)
						.getColorConfigurator().getGeneral()
						.getBasicButtonTextColor());

		findViewById(R.id.main_layout).setBackgroundColor(
				AppetizeSession.getInstance(this).getColorConfigurator()
						.getGeneral().getBackgroundColor());

		// Both labels are hidden; the venue label text set further down stays hidden because
		// nothing here makes it visible again.
		findViewById(R.id.you_are_at_label).setVisibility(View.GONE);
		findViewById(R.id.venue_info_label).setVisibility(View.GONE);
		findViewById(R.id.main_layout).setBackgroundColor(
				AppetizeSession.getInstance(this).getColorConfigurator()
						.getGeneral().getBackgroundColor());

		// Jumps straight to the counters screen when the venue needs no seat and is the configured
		// venue; for example, configured id 12, stadium id 12 and seat-required 0 qualify.
		if (mStadium != null
				&& mStadium.getSeatRequired() == 0
				&& AppetizeSession.getInstance(this).getAppetizeSettings()
						.getVenueIdentifier() > 0
				&& mStadium.getId() == AppetizeSession.getInstance(this)
						.getAppetizeSettings().getVenueIdentifier()) {

			Intent nextScreenIntent = new Intent(this, CountersActivity.class);
			nextScreenIntent.putExtra("stadium", mStadium);

			startActivity(nextScreenIntent);
			finish();
		}

		((TextView) findViewById(R.id.btn_use_seat)).setText("Use Seat:"
				+ mSeatInfo.getLevelName() + " " + mSeatInfo.getSectionName()
				+ "/" + mSeatInfo.getRowName() + "/" + mSeatInfo.getSeatName());

		// The stadium name is preferred; otherwise the text is the event name followed by "in" and
		// its venue name.
		if (mStadium != null) {
			((TextView) findViewById(R.id.venue_info_label)).setText(mStadium
					.getName());
		} else if (mEvent != null) {
			((TextView) findViewById(R.id.venue_info_label)).setText(mEvent
					.getEventName()
					+ " in "
					+ mEvent.getVenueName());
		}

		// A fixed configured venue means the user cannot switch venues.
		if (AppetizeSession.getInstance(this).getAppetizeSettings()
				.getVenueIdentifier() > 0) {
			findViewById(R.id.btn_change_venue).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_change_venue).setVisibility(View.VISIBLE);
		}

		// A venue with seat-required 0 hides both seat buttons.
		if (mStadium != null && mStadium.getSeatRequired() == 0) {
			findViewById(R.id.btn_use_seat).setVisibility(View.GONE);
			findViewById(R.id.btn_change_seat).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_use_seat).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_change_seat).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btn_use_seat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Dialog dialog = ProgressDialog.show(
								StoredVenueVendorSeatActivity.this,
								"Please wait");

						// The saved venue and seat are read off the main thread. onPostExecute
						// runs on the main thread, uses the intent that doInBackground built,
						// dismisses the dialog and starts counters.
						new AsyncTask<Void, Void, Void>() {
							Intent nextScreenIntent = null;

							@Override
							protected Void doInBackground(Void... params) {
								nextScreenIntent = new Intent(
										StoredVenueVendorSeatActivity.this,
										CountersActivity.class);
								nextScreenIntent.putExtra("stadium",
										AppUtil.getSavedVenue(StoredVenueVendorSeatActivity.this));
								nextScreenIntent.putExtra("seat_info",
										AppUtil.getSavedSeatInfo(StoredVenueVendorSeatActivity.this));
								return null;
							}

							protected void onPostExecute(Void result) {
								if (dialog != null && dialog.isShowing())
									dialog.dismiss();

								startActivity(nextScreenIntent);
								finish();
							}
						}.execute();

					}
				});

		findViewById(R.id.btn_change_seat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final Dialog dialog = ProgressDialog.show(
								StoredVenueVendorSeatActivity.this,
								"Please wait");

						new AsyncTask<Void, Void, Void>() {
							Intent nextScreenIntent = null;

							@Override
							protected Void doInBackground(Void... params) {
								nextScreenIntent = new Intent(
										StoredVenueVendorSeatActivity.this,
										LevelActivity.class);
								nextScreenIntent.putExtra(
										"stadium",
										AppUtil.getSavedVenue(StoredVenueVendorSeatActivity.this));
								// Sets the same checkout key that SignupActivity reads to true.
								nextScreenIntent.putExtra(
										"com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
								return null;
							}

							protected void onPostExecute(Void result) {
								if (dialog != null && dialog.isShowing())
									dialog.dismiss();

								// Request code 200 matches the check in onActivityResult; this
								// activity stays open so it can receive the result.
								startActivityForResult(nextScreenIntent,
										200);
							}
						}.execute();

					}
				});

		findViewById(R.id.btn_change_venue).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the venue list if a stadium is known, or the event list if only an
						// event is known; if neither is known, the click does nothing.
						if (mStadium != null) {
							Intent venuesIntent = new Intent(
									StoredVenueVendorSeatActivity.this,
									VenuesActivity.class);
							venuesIntent.putExtra(
									"block_using_first_venue_on_the_list",
									true);
							startActivity(venuesIntent);
							finish();
						} else if (mEvent != null) {
							Intent eventsIntent = new Intent(
									StoredVenueVendorSeatActivity.this,
									EventsActivity.class);
							eventsIntent.putExtra(
									"block_using_first_venue_on_the_list",
									true);
							startActivity(eventsIntent);
							finish();
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only change-seat results with RESULT_OK are handled, and data is read without a null
		// check. Seat and counter come from the result, but the venue comes from saved storage,
		// not from mStadium.
		if (requestCode == 200
				&& resultCode == Activity.RESULT_OK) {
			SeatInfo seatInfo = data.getParcelableExtra("seat_info");
			Counter counter = data.getParcelableExtra("counter");
			Venue venue = AppUtil.getSavedVenue(StoredVenueVendorSeatActivity.this);
			Intent intent = new Intent(this, DummyGetItemsActivity.class);
			intent.putExtra("seat_info", seatInfo);
			intent.putExtra("counter", counter);
			intent.putExtra("stadium", venue);
			startActivity(intent);
			finish();
		}
	}

	private void initActionBar() {
		// Back button, transparent bar, then any configured button colors.
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.setActionBarTransparent();
		setupActionBarButtonColorsIfTheyExist();
	}
}
