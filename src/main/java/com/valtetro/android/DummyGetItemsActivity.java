/*
 * Reads the counter, venue and seat info from the launching intent, saves the counter and shows a
 * progress dialog, then on the first resume fetches the counter's items through AppUtil.getItems.
 * On success, showFoodScreen tallies the items by type, writes the counts onto the venue and
 * forwards everything to FastOrderActivity or MainActivity before finishing. On failure, an error
 * dialog lets the user retry the fetch with a fresh progress dialog or cancel and close. The mPg
 * field is shared by all these paths and is dismissed before the screen leaves.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;

/**
 * This activity loads the items of the counter and counts them per type.
 * It also decides whether the counter is a fast order counter or a normal counter
 * and opens the matching screen.
 */
public class DummyGetItemsActivity extends BaseActivity {
	private static final String TAG = "DummyGetItemsActivity";

	/**
	 * Progress dialog shown while items load; it is replaced on each retry and dismissed on every
	 * exit path.
	 */
	private Dialog mPg;
	private Counter mCounter;

	private SeatInfo mSeatInfo;

	private Venue mStadium;
	private long mSectionId;

	private long mLevelId;
	private String mResponse;
	private boolean isSelected;
	/**
	 * Set before the first fetch and never reset, so later resumes never start a second request.
	 */
	private boolean mLoadStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dummy_get_items_layout);

		// The same three keys are written back at the end of showFoodScreen, so the next screen
		// reads them exactly as this one does.
		mCounter = (Counter) getIntent().getParcelableExtra("counter");
		mStadium = (Venue) getIntent().getParcelableExtra("stadium");
		mSeatInfo = (SeatInfo) getIntent().getParcelableExtra("seat_info");

		AppUtil.saveCounter(this, mCounter);

		isSelected = getIntent().getBooleanExtra("selected", false);

		mPg = ProgressDialog.show(this, getString(R.string.please_wait));

		initActionBar();

	}

	private void initActionBar() {
		actionBarSetupHelper.showBack();
		setupActionBarButtonColorsIfTheyExist();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, but the items are only loaded on the first one.
		if (!mLoadStarted) {
			mLoadStarted = true;
			getFood();
		}

	}

	/**
	 * Get the items of the counter
	 */
	private void getFood() {

		// The result comes back only through the listener: items go to showFoodScreen, and an
		// error string goes to the retry/cancel dialog.
		AppUtil.getItems(this, false, mStadium, mCounter, mSeatInfo,
				new AppUtil.OnItemsGetListener() {

					@Override
					public void onSuccess(ArrayList<Item> items) {
						showFoodScreen(items);
					}

					@Override
					public void onFailure(String errotString) {
						AppUtil.showErrorDialog(errotString,
								DummyGetItemsActivity.this,
								new AppUtil.DialogListener() {

									@Override
									public void onOkClick() {
										// The old dialog is dismissed before a new one is created
										// so only one is showing. The request is then repeated
										// with the same arguments, as many times as OK is pressed.
										if (mPg != null && mPg.isShowing()) {
											mPg.dismiss();
										}
										mPg = ProgressDialog
												.show(DummyGetItemsActivity.this,
														getString(R.string.please_wait));
										getFood();
									}

									@Override
									public void onCancelClick() {
										if (mPg != null && mPg.isShowing()) {
											mPg.dismiss();
										}
										// Cancel leaves the screen without opening any other
										// screen.
										finish();
									}
								});
					}
				});
	}

	/**
	 * Runs the same tally as showFoodScreen, including setting each item's additional item count,
	 * but only logs the totals.
	 */
	private void showItemsPerTypeLogs(ArrayList<Item> items) {
		int food_counter = 0;

		int drink_counter = 0;
		int alcohol_counter = 0;

		int mixer_coutner = 0;
		int merch_counter = 0;
		int bundle_counter = 0;

		for (int i = 0; i < items.size(); i++) {

			if (items.get(i).getAdditional_items() != null) {
				items.get(i).setAdditionalItemCount(
						items.get(i).getAdditional_items().size());

			} else {
				items.get(i).setAdditionalItemCount(0);
			}

			// Alcohol is counted regardless of type, and an alcoholic DRINK is excluded from
			// drink_counter. For example, a DRINK with is_alcohol 1 gives alcohol 1 and drink 0.
			if (items.get(i).getIs_alcohol() == 1) {
				alcohol_counter++;

			}

			if ("MIXER".equals(items.get(i).getType()))

				mixer_coutner++;

			if ("FOOD".equals(items.get(i).getType())) {

				food_counter++;

			}

			if ("DRINK".equals(items.get(i).getType())
					&& items.get(i).getIs_alcohol() != 1) {

				drink_counter++;
			}

			if ("MERCH".equals(items.get(i).getType()))

				merch_counter++;

			if ("BUNDLE".equals(items.get(i).getType()))

				bundle_counter++;

		}

		Log.d("APPETIZE_SDK_LOG", "Parsed " + food_counter
				+ " Food Items");
		Log.d("APPETIZE_SDK_LOG", "Parsed " + drink_counter
				+ " Drink Items");

		Log.d("APPETIZE_SDK_LOG", "Parsed " + alcohol_counter
				+ " Alcohol Items");
		Log.d("APPETIZE_SDK_LOG", "Parsed " + mixer_coutner
				+ " Mixer Items");
		Log.d("APPETIZE_SDK_LOG", "Parsed " + merch_counter
				+ " Merch Items");
		Log.d("APPETIZE_SDK_LOG", "Parsed " + bundle_counter
				+ " Meals Items");
	}

	/**
	 * This counts the different types of items (e.g., "Drink, Food, Merch")
	 * 
	 * @param items
	 */
	private void showFoodScreen(ArrayList<Item> items) {
		// An empty list means the counter has nothing to order: a toast is shown and the screen
		// closes.
		if (items.size() > 0) {
			int food_counter = 0;

			int drink_counter = 0;
			int alcohol_counter = 0;
			int alcohol_with_mixer_couter = 0;

			int mixer_coutner = 0;
			int merch_counter = 0;
			int bundle_counter = 0;

			int additional_requirement_counter = 0;

			for (int i = 0; i < items.size(); i++) {

				// A null additional-items list is stored as a count of 0 rather than left unset.
				if (items.get(i).getAdditional_items() != null) {
					items.get(i).setAdditionalItemCount(
							items.get(i).getAdditional_items().size());
				} else {
					items.get(i).setAdditionalItemCount(0);
				}

				if (items.get(i).getIs_alcohol() == 1) {
					alcohol_counter++;
					// Unlike the other type checks, this match ignores case, so "drink" also
					// counts here, while "drink" adds to no type counter below.
					if(items.get(i).getType().equalsIgnoreCase("DRINK")){
						alcohol_with_mixer_couter++;
					}

				}

				if ("MIXER".equals(items.get(i).getType()))

					mixer_coutner++;

				if ("FOOD".equals(items.get(i).getType())) {

					food_counter++;

				}

				if ("DRINK".equals(items.get(i).getType())
						&& items.get(i).getIs_alcohol() != 1) {

					drink_counter++;
				}

				if ("MERCH".equals(items.get(i).getType()))

					merch_counter++;

				if ("BUNDLE".equals(items.get(i).getType()))

					bundle_counter++;

				if (items.get(i).getRequire_additional() == 1) {
					additional_requirement_counter++;

				}

			}
			Log.d(TAG, "Alcoholic Drinks: " + alcohol_counter);
			// The counts travel to the next screen inside the venue extra.
			mStadium.setMixerCount(mixer_coutner);
			mStadium.setFoodCount(food_counter);
			mStadium.setDrinkCount(drink_counter);
			mStadium.setMerchCount(merch_counter);
			mStadium.setBundle_count(bundle_counter);
			if (mPg != null && mPg.isShowing()) {
				mPg.dismiss();
			}

			Intent myintent = null;
			// Both flags must equal 1 for the fast order path; any other combination opens
			// MainActivity.
			if (mCounter.getQuick_order_view() == 1
					&& mCounter.getFast_pass_lane() == 1) {
				// Example: with 5 items, 2 alcoholic drinks and 3 items requiring additional
				// items, 3 < 5 holds and FastOrderActivity opens. If all 5 items require
				// additional items, the error dialog is shown instead.
				if (alcohol_with_mixer_couter > 0
						&& additional_requirement_counter < items.size()) {
					myintent = new Intent(this, FastOrderActivity.class);
				} else {
					// myintent stays null, so nothing is started here, and the screen finishes
					// when the dialog button is clicked.
					DialogUtil.showErrorDialog(this,
							"No suitable alcohols.",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
				}
			} else {

				myintent = new Intent(this, MainActivity.class);

			}
			if (myintent != null) {
				myintent.putExtra("counter", mCounter);
				myintent.putExtra("stadium", mStadium);
				myintent.putExtra("seat_info", mSeatInfo);

				// The full item list, with additional item counts now set, is passed under the key
				// "item".
				myintent.putParcelableArrayListExtra("item", items);
				startActivity(myintent);
				// Finishing here keeps Back from returning to this loading screen. The zero
				// transition suppresses the switch animation.
				finish();
				overridePendingTransition(0, 0);
			}
		} else {
			// The string is formatted with the counter's name.
			Toast.makeText(
					this,
					String.format(
							getString(R.string.mobile_ordering_close),
							mCounter.getName()), Toast.LENGTH_SHORT).show();
			if (mPg != null && mPg.isShowing()) {
				mPg.dismiss();
			}
			finish();
		}
	}

}
