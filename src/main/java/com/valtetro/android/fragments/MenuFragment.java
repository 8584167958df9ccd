/*
 * Shows a venue's menu as a list split into food, non-alcoholic drink, alcohol and meal-bundle
 * tabs, with the meal tab using its own list and adapter. Items, venue, counter, seat and cart
 * data arrive as fragment arguments, and the host activity, when it implements the listener
 * interfaces, receives cart changes and pull-to-refresh requests. A refresh comes back through
 * onRefreshItems, which keeps cart quantities, recounts item types on the venue, shows or hides
 * tabs and refilters both lists by the selected type. Tapping an item opens ItemDetailsActivity,
 * while a meal first asks for a card number in a dialog.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.ChaseMealDialog;
import com.valtetro.android.ItemDetailsActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.CardNumberParser;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ItemListAdapter;
import com.valtetro.android.widget.MealItemListAdapter;

import java.util.ArrayList;

/**
 * The Class MenuFragment.
 */
public class MenuFragment extends Fragment implements OnRefreshItemsListener {

	private View mRoot;
	private Context mContext;
	private AddRemoveItemListener mListener;
	private ItemsRefreshable mRefreshItemsHandler;
	
	private ListView mList;
	private ItemListAdapter mAdapter;
	
	private ListView mMealList;
	private MealItemListAdapter mMealsAdapter;
	
	/**
	 * Counter whose first-screen value picks the opening tab in selectFirstScreen.
	 */
	private Counter mCounter;
	private SeatInfo mSeatInfo;
	/**
	 * Venue whose per-type counts are written by updateVenueFields and read when deciding which
	 * tabs to show and which tab opens first.
	 */
	private Venue mStadium;
	private CartInfo mCartInfo;
	
	/**
	 * Full item list shared by both adapters and passed whole to the details screen; each adapter
	 * narrows it through its filter.
	 */
	private ArrayList<Item> mAllItems;
	/**
	 * Current tab as FOOD, DRINK, ALCOHOL or BUNDLE, or null before a tab is chosen; it is also
	 * the filter string given to the adapters.
	 */
	private String mSelectedFoodType;

	private Dialog mPg;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SwipeRefreshLayout mMealsSwipeRefreshLayout;

	/**
	 * Refresh the list
	 * */
	@Override
	public void onRefreshItems(Venue stadium, ArrayList<Item> items) {

		// update while maintaining current quantities
		for (int i=0; i<items.size(); i++) {
			// For each incoming item, the first current item with the same id lends its cart
			// quantity, so a refresh keeps what the user had added; unmatched items keep the value
			// they arrived with.
			for (int j=0; j<mAllItems.size(); j++) {
				if (items.get(i).getId() == mAllItems.get(j).getId()) {
					items.get(i).setInCart(mAllItems.get(j).getInCart());
					break;
				}
			}
		}
		
		// The venue is replaced before updateVenueFields runs, because that method writes its
		// counts onto mStadium and updateAllViews then reads them to show or hide tabs.
		mStadium = stadium;
		mAllItems = items;

		updateVenueFields(items);


		updateAllViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.menu_fragment, container, false);
		mContext = getActivity();
		
		// The keys match the extras written in showItemDetailsView; without arguments every data
		// field stays null and initScreen skips the tab setup.
		Bundle arg = getArguments();
		if (arg != null) {
			mAllItems = arg.getParcelableArrayList("item");			
			mCounter = arg.getParcelable("counter");
			mStadium = arg.getParcelable("stadium");
			mSeatInfo = arg.getParcelable("seat_info");
			mCartInfo = arg.getParcelable("cart_info");
		}
		
		// The host activity is used as the listener only when it implements the interface;
		// otherwise the adapter gets null.
		if (getActivity() instanceof AddRemoveItemListener)
			mListener = (AddRemoveItemListener)getActivity();

		if (getActivity() instanceof ItemsRefreshable)
			mRefreshItemsHandler = (ItemsRefreshable)getActivity();

		// initScreen must run before the colour setup, which uses mList that initScreen assigns.
		initScreen();

		setViewColorsFromColorConfigurator();

		mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_refresh_layout);
		mMealsSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.meals_swipe_refresh_layout);

		// Both lists start the same refresh; the spinners are stopped in updateAllViews once
		// onRefreshItems delivers the new items.
		mSwipeRefreshLayout.setOnRefreshListener(
			    new SwipeRefreshLayout.OnRefreshListener() {
			        @Override
			        public void onRefresh() {
			            getItemsOnRefresh();
			        }
			    }
			);

		mMealsSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						getItemsOnRefresh();

					}
				}
		);
		
		return mRoot;
	}

	private void getItemsOnRefresh()
	{
			// Does nothing when the host activity does not implement ItemsRefreshable.
			ItemsRefreshable activity = mRefreshItemsHandler;
			if (activity != null) {
					activity.refreshItems();
			}
	}

	private void updateAllViews()
	{
		if (mAllItems != null) {
			// An item counts as alcohol when it is an alcoholic DRINK or any MIXER_BUILT item,
			// ignoring case; for example DRINK with is_alcohol 1, MIXER_BUILT, DRINK with
			// is_alcohol 0 and FOOD give alcohol 2 and nonAlcohol 1.
			int alcohol = 0;
			int nonAlcohol = 0;
			for (int i=0; i<mAllItems.size(); i++) {
				Item item = mAllItems.get(i);
				if(item != null && item.getType() != null && ((item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 1) || item.getType().equalsIgnoreCase("MIXER_BUILT"))) {
					alcohol++;
				} else if(item != null && item.getType() != null && item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 0) {
					nonAlcohol++;
				}
			}

			initializeFoodTab(alcohol, nonAlcohol);
			
			// ensure mSelectedFoodType
			if (isSelectedItemTypeOnList()) {
				selectButton(mSelectedFoodType);
			} else {
				setAvailableItemType();
			}
			mAdapter.setItems(mAllItems); // trigger data set changed
			mAdapter.getFilter().filter(mSelectedFoodType); // refresh list
			
			mMealsAdapter.setItems(mAllItems);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
			
			// Ends the pull-to-refresh indicator on both lists, whichever one started it.
			mMealsSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setRefreshing(false);
		}	
	}

	
	private void updateVenueFields(ArrayList<Item> items)
	{
		int alcohol = 0;
		int mixer = 0;
		int food = 0;
		int drink = 0;
		int merch = 0;
		int meal = 0;

		for (int i=0; i<items.size(); i++) {

			// Stores each item's additional-item count, using 0 when the list is missing.
			if (items.get(i).getAdditional_items() != null) {
				items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
			}
			else {
				items.get(i).setAdditionalItemCount(0);
			}
			
			if (items.get(i).getIs_alcohol() == 1) {
				alcohol++;
			}
			
			if ("MIXER".equals(items.get(i).getType()))
				mixer ++;

			if ("FOOD".equals(items.get(i).getType()))
				food ++;

			// Alcoholic drinks go only to the alcohol total, which is logged but not stored on the
			// venue; for example DRINK with is_alcohol 1 and DRINK with is_alcohol 0 give drink 1
			// and alcohol 1.
			if ("DRINK".equals(items.get(i).getType())
					&&(items.get(i).getIs_alcohol() != 1)) // alcoholic drinks are not counted as drinks
				drink ++;

			if ("MERCH".equals(items.get(i).getType()))
				merch ++;

			if ("BUNDLE".equals(items.get(i).getType()))
				meal ++;
		}

		Log.d("OnRefersh", ("Alcoholic Drinks: " + alcohol));
		mStadium.setMixerCount(mixer);
		mStadium.setFoodCount(food);
		mStadium.setDrinkCount(drink);
		mStadium.setMerchCount(merch);
		mStadium.setBundle_count(meal);
	}
	
	/**
	 * Reads the session's colour configurator to paint the list background, the four tab buttons'
	 * selected and normal text and section colours, and the root background.
	 */
	private void setViewColorsFromColorConfigurator(){
		mList.setBackgroundColor(AppetizeSession.getInstance(getActivity())
				.getColorConfigurator().getItems().getItemListBackgroundColor());
		
		int selectedTextColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabSelectedTextColor();
		int normalTextColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabTextColor();
		
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.food_btn), selectedTextColor, normalTextColor);
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.drinks_btn), selectedTextColor, normalTextColor);
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.alcohol_btn), selectedTextColor, normalTextColor);
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.meals_btn), selectedTextColor, normalTextColor);
		
		
		int selectedMenuSectionColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
		int normalMenuSectionColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();
		
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.food_btn), selectedMenuSectionColor, normalMenuSectionColor);
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.drinks_btn), selectedMenuSectionColor, normalMenuSectionColor);
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.alcohol_btn), selectedMenuSectionColor, normalMenuSectionColor);
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.meals_btn), selectedMenuSectionColor, normalMenuSectionColor);
		
		int backgroundColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor();
		mRoot.findViewById(R.id.rootView).setBackgroundColor(backgroundColor);
	}
	
	private void initScreen() {
		mList = (ListView) mRoot.findViewById(R.id.list);

		mAdapter = new ItemListAdapter(mContext,
				mStadium, mCounter, mListener, mCartInfo);
		
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mListItemClick);
		
		// Both adapters get the same list; which rows each shows is decided later by filtering on
		// the selected type.
		mAdapter.setItems(mAllItems); // trigger data set changed (first run + refresh)
		
		mMealList = (ListView) mRoot.findViewById(R.id.meals_list);

		mMealsAdapter = new MealItemListAdapter(mContext,
				mStadium, mCounter);
		
		mMealList.setAdapter(mMealsAdapter);
		mMealList.setOnItemClickListener(mMealsListItemClick);
		
		mMealsAdapter.setItems(mAllItems); // trigger data set changed (first run + refresh)
		
		

		initBtns();

		// With no items, no tab is selected and the tab bar keeps its layout defaults.
		if (mAllItems != null) {
			int alcohol = 0;
			int nonAlcohol = 0;
			for (int i=0; i<mAllItems.size(); i++) {
				Item item = mAllItems.get(i);
				if(item != null && item.getType() != null && ((item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 1) || item.getType().equalsIgnoreCase("MIXER_BUILT"))) {
					alcohol++;
				} else if(item != null && item.getType() != null && item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 0) {
					nonAlcohol++;
				}
			}

			initializeFoodTab(alcohol, nonAlcohol);

			// A type still on the list keeps the configured first screen; otherwise the first
			// available type is chosen.
			if (!isSelectedItemTypeOnList()) {
				setAvailableItemType();
			} else 
				selectFirstScreen();
		}
	}

	private boolean isSelectedItemTypeOnList() {
		// Null, FOOD and ALL all mean the food tab; any other unknown value returns false so the
		// caller picks a new type.
		if(mSelectedFoodType == null || mSelectedFoodType.equalsIgnoreCase("FOOD") || mSelectedFoodType.equalsIgnoreCase("ALL"))
			return isFoodOnItemList();		
		else if(mSelectedFoodType.equalsIgnoreCase("DRINK"))
			return isDrinkOnItemList();		
		else if(mSelectedFoodType.equalsIgnoreCase("ALCOHOL"))
			return isAlcoholOnItemList();
		else if(mSelectedFoodType.equalsIgnoreCase("BUNDLE"))
			return isMealOnItemList();
		else
			return false;
	}

	private void setAvailableItemType() {
		// Tries types in order FOOD, DRINK, ALCOHOL, BUNDLE; if none is present the selection
		// stays null and no list is filtered.
		mSelectedFoodType = null;

		if(isFoodOnItemList())
			mSelectedFoodType = "FOOD";
		else if(isDrinkOnItemList())
			mSelectedFoodType = "DRINK";
		else if(isAlcoholOnItemList())
			mSelectedFoodType = "ALCOHOL";
		else if(isMealOnItemList())
			mSelectedFoodType = "BUNDLE";

		// BUNDLE filters the meal adapter and the other types filter the main adapter, since the
		// two lists are filtered separately.
		if(mSelectedFoodType != null && mSelectedFoodType != "BUNDLE") {
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType); // refresh list
		} else if(mSelectedFoodType != null && mSelectedFoodType == "BUNDLE") {
			selectButton(mSelectedFoodType);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
		}
	}
	
	private void initializeFoodTab(int alcohol, int nonAlcohol) {
		
		if (mStadium != null) {
			// Starts from four tabs and subtracts one for each hidden button; for example food 3,
			// drink 0, alcohol 2 and bundle 0 leave 2, and the bar's weight sum becomes 2.
			float numberOfMenuPages = 4;

			if (mStadium.getFoodCount() > 0) {
				mRoot.findViewById(R.id.food_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.food_btn).setVisibility(View.GONE);
				numberOfMenuPages--;
			}

			if (mStadium.getDrinkCount() > 0) {
				mRoot.findViewById(R.id.drinks_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.drinks_btn).setVisibility(View.GONE);
				numberOfMenuPages--;
			}

			// The alcohol tab uses the count passed in, not a venue count, so MIXER_BUILT items
			// also make it visible.
			if (alcohol > 0) {
				mRoot.findViewById(R.id.alcohol_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.alcohol_btn).setVisibility(View.GONE);
				numberOfMenuPages--;
			}

			if (mStadium.getBundle_count() > 0) {
				mRoot.findViewById(R.id.meals_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.meals_btn).setVisibility(View.GONE);
				numberOfMenuPages--;
			}
			
			((LinearLayout)mRoot.findViewById(R.id.drinks_buttons)).setWeightSum(numberOfMenuPages);

			// With one tab or none left, the whole tab bar is hidden because there is nothing to
			// switch between.
			if ((int)numberOfMenuPages <= 1) {
				mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
			} else {
				mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
			}
		}
	}

	private final AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			final Item item = mAdapter.getItem(position);
			// Items that cannot show details only give feedback when their status is 0; any other
			// status does nothing on tap.
			if (item.canShowDetails()) {
				showItemDetailsView(item);
			} else if (item.getStatus() == 0) {
				Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private final AdapterView.OnItemClickListener mMealsListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			final Item item = mMealsAdapter.getItem(position);
			// Every meal tap goes through the card dialog first, never straight to details.
			showChaseDialog(item);
		}
	};
	
	private void showChaseDialog(final Item item){
		ChaseMealDialog chaseDialog = new ChaseMealDialog(mContext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the card number from the dialog's own field and accepts it only when
				// CardNumberParser names it CHASE.
				EditText mChaseCredit = (EditText) ((Dialog)dialog).findViewById(R.id.chase_credit_card);
				String cardNumber = mChaseCredit.getText().toString();
				if(CardNumberParser.cardNamePrediction(cardNumber).equals("CHASE")){
					 
					// After a valid card, an item with add-on items opens details, status 0 shows
					// the unavailable toast, and anything else shows an error dialog.
					if(item.hasAddItems()){
						showItemDetailsView(item);
					} else if (item.getStatus() == 0) {
						Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
					} else {
						DialogUtil.showErrorDialogWithTitle(getContext(), "Meals Error", "Item inactive and has no additional items to it");
					}
				} else {
					DialogUtil.showErrorDialogWithTitle(getContext(), "Chase Card Error", "Typed card is not valid Chase Card");
				}
				// The dialog is closed on every outcome, including the error paths.
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cancel button only closes the dialog.
				dialog.dismiss();
			}
		});
		chaseDialog.show();
	}

	private void showItemDetailsView(Item item) {
		// Sends the same keys this fragment reads from its arguments, plus the tapped item under
		// clicked_item.
		Intent itemDetailsIntent = new Intent(mContext, ItemDetailsActivity.class);
		itemDetailsIntent.putExtra("counter", mCounter);
		itemDetailsIntent.putExtra("stadium", mStadium);
		itemDetailsIntent.putExtra("seat_info", mSeatInfo);
		itemDetailsIntent.putParcelableArrayListExtra("item", mAllItems);
		itemDetailsIntent.putExtra("clicked_item", item);
		itemDetailsIntent.putExtra("cart_info", mCartInfo);

		// Started from the host activity, so the result goes to the activity's onActivityResult
		// with request code 1023; passing 0 to overridePendingTransition turns off the switch
		// animation.
		getActivity().startActivityForResult(itemDetailsIntent, 1023);
		getActivity().overridePendingTransition(0, 0);
	}
	
	private void initBtns() {	
	  mRoot.findViewById(R.id.food_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFoodClick();
			}
		});
	  mRoot.findViewById(R.id.drinks_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDrinkClick();
			}
		});
	  mRoot.findViewById(R.id.alcohol_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlcoholClick();
			}
		});
	  mRoot.findViewById(R.id.meals_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMealsClick();
			}
		});
	}
	
	public void selectFirstScreen() {
		// Uses the counter's first screen when that type has items, and DRINK falls back to
		// alcohol when the venue counts no plain drinks; with any other case, no food on the venue
		// picks drinks or else alcohol, and the rest pick food. For example BUNDLE with no bundles
		// and a venue food count of 5 opens food.
		if ((mCounter.getFirst_screen() == null || mCounter.getFirst_screen().equals("FOOD")) && isFoodOnItemList()) {
			  onFoodClick();
			} else if (mCounter.getFirst_screen() != null && mCounter.getFirst_screen().equals("ALCOHOL") && isAlcoholOnItemList()) {
			  onAlcoholClick();
			} else if (mCounter.getFirst_screen() != null && mCounter.getFirst_screen().equals("DRINK")) {
				if (mStadium.getDrinkCount() > 0) {
				   onDrinkClick();
				} else
				   onAlcoholClick();
			} else if (mCounter.getFirst_screen() != null && mCounter.getFirst_screen().equals("BUNDLE") && isMealOnItemList()) {
				 onMealsClick();
			} else if (mStadium.getFoodCount() == 0) {
			  if (mStadium.getDrinkCount() > 0) {
			     onDrinkClick();
			  } else {
			     onAlcoholClick();
			  }
			} else {
			  onFoodClick();
			}
	}
	
	public void onFoodClick(){
		// Each tab handler does nothing when its tab is already selected, so a repeated tap does
		// not refilter.
		if(mSelectedFoodType == null || !mSelectedFoodType.equals("FOOD")){
			mSelectedFoodType = "FOOD";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
	}
	
	public void onDrinkClick(){
		if(mSelectedFoodType == null || !mSelectedFoodType.equals("DRINK")){
			mSelectedFoodType = "DRINK";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
	}
	
	public void onAlcoholClick(){
		if(mSelectedFoodType == null || !mSelectedFoodType.equals("ALCOHOL")){
			mSelectedFoodType = "ALCOHOL";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
	}
	
	public void onMealsClick(){
		if (mSelectedFoodType == null || !mSelectedFoodType.equals("BUNDLE")) {
			mSelectedFoodType = "BUNDLE";
			selectButton(mSelectedFoodType);
			// Meals filter their own adapter; the other three handlers filter the main list.
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
		}
	}

	private void selectButton(String foodType) {
		// Clears every tab and shows the main list, so a null or unknown type leaves no tab
		// selected and the meal list hidden.
		mRoot.findViewById(R.id.food_btn).setSelected(false);
		mRoot.findViewById(R.id.drinks_btn).setSelected(false);
		mRoot.findViewById(R.id.alcohol_btn).setSelected(false);
		mRoot.findViewById(R.id.meals_btn).setSelected(false);
		
		mRoot.findViewById(R.id.swipe_refresh_layout).setVisibility(View.VISIBLE);
		mRoot.findViewById(R.id.meals_swipe_refresh_layout).setVisibility(View.GONE);
		if ("FOOD".equals(foodType))
			mRoot.findViewById(R.id.food_btn).setSelected(true);
		else if ("DRINK".equals(foodType))
			mRoot.findViewById(R.id.drinks_btn).setSelected(true);
		else if ("ALCOHOL".equals(foodType))
			mRoot.findViewById(R.id.alcohol_btn).setSelected(true);
		else if ("BUNDLE".equals(foodType)) {
			mRoot.findViewById(R.id.meals_btn).setSelected(true);
			// Only BUNDLE swaps the visible list to the meal list.
			mRoot.findViewById(R.id.swipe_refresh_layout).setVisibility(View.GONE);
			mRoot.findViewById(R.id.meals_swipe_refresh_layout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}
	
	/**
	 * Unlike onRefreshItems, takes the list as given: cart quantities are not merged and venue
	 * counts are not recounted, so tab visibility stays as it was.
	 */
	public void updateValues(CartInfo cartInfo, ArrayList<Item> items){
		mCartInfo = cartInfo;
		mAllItems = items;
		mAdapter.setItems(mAllItems);
		mAdapter.getFilter().filter(mSelectedFoodType);
		mMealsAdapter.setItems(mAllItems);
		mMealsAdapter.getFilter().filter(mSelectedFoodType);
		seprateList();
	}

	public void updateCartInfo(CartInfo cartInfo){
		// Only stores the value; it reaches the details screen on the next showItemDetailsView
		// call.
		mCartInfo = cartInfo;
	}
	
	private void seprateList(){
		// Re-applies the current tab's button and filter; a null selection becomes FOOD in the
		// first block, so the later blocks see a non-null value and are skipped.
		if (mSelectedFoodType == null || mSelectedFoodType.equals("FOOD")) {
			mSelectedFoodType = "FOOD";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
		
		if (mSelectedFoodType == null || mSelectedFoodType.equals("DRINK")) {
			mSelectedFoodType = "DRINK";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
		
		if (mSelectedFoodType == null || mSelectedFoodType.equals("ALCOHOL")) {
			mSelectedFoodType = "ALCOHOL";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
		
		if (mSelectedFoodType == null || mSelectedFoodType.equals("BUNDLE")) {
			mSelectedFoodType = "BUNDLE";
			selectButton(mSelectedFoodType);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
		}
	}
	
	public void updateSeat(SeatInfo seatInfo){
		// Only stores the seat; it is passed on by the next showItemDetailsView call.
		mSeatInfo = seatInfo;
	}
	
	private boolean isDrinkOnItemList() {
		// Type matching here is case-sensitive and looks only at DRINK items, so MIXER_BUILT items
		// do not count as alcohol in isAlcoholOnItemList.
		if(mAllItems != null){
			for (Item item : mAllItems) {
				if (item.getType().equals("DRINK") && item.getIs_alcohol() == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isAlcoholOnItemList() {
		if(mAllItems != null){
			for (Item item : mAllItems) {
				if (item.getType().equals("DRINK") && item.getIs_alcohol() == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	private  boolean isFoodOnItemList() {
		if(mAllItems != null){
			for (Item item : mAllItems) {
				if (item.getType().equals("FOOD"))
					return true;
			}
		}
		return false;
	}

	private boolean isMealOnItemList(){
		if(mAllItems != null){
			for (Item item : mAllItems) {
				if (item.getType().equals("BUNDLE"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Implemented by the host activity and handed to ItemListAdapter, which reports cart changes
	 * through it as ItemCart values.
	 */
	public interface AddRemoveItemListener {
		void onAddItem(ItemCart itemCart);
		void onRemoveItem(ItemCart itemCart);
		void onAddMixerItem(ItemCart mixingItem);
	}
}
