/*
 * Loads the sections of one venue level, with their rows and seats, from the venue REST API and
 * shows them on three linked wheels. Each wheel's change listener records its position in a shared
 * field, and the section and row wheels rebuild the adapters below them when scrolling stops.
 * Confirming builds a SeatInfo from the three recorded positions and opens CountersActivity. The
 * download starts from onResume while the section list is empty. The result from CountersActivity
 * is either passed back as this screen's checkout result or used to restore a saved selection and
 * reload or reselect the wheels.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Level;
import com.valtetro.android.data.RowNew;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.SeatNew;
import com.valtetro.android.data.SectionNew;
import com.valtetro.android.data.SectionSeatRowParent;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;
import com.valtetro.android.widget.RowWheelAdapter;
import com.valtetro.android.widget.SeatWheelAdapter;
import com.valtetro.android.widget.SectionWheelAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import retrofit2.Response;

/**
 * Lets the user pick section, row and seat for the selected level of a venue.
 */
public class SectionSeatRowActivity extends BaseActivity {

	/**
	 * Public request code used when a checkout is in progress; onActivityResult uses it to tell
	 * the checkout return apart from the regular one.
	 */
	public static final int CHECKOUT_REQUEST_CODE = 0;
	private static final int REGULAR_REQUEST_CODE = 1;

	private Venue mStadium;
	private Dialog mPg;
	private int mSelectedId;

	/**
	 * Set while a section/row/seat request is pending and cleared in both callbacks, so a second
	 * request is not started while the first is still running.
	 */
	private boolean mIsSeatsBeingDownloaded;

	private WheelView mWheel;

	private boolean	mCheckout = false;

	private Counter mCounter;
	
	private Level mLevel;
	
	private long mSelectedLevelId;

	// Section, row and seat wheels
	private WheelView mSectionsWheel;
	private SectionWheelAdapter mSectionsAdapter;
	private int mSectionPosition;
	/**
	 * An id of -1 means nothing is selected; updateAdapters searches for an id only when it is
	 * above zero.
	 */
	private long mSelectedSeatId = -1;
	private long mSelectedRowId= -1;
	private long mSelectedSectionId = -1;
	
	private WheelView mRowsWheel;
	private RowWheelAdapter mRowsAdapter;
	private int mRowPosition;
	
	private WheelView mSeatsWheel;
	private SeatWheelAdapter mSeatsAdapter;
	private int mSeatPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.section_row_seat);
		mStadium = (Venue) getIntent().getParcelableExtra("stadium");
		mLevel = (Level) getIntent().getParcelableExtra("level"); 
		mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
		mCounter  = (Counter) getIntent().getParcelableExtra("counter");
		// The level extra must be present, because its id is read here at once; later requests use
		// mSelectedLevelId rather than the extra.
		mSelectedLevelId = mLevel.getId();
		// initScreen creates the three wheels, and the colour setup below sets their backgrounds,
		// so this call has to come first or the wheel fields are still null.
		initScreen();
		setViewColorsFromColorConfigurator();
		initActionBar();
	}
	
	/**
	 * Reads every colour from the session's color configurator, so the screen follows the
	 * configured theme rather than fixed layout colours.
	 */
	private void setViewColorsFromColorConfigurator(){
		
		findViewById( R.id.rootSection ).setBackgroundColor( AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBackgroundColor() );
		
		((TextView)findViewById(R.id.date)).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor() );
		((TextView)findViewById(R.id.event_name)).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor() );
		((TextView)findViewById(R.id.stadium_name)).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor() );
		
		((TextView)findViewById(R.id.section_title)).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getSectionTitleTextColor() );
		((TextView)findViewById(R.id.row_title)).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getRowTitleTextColor() );
		((TextView)findViewById(R.id.seat_title)).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getSeatTitleTextColor() );
		
		AppUtil.setBtnBackgroundProgramatically( findViewById( R.id.btn_confirm_seat ), this );
		((Button)findViewById( R.id.btn_confirm_seat )).setTextColor( AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor() );
		
		mSectionsWheel.setBackgroundColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor() );
		mRowsWheel.setBackgroundColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor() );
		mSeatsWheel.setBackgroundColor( AppetizeSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor() );
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The section adapter is created empty in initScreen, so an empty list means nothing has
		// loaded yet; resuming after a successful load does not fetch again, but resuming after a
		// failed load does.
		if ( mSectionsAdapter.getItemsCount() == 0 ){
			getSectionSeatRow();
		}
	}

	private void getSectionSeatRow() {
		if (!mIsSeatsBeingDownloaded) {
			// The progress dialog is kept in mPg so both callbacks can dismiss it.
			mPg = ProgressDialog.show(this, getString(R.string.please_wait));
			mIsSeatsBeingDownloaded = true;

			// Venue id and level id are sent as strings, along with the API token from the session
			// settings.
			RestClient.getVenueApi(this).getSectionSeatRow(String.valueOf(mStadium.getId()),
					String.valueOf(mSelectedLevelId),
					AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken() ).enqueue(new RestCallback<SectionSeatRowParent>() {

						@Override
						public void failure(String message , boolean isPredictiveMode) {
							mIsSeatsBeingDownloaded = false;
							if (mPg != null && mPg.isShowing()) {
								mPg.dismiss();
							}

					        if ( AppetizeSession.getInstance(SectionSeatRowActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
					            Log.d("APPETIZE_SDK_LOG","Get sections, row, seat failed");
					        }

							// If items are stored offline for this venue, a failure leads to the
							// offline main screen instead of an error dialog.
							if ( AppetizeSession.getInstance(SectionSeatRowActivity.this).isOfflineItemsAvailable(mStadium.getId()) ){

								AppetizeSession.getInstance(SectionSeatRowActivity.this).launchMainActivityOffline(SectionSeatRowActivity.this);
								finish();
							}else{

								// OK retries the same request, which the cleared download flag
								// allows; Cancel closes the screen.
								AppUtil.showErrorDialog(message, SectionSeatRowActivity.this, new AppUtil.DialogListener() {
									@Override
									public void onOkClick() {
										getSectionSeatRow();
									}

									@Override
									public void onCancelClick() {
										finish();
									}
								});
							}
						}

						@Override
						public void success(SectionSeatRowParent data,
						        Response response) {
							mIsSeatsBeingDownloaded = false;
							if (mPg != null && mPg.isShowing()) {
								mPg.dismiss();
							}
							
							((TextView)findViewById( R.id.section_title )).setText( data.getSection_title() );
							((TextView)findViewById( R.id.seat_title )).setText( data.getSeat_title() );
							((TextView)findViewById( R.id.row_title )).setText( data.getRow_title() );
							
							// The three wheel titles come from the response and are set before the
							// sections are checked, so they update even when the screen then
							// closes.
							ArrayList<SectionNew> sections = data.getSections();
							if (AppetizeSession.getInstance(SectionSeatRowActivity.this).getAppetizeSettings().getAppetizeLogEnabled()){
								if ( sections != null && sections.size() >0){
									Log.d("APPETIZE_SDK_LOG","Parsed " + sections.size() + " Sections");
								}else{
									Log.d("APPETIZE_SDK_LOG","No Sections Parsed");
								}
							}
							

							// A null or empty section list leaves nothing to choose from, so the
							// user gets a toast and the screen closes.
							if ( sections != null && !sections.isEmpty())
								updateAdapters( sections );
							else {
								Toast.makeText( SectionSeatRowActivity.this, "There are no seats available for this level. ", Toast.LENGTH_LONG).show();
								finish();
							}
						}
					});
		}
	}

	/**
	 * Resets each wheel to position 0, then moves it to the saved id if that id is present. For
	 * example, with mSelectedSectionId 7 and section ids [3, 7, 9], the section wheel moves to
	 * position 1. Only the rows of the chosen section and the seats of the chosen row are loaded.
	 */
	private void updateAdapters(ArrayList<SectionNew> sections) {
		mSectionsAdapter.setList(sections);
		
		mSectionPosition = 0;
		mSectionsWheel.setCurrentItem(0);
		ArrayList<SectionNew> currentSections = mSectionsAdapter.getList();
		
		// Sections
		if (mSelectedSectionId > 0) {
			for (int index = 0; index < currentSections.size(); index++) {
				if (mSelectedSectionId == currentSections.get(index).getSectionId()) {
					mSectionPosition = index;
					mSectionsWheel.setCurrentItem(index);
					break;
				}
			}
		}
		
		// With no sections, the row and seat adapters keep their old lists.
		if ( mSectionsAdapter.getItemsCount() > 0 ){
			
			ArrayList< RowNew > rows = currentSections.get(mSectionPosition).getRows();
			
			mRowsAdapter.setList( rows );
			
			mRowPosition = 0;
			mRowsWheel.setCurrentItem(0);
			ArrayList<RowNew> currentRows = mRowsAdapter.getList();
			
			// Rows
			if (mSelectedRowId > 0) {
				for (int index = 0; index < currentRows.size(); index++) {
					if (mSelectedRowId == currentRows.get(index).getRowId()) {
						mRowPosition = index;
						mRowsWheel.setCurrentItem(index);
						break;
					}
				}
			}
			
			// Seat
			if ( mRowsAdapter.getItemsCount() > 0 ){
				
				// The seats come from the row at the position just settled, so the row search
				// above must finish first.
				ArrayList<SeatNew> seats = currentRows.get(mRowPosition).getSeats();
				
				mSeatsAdapter.setList( seats );
				mSeatPosition = 0;
				mSeatsWheel.setCurrentItem(0);
				ArrayList<SeatNew> currentSeats = mSeatsAdapter.getList();
				
				// Seats
				if (mSelectedSeatId > 0) {
					for (int index = 0; index < currentSeats.size(); index++) {
						if (mSelectedSeatId == currentSeats.get(index).getSeatId()) {
							mSeatPosition = index;
							mSeatsWheel.setCurrentItem(index);
							break;
						}
					}
				}
				
				
			}
		}
	}

	private void initActionBar() {
		actionBarSetupHelper.setActionBarTransparent();
		actionBarSetupHelper.showBack();
	    setupActionBarButtonColorsIfTheyExist();
	}

	/**
	 * Fills the venue header, wires the confirm button and builds the wheels.
	 */
	private void initScreen() {
		if (mStadium != null) {
			if (mStadium.getImageUrl() != null) {
				MImageLoader.displayImage(this, mStadium.getImageUrl(),
						(ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
			} else {
				// A null image URL is still passed so the loader shows the stub drawable.
				MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.event_image),
						R.drawable.event_stub);
			}
			((TextView) findViewById(R.id.stadium_name)).setText(mStadium.getName());

			// Event name and date are shown only when the venue carries an event; otherwise both
			// views are removed from the layout.
			if (mStadium.getEvent() != null) {
				findViewById(R.id.event_name).setVisibility(View.VISIBLE);
				findViewById(R.id.date).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.event_name)).setText(mStadium.getEvent());
				((TextView) findViewById(R.id.date)).setText(mStadium.getDate());
			} else {
				findViewById(R.id.event_name).setVisibility(View.GONE);
				findViewById(R.id.date).setVisibility(View.GONE);
			}
		}

		findViewById(R.id.btn_confirm_seat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get the selected seat
				SeatInfo seatInfo = getSeatInfo();
				// getSeatInfo returns null while the seat wheel is empty, so a tap then does
				// nothing.
				if (seatInfo == null) {
					return;
				}
				seatInfo.setVenueId(mStadium.getId());

				// Outside checkout, the seat is also saved with AppUtil.saveSeatInfo;
				// onActivityResult reads it back on the regular return to restore the selection.
				if (!mCheckout) {
					Intent i = new Intent(
							SectionSeatRowActivity.this,
							CountersActivity.class);
					i.putExtra("stadium", mStadium);
					AppUtil.saveSeatInfo(SectionSeatRowActivity.this, seatInfo); // Save seat to registry
					
					i.putExtra( "seat_info", seatInfo);
					startActivityForResult(i, REGULAR_REQUEST_CODE);
				} else {
					Intent i = new Intent(SectionSeatRowActivity.this ,
							CountersActivity.class);
					i.putExtra("stadium", mStadium);
					i.putExtra( "seat_info", seatInfo);
					i.putExtra("counter", mCounter);
					// In checkout, the counter and the checkout flag are forwarded, and the result
					// returns under CHECKOUT_REQUEST_CODE.
					i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", mCheckout);                
					startActivityForResult(i, CHECKOUT_REQUEST_CODE);
				}
			}
		});
		
		// The section wheel's listener refers to the row and seat wheels, which are assigned after
		// it here; that is fine because the listener runs only when scrolling ends.
		setupSectionsWheel();
		setupRowsWheel();
		setupSeatsWheel();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful checkout hands the returned intent, with its seat info and counter, back as
		// this screen's result. Any other result code, or a null intent, ends this screen as
		// cancelled.
		if (requestCode == CHECKOUT_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				SeatInfo seatInfo = (SeatInfo) data.getParcelableExtra( "seat_info" );
				Counter counter = (Counter) data.getParcelableExtra( "counter" );
				data.putExtra("seat_info", seatInfo);
				data.putExtra("counter", counter);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		} else {
			
			// Every other request code takes this path and restores the section, row and seat ids
			// from the saved seat info.
			SeatInfo seatInfo = AppUtil.getSavedSeatInfo( this );
			
			// Determine if the level was changed...
			mSelectedSeatId = seatInfo.getSeatId();
			mSelectedRowId = seatInfo.getRow_id();
			mSelectedSectionId = seatInfo.getSection_id();
			
			// This compares against the level shown. A different saved level becomes the level
			// shown and triggers a fresh download for that level id. The same level only
			// re-applies the saved section, row and seat to the lists already loaded.
			if ( seatInfo.getLevel_id() != mLevel.getId() ){
				mSelectedLevelId = seatInfo.getLevel_id();
				// mLevel is changed in place, so getSeatInfo later reports the new level id and
				// name.
				mLevel.setId( mSelectedLevelId );
				mLevel.setName( seatInfo.getLevelName() );
				// get ASR data again since the user changed the level
				getSectionSeatRow();				
			}else{
				// The level was not changed, so the ASR data has not been updated.
				//  We must, force a call to update the section, row and seat #
				updateAdapters( mSectionsAdapter.getList() );
			}
		}
	}
	
	/**
	 * Reads the item at each recorded wheel position and combines them with the current level.
	 * Returns null while the seat list is empty.
	 */
	private SeatInfo getSeatInfo(){
		SeatInfo ret = null;
		if ( mSeatsAdapter.getItemsCount() > 0 ){
			SectionNew selectedSection =  mSectionsAdapter.getItem( mSectionPosition);
			RowNew selectedRow = mRowsAdapter.getItem( mRowPosition);
			SeatNew selectedSeat = mSeatsAdapter.getItem(mSeatPosition );
			Log.d("Section/Row/seat==>", selectedSeat.getSeatId() + "/" + mLevel.getName()   + "/" +  selectedSection.getSectionName() + "/" + selectedRow.getRowName() + "/" + selectedSeat.getSeatName());
			
			ret = new SeatInfo( selectedSeat.getSeatId(), mLevel.getName(),  selectedSection.getSectionName(), selectedRow.getRowName(), selectedSeat.getSeatName(), null, null, null, null,
					mLevel,  selectedSection, selectedRow, selectedSeat, mLevel.getId(), selectedSection.getSectionId(), selectedRow.getRowId());
		}
		return ret;
	}
	
	/**
	 * Two listeners work together here. onChanged stores the position on every step, and
	 * onScrollingFinished rebuilds the row and seat adapters only once the wheel stops, from the
	 * section at that stored position.
	 */
	private void setupSectionsWheel(){
		
		mSectionsWheel = (WheelView) findViewById(R.id.sections);
		mSectionsWheel.setVisibleItems(5);
		
		mSectionsAdapter= new SectionWheelAdapter( SectionSeatRowActivity.this, mSectionsWheel, null );
		mSectionsAdapter.setItemResource(R.layout.wheel_text);
		
		AppUtil.configHighlitedText( SectionSeatRowActivity.this,  mSectionsAdapter );
		
		mSectionsWheel.setViewAdapter(mSectionsAdapter);
		
		mSectionsWheel.addScrollingListener(new OnWheelScrollListener() {
			
			public void onScrollingStarted(WheelView wheel) {
				
			}
			
			public void onScrollingFinished(WheelView wheel) {
				
				if ( mSectionsAdapter.getItemsCount() > 0){
					// A new row adapter is built for the chosen section's rows, rather than
					// reusing the old adapter's list, and the highlight setup is applied to it
					// again.
					mRowsAdapter =  new RowWheelAdapter( SectionSeatRowActivity.this, mRowsWheel, mSectionsAdapter.getItem( mSectionPosition).getRows() );
					mRowsAdapter.setItemResource(R.layout.wheel_text);
					
					AppUtil.configHighlitedText( SectionSeatRowActivity.this,  mRowsAdapter );
					
					mRowsWheel.setViewAdapter( mRowsAdapter ); 

					// The row position carries over between sections and is clamped only when it
					// is past the end. For example, position 4 with a new section of 3 rows
					// becomes 2.
					if ( mRowPosition > (mRowsAdapter.getItemsCount() -1 ) ){
						mRowsWheel.setCurrentItem(mRowsAdapter.getItemsCount() -1 );
						mRowPosition = mRowsAdapter.getItemsCount() -1;
					}
					
					
					// Seats are rebuilt only when the new section has rows, from the row at the
					// clamped position.
					if ( mRowsAdapter.getItemsCount() > 0 ){
						mSeatsAdapter = new SeatWheelAdapter( SectionSeatRowActivity.this, mSeatsWheel, mSectionsAdapter.getItem( mSectionPosition).getRows().get( mRowPosition).getSeats() );  
						mSeatsAdapter.setItemResource(R.layout.wheel_text);
						
						AppUtil.configHighlitedText( SectionSeatRowActivity.this,  mSeatsAdapter );
						
						mSeatsWheel.setViewAdapter( mSeatsAdapter );

						if ( mSeatPosition > ( mSeatsAdapter.getItemsCount() -1 ) ){
							mSeatsWheel.setCurrentItem( mSeatsAdapter.getItemsCount() -1 );
							mSeatPosition =  mSeatsAdapter.getItemsCount() -1;
						}
						
					}
					
				}
			}
		});
		mSectionsWheel.addChangingListener( new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mSectionPosition = newValue;
			}
		});
		
		
	}

	/**
	 * Same pattern one level down. When the row wheel stops, the seat adapter is rebuilt from the
	 * row at mRowPosition within the section at mSectionPosition.
	 */
	private void setupRowsWheel(){
		
		mRowsWheel = (WheelView) findViewById(R.id.rows);
		mRowsWheel.setVisibleItems(5);
		
		mRowsAdapter = new RowWheelAdapter( SectionSeatRowActivity.this, mRowsWheel, null );
		mRowsAdapter.setItemResource(R.layout.wheel_text);
		
		AppUtil.configHighlitedText( SectionSeatRowActivity.this,  mRowsAdapter );
		
		mRowsWheel.setViewAdapter(mRowsAdapter);
		
			mRowsWheel.addScrollingListener(new OnWheelScrollListener() {
				
				public void onScrollingStarted(WheelView wheel) {
					
				}
				
				public void onScrollingFinished(WheelView wheel) {
					
					if ( mRowsAdapter.getItemsCount() > 0){
						mSeatsAdapter = new SeatWheelAdapter( SectionSeatRowActivity.this, mSeatsWheel, mSectionsAdapter.getItem( mSectionPosition).getRows().get( mRowPosition).getSeats() );    
						mSeatsAdapter.setItemResource(R.layout.wheel_text);
						
						AppUtil.configHighlitedText( SectionSeatRowActivity.this,  mSeatsAdapter );
						
						mSeatsWheel.setViewAdapter( mSeatsAdapter );  
						
						// The seat position is kept if it is still in range. For example, seat
						// position 10 in a row of 6 seats becomes 5.
						if ( mSeatPosition > (mSeatsAdapter.getItemsCount() - 1) ){
							mSeatsWheel.setCurrentItem( mSeatsAdapter.getItemsCount() - 1);
							mSeatPosition = mSeatsAdapter.getItemsCount() - 1;
						}
					}
				}
			});
			
		mRowsWheel.addChangingListener( new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mRowPosition = newValue;
			}
		});
	}
	/**
	 * The seat wheel only records its position; nothing depends on it, so it has no scroll
	 * listener.
	 */
	private void setupSeatsWheel(){
		
		mSeatsWheel = (WheelView) findViewById(R.id.seats);
		mSeatsWheel.setVisibleItems(5);
		
		mSeatsAdapter = new SeatWheelAdapter( SectionSeatRowActivity.this, mSeatsWheel, null );
		mSeatsAdapter.setItemResource(R.layout.wheel_text);
		
		AppUtil.configHighlitedText( SectionSeatRowActivity.this,  mSeatsAdapter );
		
		mSeatsWheel.setViewAdapter(mSeatsAdapter);
		
		mSeatsWheel.addChangingListener( new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mSeatPosition = newValue;
			}
		});
	}


}
