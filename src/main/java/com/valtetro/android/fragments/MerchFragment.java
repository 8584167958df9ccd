/*
 * Shows the venue's merchandise: from the item list passed in its arguments it keeps only items of
 * type "MERCH", lists them in a ListView, and shows above it a horizontal RecyclerView of category
 * chips built from each item's level-1 category groups. fillMerchGrid is the one rebuild path. It
 * is called on creation, by updateValues, and by onRefreshItems after the hosting activity, acting
 * as ItemsRefreshable, delivers fresh items in answer to a swipe-to-refresh. mSelectedCategory is
 * shared by the inner CategoryAdapter and filterItemsBaseOnSelectedCategory, so a chip tap
 * refilters the list without a rebuild. Tapping a clickable item opens ItemDetailsActivity through
 * the host activity.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.ItemDetailsActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CategoryGroupLevel;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.ItemListAdapter;

import java.util.ArrayList;

public class MerchFragment extends Fragment implements OnRefreshItemsListener {
    /**
     * Display name of the synthetic category (id -1) that is appended when some merch item has no
     * level-1 groups; the filter matches it by name, ignoring case.
     */
    public static final String OTHER_CATEGORY = "Other";
    /**
     * Full item list of every type; it is forwarded whole to ItemDetailsActivity and used to carry
     * cart state across refreshes.
     */
    private ArrayList<Item> mAllItems;
    private Venue mStadium;
    private Counter mCounter;
    private ItemListAdapter mAdapter;
    private View mRoot;
    private ListView mList;
    private String mSelectedFoodType;

    private Context mContext;
    private MenuFragment.AddRemoveItemListener mListener;
    private SeatInfo mSeatInfo;
    private ItemsRefreshable mRefreshItemsHandler;
    private CartInfo mCartInfo;
    private Dialog mPg;
    /**
     * Subset of mAllItems whose type is "MERCH", rebuilt on each fillMerchGrid call; it is the
     * unfiltered source for both the category bar and the list.
     */
    private ArrayList<Item> mMerchItems;
    private RecyclerView mCategoryListView;
    private CategoryAdapter mCategoryAdapter;
    private SwipeRefreshLayout mMerchSwipeRefreshLayout;
    private Filter filter;
    /**
     * Currently chosen chip, or null for no filter; it is cleared on refresh and whenever the new
     * category list no longer holds it.
     */
    private CategoryGroupLevel mSelectedCategory;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.merch_fragment, container, false);

        mContext = getActivity();
        Bundle args = getArguments();
        // Arguments are optional; without them mAllItems stays null and fillMerchGrid shows
        // nothing.
        if (args != null) {
            mAllItems = args.getParcelableArrayList("item");
            mCounter = args.getParcelable("counter");
            mStadium = args.getParcelable("stadium");
            mSeatInfo = args.getParcelable("seat_info");
            mCartInfo = args.getParcelable("cart_info");
        }
        // The host activity supplies both the add/remove callback handed to each item adapter and
        // the refresh handler; if it implements neither interface, both fields stay null.
        if (getActivity() instanceof MenuFragment.AddRemoveItemListener) {
            mListener = (MenuFragment.AddRemoveItemListener) getActivity();
        }

        if (getActivity() instanceof ItemsRefreshable) {
            mRefreshItemsHandler = (ItemsRefreshable) getActivity();
        }

        // mList is assigned here so setColorsFromColorConfigurator has it even when
        // fillMerchGrid finds no items.
        mList = (ListView) mRoot.findViewById(R.id.list);
        fillMerchGrid();
        setColorsFromColorConfigurator();

        mMerchSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.merch_swipe_refresh_layout);
        // A pull only asks the host for new data; the spinner is stopped in onRefreshItems, so it
        // keeps spinning until the host calls back.
        mMerchSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        return mRoot;
    }

    /**
     * Must run after mList is assigned, which is why onCreateView looks the list up before this
     * call.
     */
    private void setColorsFromColorConfigurator() {
        mList.setBackgroundColor(AppetizeSession.getInstance(getActivity()).getColorConfigurator().getItems()
                .getItemListBackgroundColor());
    }

    @Override
    public void onRefreshItems(Venue inStadium, ArrayList<Item> inItems) {
        //if items have been added to cart we need to set them in with the new list;
        //get the previous added items
        for (int i = 0; i < inItems.size(); i++) {
            // mAllItems must be non-null here; the inner loop stops at the first old item with a
            // matching id, and new items with no match keep the in-cart value they arrived with.
            for (int j = 0; j < mAllItems.size(); j++) {
                if (inItems.get(i).getId() == mAllItems.get(j).getId()) {
                    inItems.get(i).setInCart(mAllItems.get(j).getInCart());
                    break;
                }
            }
        }

        // Cleared before fillMerchGrid so CategoryAdapter.setItems sees no selection and resets
        // its highlighted position to -1.
        mSelectedCategory = null;

        mAllItems = inItems;
        mStadium = inStadium;
        // Counts are computed on the new list before it is drawn; mStadium is the same Venue later
        // handed to the item adapter and to ItemDetailsActivity.
        updateVenueFields(inItems);
        fillMerchGrid();
        mMerchSwipeRefreshLayout.setRefreshing(false);
    }

    private void refreshItems() {
        if (mRefreshItemsHandler != null) {
            mRefreshItemsHandler.refreshItems();
        }
    }

    /**
     * Recounts item types into the venue and stores each item's add-on count. Types are compared
     * exactly, and a DRINK with is_alcohol 1 counts only as alcoholic, not in drinkCount. For
     * example, items MERCH, DRINK (alcohol 1), DRINK (alcohol 0) give merch 1, drink 1, alcoholic
     * 1. The alcoholic count is only written to the log.
     */
    private void updateVenueFields(ArrayList<Item> inItems) {
        int alcoholDrinkCount = 0, mixerCount = 0, foodCount = 0, drinkCount = 0, merchCount = 0, bundleCount = 0;

        for (int i = 0; i < inItems.size(); i++) {
            // Null add-ons are recorded as a count of 0.
            if (inItems.get(i).getAdditional_items() != null) {
                inItems.get(i).setAdditionalItemCount(inItems.get(i).getAdditional_items().size());
            } else {
                inItems.get(i).setAdditionalItemCount(0);
            }
            if (inItems.get(i).getIs_alcohol() == 1) {
                alcoholDrinkCount++;
            }
            if ("MIXER".equals(inItems.get(i).getType())) {
                mixerCount++;
            }
            if ("FOOD".equals(inItems.get(i).getType())) {
                foodCount++;
            }
            if ("DRINK".equals(inItems.get(i).getType()) && inItems.get(i).getIs_alcohol() != 1) {
                drinkCount++;
            }

            if ("MERCH".equals(inItems.get(i).getType())) {
                merchCount++;
            }
            if ("BUNDLE".equals(inItems.get(i).getType())) {
                bundleCount++;
            }
        }
        Log.d("OnRefersh", "Alcoholic Drinks: " + alcoholDrinkCount);
        mStadium.setMixerCount(mixerCount);
        mStadium.setFoodCount(foodCount);
        mStadium.setDrinkCount(drinkCount);
        mStadium.setMerchCount(merchCount);

        mStadium.setBundle_count(bundleCount);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds banner, category bar and list from mAllItems. When mAllItems is null or empty
     * nothing is touched, so the previous adapter and category bar stay on screen.
     */
    private void fillMerchGrid() {
        if (mAllItems != null && mAllItems.size() > 0) {
            // Banner visibility follows the session setting on every rebuild.
            if (AppetizeSession.getInstance(getActivity()).getAppetizeSettings().getShowChaseBanners()) {
                //show banner
                (mRoot.findViewById(R.id.banner_logo)).setVisibility(View.VISIBLE);
            } else {
                (mRoot.findViewById(R.id.banner_logo)).setVisibility(View.GONE);
            }

            mMerchItems = new ArrayList<>();
            for (int i = 0; i < mAllItems.size(); i++) {
                if ("MERCH".equals(mAllItems.get(i).getType())) {
                    mMerchItems.add(mAllItems.get(i));
                }
            }
            mCategoryListView = mRoot.findViewById(R.id.category_horizontal_list);
            ArrayList<CategoryGroupLevel> categoryGroupLevels = getCategoriesFromMerchList();
            // The bar is shown only for two or more categories; with one or none it is hidden and
            // the selection dropped, so the list shows every merch item.
            if (categoryGroupLevels != null && categoryGroupLevels.size() > 1) {
                mCategoryListView.setVisibility(View.VISIBLE);
                LinearLayoutManager horizontalLayoutManagaer
                        = new LinearLayoutManager(getActivity());
                horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);

                mCategoryListView.setLayoutManager(horizontalLayoutManagaer);
                // The category adapter is created once and reused; setItems keeps the chosen chip
                // highlighted if it is still in the new list.
                if (mCategoryAdapter == null) {
                    mCategoryAdapter = new CategoryAdapter(categoryGroupLevels);
                    mCategoryListView.setAdapter(mCategoryAdapter);
                } else {
                    mCategoryAdapter.setItems(categoryGroupLevels);
                }
                // Width is recomputed for the new category count before notifyDataSetChanged
                // rebinds the chips.
                mCategoryAdapter.adjustCellWidth();
                mCategoryAdapter.notifyDataSetChanged();

            } else {
                mCategoryListView.setVisibility(View.GONE);
                mSelectedCategory = null;
            }

            mList = (ListView) mRoot.findViewById(R.id.list);

            // A new item adapter is created each time and given the merch list filtered by the
            // selected category, if any.
            mAdapter = new ItemListAdapter(mContext, mStadium, mCounter, mListener,
                    mCartInfo);

            mList.setAdapter(mAdapter);

            // Filtering reads mMerchItems and mSelectedCategory, both already updated above.
            mAdapter.setItems(filterItemsBaseOnSelectedCategory());

            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Item clickedItem = mAdapter.getItem(position);
                    // Only items flagged clickable that can show details open the details screen;
                    // other taps do nothing.
                    if (clickedItem.getIs_clickable() == 1 && clickedItem.canShowDetails()) {
                        Intent intent = new Intent(mContext, ItemDetailsActivity.class);
                        intent.putExtra("counter", mCounter);
                        intent.putExtra("stadium", mStadium);
                        intent.putExtra("seat_info", mSeatInfo);
                        intent.putParcelableArrayListExtra("item", mAllItems);
                        intent.putExtra("clicked_item", clickedItem);
                        intent.putExtra("cart_info", mCartInfo);
                        // Started from the activity rather than the fragment, so request code 1023
                        // goes to the activity's onActivityResult; the zero transition ids turn
                        // off the opening animation.
                        getActivity().startActivityForResult(intent, 1023);
                        getActivity().overridePendingTransition(0, 0);
                    }
                }
            });
        }
    }

    /**
     * Replaces the cart and item lists and rebuilds at once, keeping the current category
     * selection, unlike onRefreshItems.
     */
    public void updateValues(CartInfo inCartInfo, ArrayList<Item> inItems) {
        mCartInfo = inCartInfo;
        mAllItems = inItems;
        fillMerchGrid();
    }

    /**
     * Collects distinct level-1 groups in first-seen order, using CategoryGroupLevel.equals to
     * spot duplicates, and appends one "Other" entry (id -1) at the end if any merch item has no
     * groups. Returns null when there are no merch items. Example: items with groups [A,B], [B]
     * and [] give [A, B, Other].
     */
    private ArrayList<CategoryGroupLevel> getCategoriesFromMerchList() {
        boolean addOther = false;
        ArrayList<CategoryGroupLevel> result = null;
        for (Item item : mMerchItems) {
            ArrayList<CategoryGroupLevel> category_groups_level_1 = item.getCategory_groups_level_1();
            if (category_groups_level_1 != null && category_groups_level_1.size() > 0) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                for (CategoryGroupLevel categoryGroupLevel : category_groups_level_1) {
                    if (!result.contains(categoryGroupLevel)) {
                        result.add(categoryGroupLevel);
                    }
                }
            } else {
                if (result == null) {
                    result = new ArrayList<>();
                }
                addOther = true;
            }
        }
        if (addOther) {
            result.add(new CategoryGroupLevel(-1L, OTHER_CATEGORY));
        }

        return result;
    }

    /**
     * Only stores the new cart; the item adapter and details screen get it when they next read
     * mCartInfo, on the next fillMerchGrid or item tap.
     */
    public void updateCartInfo(CartInfo inCartInfo) {
        mCartInfo = inCartInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The new seat is used by the next item tap that opens the details screen.
     */
    public void updateSeat(SeatInfo inSeatInfo) {
        mSeatInfo = inSeatInfo;
    }

    /**
     * Horizontal chip bar for the level-1 categories; mSelectedPosition marks the highlighted
     * chip, -1 for none, and a tap sets both it and the fragment's mSelectedCategory before
     * refiltering the item list.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        private final int mMinCellWidth;
        private int mCellWidth;
        private ArrayList<CategoryGroupLevel> mCategories;
        private int mSelectedPosition = -1;

        public CategoryAdapter(ArrayList<CategoryGroupLevel> categoryGroupLevels) {
            mCategories = categoryGroupLevels;
            // 100 dp converted to pixels; the narrowest a chip may be.
            mMinCellWidth = AppUtil.getPxValue(100, getActivity());

        }

        /**
         * Re-finds the selected category by equality, since its index may have moved; if it is
         * gone, both the index and the fragment's selection are cleared.
         */
        public void setItems(ArrayList<CategoryGroupLevel> categoryGroupLevels) {
            this.mCategories = categoryGroupLevels;
            if (mSelectedCategory != null && mCategories.contains(mSelectedCategory)) {
                for (int i = 0; i < mCategories.size(); i++) {
                    if (mCategories.get(i).equals(mSelectedCategory)) {
                        mSelectedPosition = i;
                        break;
                    }
                }
            } else {
                mSelectedPosition = -1;
                mSelectedCategory = null;
            }
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.category_row, null);
            return new CategoryViewHolder(view);
        }

        /**
         * Colors are read from the session's color configurator on each call; the chip at
         * mSelectedPosition gets the active pair, every other chip the inactive pair.
         */
        private void setSelected(final CategoryViewHolder holder, final int position) {
            if (position == mSelectedPosition) {
                holder.categoryName.setTextColor(
                        AppetizeSession.getInstance(getActivity()).getColorConfigurator().getItems().getActiveItemCategoryTextColor());
                holder.categoryView.setBackgroundColor(
                        AppetizeSession.getInstance(getActivity()).getColorConfigurator().getItems().getActiveItemCategoryBackgroundColor());
            } else {
                holder.categoryName.setTextColor(
                        AppetizeSession.getInstance(getActivity()).getColorConfigurator().getItems().getInactiveItemCategoryTextColor());
                holder.categoryView.setBackgroundColor(
                        AppetizeSession.getInstance(getActivity()).getColorConfigurator().getItems().getInactiveItemCategoryBackgroundColor());
            }
        }

        /**
         * Stretches chips to fill the screen when they fit at minimum width, otherwise keeps the
         * minimum and the bar scrolls. With a 1080 px screen and a 300 px minimum, 3 categories
         * need 900 px, so each gets 1080 / 3 = 360 px; 4 need 1200 px, so each stays 300 px.
         */
        public void adjustCellWidth() {
            int screenWidth = AppUtil.getScreenWidth(getActivity());
            if (shouldChangeWidth()) {
                mCellWidth = screenWidth / mCategories.size();
            } else {
                mCellWidth = mMinCellWidth;
            }
        }

        private boolean shouldChangeWidth() {
            int screenWidth = AppUtil.getScreenWidth(getActivity());
            return mCategories.size() * mMinCellWidth < screenWidth;
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, final int position) {

            holder.categoryName.setText(mCategories.get(position).getDisplay_name().toUpperCase());
            setSelected(holder, position);

            // Width is applied in a posted runnable after binding; the cast requires the name
            // view's parent in category_row to be a LinearLayout.
            holder.categoryName.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams
                            = (LinearLayout.LayoutParams) holder.categoryName.getLayoutParams();
                    layoutParams.width = mCellWidth;
                    holder.categoryName.setLayoutParams(layoutParams);
                }
            });


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is the one captured at bind time; the full rebind below repaints
                    // every chip, which clears the old highlight.
                    mSelectedPosition = position;
                    setSelected(holder, position);
                    mSelectedCategory = mCategories.get(position);
                    // Only the item adapter is refilled from the new selection; the category list
                    // itself is not rebuilt.
                    mAdapter.setItems(filterItemsBaseOnSelectedCategory());
                    mAdapter.notifyDataSetChanged();
                    mCategoryAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            if (mCategories != null) {
                return mCategories.size();
            }
            return 0;
        }
    }

    /**
     * Returns a new filtered list, or mMerchItems itself when no category is selected. "Other",
     * compared case-insensitively, matches items whose level-1 groups are null or empty. Every other
     * category matches by membership in the item's level-1 groups.
     */
    private ArrayList<Item> filterItemsBaseOnSelectedCategory() {
        if (mSelectedCategory != null) {
            ArrayList<Item> result = new ArrayList<>();
            for (Item mMerchItem : mMerchItems) {
                if (mSelectedCategory.getDisplay_name().equalsIgnoreCase(OTHER_CATEGORY)) {
                    if (mMerchItem.getCategory_groups_level_1() == null || mMerchItem.getCategory_groups_level_1().size() == 0) {
                        result.add(mMerchItem);
                    }
                } else {
                    if (mMerchItem.getCategory_groups_level_1() != null
                            && mMerchItem.getCategory_groups_level_1().contains(mSelectedCategory)) {
                        result.add(mMerchItem);
                    }
                }
            }
            return result;
        } else {
            return mMerchItems;
        }
    }

    /**
     * Holds the chip's background container and its name text, looked up once per inflated row.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView categoryName;
        public final LinearLayout categoryView;

        public CategoryViewHolder(View view) {
            super(view);
            categoryView = (LinearLayout) view.findViewById(R.id.category_view);
            categoryName = (TextView) view.findViewById(R.id.category_name);
        }
    }
}
