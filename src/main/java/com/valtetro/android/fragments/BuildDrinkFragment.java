/*
 * Shows the drink items passed in the fragment arguments in one of two modes: a build-your-own
 * view with a gallery of alcoholic mixers, or a list of prebuilt drinks. onCreateView reads the
 * arguments and adopts the host activity as a listener when it implements the callback interfaces.
 * It then styles the tab buttons and counts item types in checkTopTabs, and initViews uses those
 * counts to pick the starting tab. Each tab click rebuilds its lists from mAllItems. The host
 * pushes new cart, seat and item data through the public update methods.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.ItemDetailsActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.AlcoholAdapter;
import com.valtetro.android.widget.ItemListAdapter;

import java.util.ArrayList;

public class BuildDrinkFragment extends Fragment{
	private View mRoot;
	private Context mContext;
	private Gallery mGallery;
	/**
	 * mAllItems is the full argument list; mAlcoholItems and mMixerItems are rebuilt from its
	 * "MIXER" items by separateItems, split on getIs_alcohol() being 1 or not.
	 */
	private ArrayList<Item> mAllItems , mAlcoholItems , mMixerItems;
	private AlcoholAdapter mAlcoholAdapter;
	private Counter mCounter;
	private Venue mStadium;
	private SeatInfo mSeatInfo;
	private CartInfo mCartInfo;
	private MenuFragment.AddRemoveItemListener mAddRemoveListener;
	/**
	 * Set by the gallery selection listener and handed to the host on "next step"; it stays null
	 * until the gallery reports a selection.
	 */
	private Item mSelectedItem;
	private ItemListAdapter mAdapter;
	/**
	 * Filled by checkTopTabs and never reset there, so they reflect the item list as it was when
	 * the view was created.
	 */
	private int mMixerCount = 0 , mMixerBuiltCount = 0;
	private BuildDrinkDetailListner mListener;
	
    private Dialog mPg;
    
	/**
	 * Host callback for the "next step" button, receiving the chosen alcohol item and the
	 * non-alcoholic mixers that go with it.
	 */
	public interface BuildDrinkDetailListner{
		void showBuildDrinkListener(Item item, ArrayList<Item> mixerItems);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mRoot = inflater.inflate(R.layout.build_drink_fragment, container, false);
    	mContext = getActivity();
    	Bundle args = getArguments();
    	if(args != null){
    		mAllItems = args.getParcelableArrayList("item");
    		mCounter = args.getParcelable("counter");
    		mStadium = args.getParcelable("stadium");
    		mSeatInfo = args.getParcelable("seat_info");
    		mCartInfo = args.getParcelable("cart_info");
    	}
    	
    	// Either listener field stays null when the host activity does not implement that
    	// interface.
    	if(getActivity() instanceof BuildDrinkDetailListner){
    		mListener = ((BuildDrinkDetailListner)getActivity());
    	}
    	
    	if(getActivity() instanceof MenuFragment.AddRemoveItemListener){
    		mAddRemoveListener = ((MenuFragment.AddRemoveItemListener)getActivity());
    	}
    	
    	// Order matters: theme colors are applied first and then overwritten by the session color
    	// configuration, and checkTopTabs must run before initViews because initViews branches on
    	// the counts it sets.
    	initSelectorsForViews();
    	setViewColorsFromColorConfigurator();
    	checkTopTabs(mAllItems);
    	initViews();
    	return mRoot;
    }
    
	private void initViews(){
		mGallery = (Gallery)mRoot.findViewById(R.id.gallery);
		// The alcohol layout is shown by default; when both counts are zero, neither list is
		// populated.
		mRoot.findViewById(R.id.lv).setVisibility(View.GONE);
		mRoot.findViewById(R.id.alcohol_layout).setVisibility(View.VISIBLE);
		// The build tab wins when both kinds exist; for example, 3 alcoholic MIXER items and 2
		// MIXER_BUILT items open the build tab, with the tab bar visible.
		if(mMixerCount > 0){
			separateItems(mAllItems);    	
			onTabBuildDrinkClick();
		}else if(mMixerBuiltCount > 0){
			preBuiltDrinks(mAllItems);
			onTabPreBuilt();
		}
		
		mRoot.findViewById(R.id.tab_build_drink).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				separateItems(mAllItems);    	
		    	onTabBuildDrinkClick();
			}
		});
		
		mRoot.findViewById(R.id.tab_pre_built).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				preBuiltDrinks(mAllItems);
				onTabPreBuilt();
			}
		});
		
		mRoot.findViewById(R.id.btn_next_step).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the current gallery selection and mixer list; mMixerItems stays null
				// unless separateItems has run on a non-empty list.
				mListener.showBuildDrinkListener(mSelectedItem , mMixerItems);
			}
		});
	}
	
    /**
     * Sets pressed and normal text and background colors for both tabs from theme attributes.
     */
    private void initSelectorsForViews(){
		int btnPressedTextColor = AppUtil.getColorFromThemeAttributes(mContext, R.attr.foodTypeTabSelectedTextColor);
		int btnNormalTextColor = AppUtil.getColorFromThemeAttributes(mContext, R.attr.foodTypeTabTextColor);
		AppUtil.setBtnTextColorDrawable((Button)mRoot.findViewById(R.id.tab_build_drink), btnPressedTextColor, btnNormalTextColor);
		AppUtil.setBtnTextColorDrawable((Button)mRoot.findViewById(R.id.tab_pre_built), btnPressedTextColor, btnNormalTextColor);
		
		int btnPressedColor = AppUtil.getColorFromThemeAttributes(mContext, R.attr.menuSectionSelectedColor);
		int btnNormalColor = AppUtil.getColorFromThemeAttributes(mContext, R.attr.menuSectionNormalColor);
		AppUtil.setBtnDrawable((Button)mRoot.findViewById(R.id.tab_build_drink), btnPressedColor, btnNormalColor);		
		AppUtil.setBtnDrawable((Button)mRoot.findViewById(R.id.tab_pre_built), btnPressedColor, btnNormalColor);		
    }  		

    /**
     * Reads colors from the session color configuration and applies them to the tabs, the page
     * background, the alcohol name and price labels, and the next-step button.
     */
    private void setViewColorsFromColorConfigurator(){
		int btnPressedTextColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabSelectedTextColor();
		int btnNormalTextColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabTextColor();
		AppUtil.setBtnTextColorDrawable((Button)mRoot.findViewById(R.id.tab_build_drink), btnPressedTextColor, btnNormalTextColor);		
		AppUtil.setBtnTextColorDrawable((Button)mRoot.findViewById(R.id.tab_pre_built), btnPressedTextColor, btnNormalTextColor);		

		int btnPressedColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
		int btnNormalColor = AppetizeSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();
		AppUtil.setBtnDrawable((Button)mRoot.findViewById(R.id.tab_build_drink), btnPressedColor, btnNormalColor);		
		AppUtil.setBtnDrawable((Button)mRoot.findViewById(R.id.tab_pre_built), btnPressedColor, btnNormalColor);
		
		View rootView = mRoot.findViewById(R.id.rootView);
		rootView.setBackgroundColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor());
		
		TextView tv = (TextView)mRoot.findViewById(R.id.alcohol_name);
		tv.setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
		
		tv = (TextView)mRoot.findViewById(R.id.alcohol_price);
		tv.setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
	
		View nextBtn = mRoot.findViewById(R.id.btn_next_step);
		AppUtil.setBtnBackgroundProgramatically(nextBtn , mContext);
		Button btn = (Button)mRoot.findViewById(R.id.btn_next_step);
		btn.setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
	}
	
    /**
     * The next-step area is shown once an alcohol adapter exists, that is, once any separateItems
     * call has found at least one alcoholic mixer.
     */
    private void onTabBuildDrinkClick(){
		mRoot.findViewById(R.id.lv).setVisibility(View.GONE);
		mRoot.findViewById(R.id.alcohol_layout).setVisibility(View.VISIBLE);
		if(mAlcoholAdapter != null){
			mRoot.findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
		}else {
			mRoot.findViewById(R.id.next_step_layout).setVisibility(View.GONE);
		}
		mRoot.findViewById(R.id.tab_build_drink).setSelected(true);
		mRoot.findViewById(R.id.tab_pre_built).setSelected(false);
    }
    
    private void onTabPreBuilt(){
		mRoot.findViewById(R.id.lv).setVisibility(View.VISIBLE);
		mRoot.findViewById(R.id.alcohol_layout).setVisibility(View.GONE);
		mRoot.findViewById(R.id.next_step_layout).setVisibility(View.GONE);
		mRoot.findViewById(R.id.tab_build_drink).setSelected(false);
		mRoot.findViewById(R.id.tab_pre_built).setSelected(true);
	}
	
    /**
     * A MIXER item whose is_alcohol is not 1 is counted in neither total. The tab bar is shown
     * only when both totals are above zero.
     */
    private void checkTopTabs(ArrayList<Item> mAllItems){
		if(mAllItems != null && mAllItems.size() >0){
			for(int i = 0; i < mAllItems.size(); i ++){
				Item item = mAllItems.get(i);
				if(item.getType() != null && item.getType().equals("MIXER_BUILT")){
					mMixerBuiltCount ++;
				}else if(item.getType() != null && item.getType().equals("MIXER") && item.getIs_alcohol() == 1){
					mMixerCount ++;
				}
			}
		}
		
		if(mMixerCount > 0 && mMixerBuiltCount > 0){
			mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
		}else {
			mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
		}
	}
	
    /**
     * Rebuilds both lists on each call and ignores non-MIXER items; for a null or empty input, the
     * previous lists and adapter are kept.
     */
    private void separateItems(ArrayList<Item> items){
    	if(items != null && items.size() > 0){
    		mAlcoholItems = new ArrayList<Item>();
    		mMixerItems = new ArrayList<Item>();
    		for(int i = 0; i < items.size(); i++){
    			Item item = items.get(i);
    			if("MIXER".equals(item.getType()) && item.getIs_alcohol() == 1){
    				mAlcoholItems.add(item);
    			}else if("MIXER".equals(item.getType()) && item.getIs_alcohol() != 1){
    				mMixerItems.add(item);
    			}
    		}
    		if(mAlcoholItems.size() >0){
    			mRoot.findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
    			mAlcoholAdapter = new AlcoholAdapter(mContext, mAlcoholItems);
        		mGallery.setAdapter(mAlcoholAdapter);
    			mGallery.setOnItemSelectedListener(new SelectListener(mContext));
    			// Starts the gallery at the middle item: with 5 alcohol items it selects index 2,
    			// and with 4 items it also selects index 2.
    			mGallery.setSelection(mAlcoholItems.size() / 2);
    		} else {
    			mRoot.findViewById(R.id.next_step_layout).setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Gallery selection handler: it stops the grow animation on the previous cover, starts it on
     * the new one, updates the name and price labels and records the selected item.
     */
    private class SelectListener implements AdapterView.OnItemSelectedListener {
		private Animation grow = null;
		private View lastView = null;

		public SelectListener(Context ctx) {
			grow = AnimationUtils.loadAnimation(ctx, R.anim.grow);
		}

		@Override
		public void onItemSelected(AdapterView<?> a, View v, int index, long id) {
			// Animation failures are swallowed so that the label update and selection below still
			// run.
			try {
				if (lastView != null)
					lastView.clearAnimation();
			} catch (Exception e) {
			}
			try {
				v.findViewById(R.id.cover_page).startAnimation(grow);
			} catch (Exception e) {
			}
			// Remembered so that the next selection can clear its animation. The labels below
			// index mAlcoholItems by the gallery position, which matches because the adapter was
			// built from that list; a cost of 4.5 shows as "$4.50".
			lastView = v.findViewById(R.id.cover_page);

			((TextView) mRoot.findViewById(R.id.alcohol_name)).setText(mAlcoholItems.get(index).getName());
			((TextView) mRoot.findViewById(R.id.alcohol_price)).setText("$"+ String.format("%.2f", mAlcoholItems.get(index).getCost()));
			
			mSelectedItem = mAlcoholItems.get(index);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}
    
    /**
     * Keeps only MIXER_BUILT items. A new adapter and click handler are attached on each call that
     * finds any; otherwise the list keeps its previous adapter.
     */
    private void preBuiltDrinks(ArrayList<Item> allItems){
    	ListView listView = (ListView)mRoot.findViewById(R.id.lv);
    	ArrayList<Item> items = new ArrayList<Item>();
		if(allItems != null && allItems.size() >0){
			for(int i = 0; i < allItems.size(); i ++){
				if("MIXER_BUILT".equals(allItems.get(i).getType())){
					items.add(allItems.get(i));
				}
			}
			if(items.size() > 0){
				mAdapter = new ItemListAdapter(mContext, mStadium, mCounter, mAddRemoveListener,mCartInfo);
		        listView.setAdapter(mAdapter);
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Item item = (Item) parent.getAdapter().getItem(position);
	
						// Opens the details screen for an in-stock item (status 1) that has add-on
						// items, or for any item with show_desc set to 1. An item with status 0
						// that matches neither case gets an unavailable toast, and any other click
						// does nothing.
						if ((item.getStatus() == 1 && item.hasAddItems()) || item.getShow_desc() == 1 ){
							Intent itemDetailsIntent = new Intent(mContext, ItemDetailsActivity.class);
							itemDetailsIntent.putExtra("counter", mCounter);
							itemDetailsIntent.putExtra("stadium", mStadium);
							itemDetailsIntent.putExtra("seat_info", mSeatInfo);
							itemDetailsIntent.putExtra("clicked_item", item);
							itemDetailsIntent.putExtra("cart_info", mCartInfo);
							// Started through the activity with request code 1023, so the result
							// goes to the activity, not to this fragment.
							getActivity().startActivityForResult(itemDetailsIntent, 1023);
							getActivity().overridePendingTransition(0, 0);
						}else if (item.getStatus() == 0){ //out of stock
							Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
						}	
					}
				});
		        // Items are supplied after the adapter is attached; the adapter also receives the
		        // venue, counter, cart and add/remove listener.
		        mAdapter.setItems(items);
			}
		}
	}
    
    /**
     * Refreshes only the prebuilt list with the new items and cart; the build tab's lists are
     * rebuilt only when that tab is clicked.
     */
    public void updateValues(CartInfo cartInfo , ArrayList<Item> updatedAllItems){
		mCartInfo = cartInfo;
		mAllItems = updatedAllItems;
		preBuiltDrinks(mAllItems);
    }
    public void updateCartInfo(CartInfo cartInfo){
		mCartInfo = cartInfo;
    }
    
    /**
     * Only delegates to the superclass; the details result started above is delivered to the
     * activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The stored seat is used in the next details intent.
	 */
	public void updateSeat(SeatInfo seat) {
		mSeatInfo = seat;
	}
}
