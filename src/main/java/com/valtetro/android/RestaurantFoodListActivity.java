/*
 * Shows one counter's menu as a list grouped under food-type headers, and lets the user add items
 * to the cart, filter by food type, open an info panel and see the travel time to the counter.
 * Items are fetched by refreshItems, then sorted and given headers on a background task; the
 * result is stored in the inherited mAllItems. That list is shared by cart updates, filtering,
 * item details results and the ItemsListFragment adapter. A location request and a bound
 * TravelTimeService each supply half of the travel-time input, and whichever arrives last triggers
 * the request. Adding items is blocked unless the parsed open hours say the counter is open now.
 */
package com.valtetro.android;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.fragments.FilterMenuItemTypeFragment;
import com.valtetro.android.fragments.ItemsListFragment;
import com.valtetro.android.fragments.RestaurantInfoFragment;
import com.valtetro.android.rest.util.FoodTypesLoadingHelper;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.util.RouteTravelTimeCalculator;
import com.valtetro.android.util.TravelTimeService;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RestaurantFoodListActivity extends MenuBaseActivity implements FilterMenuItemTypeFragment
        .OnMenuItemTypeSelectedListener, FragmentManager.OnBackStackChangedListener, ServiceConnection {


    /**
     * Request code used to match the result of ItemDetailsActivity in onActivityResult.
     */
    private static final int ITEM_DETAILS = 64208;
    /**
     * Intent extra key under which the caller passes the Counter whose menu is shown; initViews
     * reads it.
     */
    public static final String EXTRA_RESTAURANT = "counter";

    private SwipeRefreshLayout swipeRefreshLayout;
    private ItemsListFragment itemsListFragment;

    private TextView restaurantFoodTypeLabel;
    /**
     * Distinct food types seen while building the grouped list, in sorted order and without an
     * 'Others' entry; the filter menu is built from it.
     */
    private ArrayList<FoodType> filterOptions = new ArrayList<>();

    private CartFragment cartFragment;

    private MyLocation myLocation;
    private RouteTravelTimeCalculator timeTravelCalculator;
    private Location userLocation;
    private TextView mRestaurantDistance;

    private static final String INFO_PANEL_TAG = "RESTAURANT_INFO";
    private static final String FILTER_MENU_TAG = "FILTER_MENU";
    /**
     * Stays false when the counter has no campus info, so adds and details results are ignored in
     * that case.
     */
    private boolean mRestaurantOpen = false;
    /**
     * Filter currently applied to the list; null means all items are shown.
     */
    private FoodType currentFoodTypeSelected = null;

    private Checkable mRestaurantInfoOpenCloseIndicator;

    /**
     * True only if bindService succeeded, so onDestroy unbinds exactly when a binding exists.
     */
    private boolean mTravelTimeBound = false;

    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {
        // Counts are reset first so that items no longer in the cart end at zero rather than
        // keeping a stale count.
        for (Item item : mAllItems) {
            item.setInCart(0);
        }

        ArrayList<ItemCart> cartItems = cartInfo.getCartItems();
        // Matches cart entries to list items by id, not by instance, since the cart holds its own
        // Item objects. If two entries share an id, the later one's count wins, e.g. entries (id
        // 5, 2) then (id 5, 1) leave the item at 1.
        for (int i = 0, cartItemsSize = cartItems.size(); i < cartItemsSize; i++) {
            ItemCart cartItemEntry = cartItems.get(i);
            Item item = cartItemEntry.item;
            for (Item all : mAllItems) {
                if (item.getId() == all.getId()) {
                    all.setInCart(cartItems.get(i).getInCart());
                    break;
                }
            }
        }
        itemsListFragment.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onLogout() {
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set directly in the client app or when no menu proxy exists. Otherwise the
        // proxy wraps it with its navigation.
        if (AppUtil.isClientApp(this) || mMenuProxy == null) {
            setContentView(R.layout.activity_restaurant_food_list);
        } else {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.activity_restaurant_food_list);
        }

        // refreshItems only builds the grouped list when the venue has food types, so they are
        // loaded here if missing.
        if (mStadium.getAvailableFoodTypes() == null) {
            new FoodTypesLoadingHelper(this, mStadium).enhanceWithFoodTypes();
        }

        // initViews must run before forceRefreshItems, because that method posts to
        // swipeRefreshLayout, which initViews assigns.
        initViews();

        itemsListFragment = new ItemsListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.itemsList, itemsListFragment).commit();

        // Starts the first load with the spinner visible; the fragment is added just before, so
        // the result has somewhere to go.
        forceRefreshItems();

        itemsListFragment.setOnItemInteractionsListener(new ItemsListFragment.OnItemInteractionsListener() {
            @Override
            public void onAddItem(View view, final Item item, final int position) {
                // Adds are silently ignored while the counter is closed; the user was already told
                // by the dialog in initViews.
                if (!mRestaurantOpen) {
                    return;
                }

                // An item counts as adult if its type is "MIXER_BUILT" or its alcohol flag is 1.
                // Adults are then checked against the drink limit, and others must first accept
                // the restriction dialog.
                boolean adultItem = "MIXER_BUILT".equals(item.getType()) || item.getIs_alcohol() == 1;
                if (adultItem) {
                    if (AppUtil.isAdult(RestaurantFoodListActivity.this)) {
                        if (AppUtil.isDrinkLimitReached(RestaurantFoodListActivity.this, mCounter, mCartInfo)) {
                            DialogUtil.showDrinkLimitDialog(RestaurantFoodListActivity.this, mCounter, mCartInfo);
                        } else {
                            incrementItemInCart(item, position);
                        }
                    } else {
                        DialogUtil.showAlcoholRestrictionDialog(RestaurantFoodListActivity.this, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item is added only if saving the consent reports success.
                                if (AppUtil.saveConsent(RestaurantFoodListActivity.this)) {
                                    incrementItemInCart(item, position);
                                }
                            }
                        });
                    }
                } else {
                    incrementItemInCart(item, position);
                }
            }

            private void incrementItemInCart(Item item, int position) {
                // Updates the local count and the row at once, then tells the cart fragment about
                // one extra unit, if that fragment exists.
                item.setInCart(item.getInCart() + 1);
                itemsListFragment.getAdapter().notifyItemChanged(position, item);
                if (null != cartFragment) {
                    cartFragment.onAddItemToCart(new ItemCart(item, 1.0, null, null, null));
                }
            }

            @Override
            public void onRemoveItem(View view, Item item, int position) {
                // Removing at zero does nothing, so counts never go negative.
                if (item.getInCart() > 0) {
                    item.setInCart(item.getInCart() - 1);
                    itemsListFragment.getAdapter().notifyItemChanged(position, item);
                    if (null != cartFragment) {
                        cartFragment.onRemoveItemFromCart(new ItemCart(item, 1.0, null, null, null));
                    }
                }
            }

            @Override
            public void onSelectItem(View view, Item item, int position) {
                // Only items that report they can show details open the details screen; a tap on
                // any other item has no effect.
                if (item.canShowDetails()) {
                    showItemDetailsView(item, view);
                }
            }
        });

        initActionBar();

        // When a location arrives it is stored and a travel-time request is tried; the request
        // also needs the service binding, which may come before or after.
        myLocation = new MyLocation(this, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                userLocation = location;
                tryUpdateTimeTravelInfo();
            }

            @Override
            public void onServiceConnectionFinished(boolean success) {

            }
        });
        myLocation.initLocationServices();
        // Binding with BIND_AUTO_CREATE starts the service if needed; onServiceConnected delivers
        // the calculator.
        mTravelTimeBound = bindService(new Intent(this, TravelTimeService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The cart fragment is looked up by its class's simple name and may be absent, which is
        // why every use checks it for null.
        cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName
                ());
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private void initViews() {
        ImageView restaurantImage = (ImageView) findViewById(R.id.restaurant_image);
        TextView restaurantName = (TextView) findViewById(R.id.restaurant_name);
        TextView restaurantTypes = (TextView) findViewById(R.id.restaurant_menu_types);
        mRestaurantDistance = (TextView) findViewById(R.id.restaurant_distance);
        TextView restaurantVotes = (TextView) findViewById(R.id.restaurant_votes);
        RatingBar restaurantRating = (RatingBar) findViewById(R.id.restaurant_rating);

        // The counter comes from the same extra as EXTRA_RESTAURANT; rating and vote count are
        // filled only when it has campus info.
        Counter counter = getIntent().getParcelableExtra(EXTRA_RESTAURANT);
        restaurantName.setText(counter.getName());
        CampusInfo campus_info = counter.getCampus_info();
        if (campus_info != null) {
            float rating = campus_info.getRanking();
            restaurantRating.setRating(rating);
            int votes = campus_info.getVotes();
            restaurantVotes.setText("" + votes);
        }
        restaurantTypes.setText(buildMenuTypesText(counter));
        Venue myVenue = getIntent().getParcelableExtra("stadium");
        // Falls back to the venue's image when the counter has no image URL; the loaded image is
        // tinted with the venue background color.
        MImageLoader.displayImage(this,
                TextUtils.isEmpty(counter.getImage_url()) ? (myVenue).getImageUrl() : counter.getImage_url(),
                restaurantImage, R.drawable.event_stub,
                null, new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg)));

        restaurantFoodTypeLabel = (TextView) findViewById(R.id.restaurants_food_type_label);
        // Opens the filter menu over the content frame with the food types collected so far, on
        // the back stack under its tag so it can be popped by tag.
        findViewById(R.id.restaurants_food_type_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        R.anim.slide_in_top, 0, 0, R.anim.slide_out_top)
                        .replace(R.id.content_frame, FilterMenuItemTypeFragment.newInstance(filterOptions),
                                FILTER_MENU_TAG).addToBackStack(FILTER_MENU_TAG).commit();
            }
        });

        mRestaurantInfoOpenCloseIndicator = (Checkable) findViewById(R.id.info_open_close_indicator);
        findViewById(R.id.info_open_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is toggled first, and its new state decides the action: checked
                // shows the info panel on the back stack, unchecked pops it by tag.
                mRestaurantInfoOpenCloseIndicator.toggle();
                if (mRestaurantInfoOpenCloseIndicator.isChecked()) {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(
                            R.anim.slide_in_top, 0, 0, R.anim.slide_out_top)
                            .replace(R.id.content_frame, RestaurantInfoFragment.createInstance(getIntent()
                                            .<Counter>getParcelableExtra
                                                    ("counter")), INFO_PANEL_TAG)
                            .addToBackStack(INFO_PANEL_TAG).commit();
                } else {
                    getSupportFragmentManager().popBackStack(INFO_PANEL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.itemsList);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        // Open state is derived from the campus open hours. With no campus info it stays false,
        // and the closed dialog below is shown.
        RestaurantInfoFragment.OpenHoursParser parser = new RestaurantInfoFragment.OpenHoursParser(this);
        if (campus_info != null) {
            parser.parseOpenHours(campus_info.getOpenHours());
            mRestaurantOpen = parser.isNowOpen();
        }
        if (!mRestaurantOpen) {
            DialogUtil.showErrorDialog(this, getString(R.string.dialog_restaurant_food_list_closed_now));
        }
    }

    /**
     * Joins the counter's food types with ", ", e.g. ["Pizza", "Drinks"] gives "Pizza, Drinks"; an
     * empty list gives an empty string.
     */
    private CharSequence buildMenuTypesText(Counter counter) {
        StringBuilder res = new StringBuilder();
        for (String type : counter.getFoodTypes()) {
            if (res.length() != 0) {
                res.append(", ");
            }
            res.append(type);
        }
        return res.toString();
    }

    private void initActionBar() {
        actionBarSetupHelper.showCart();
        // The title uses the inherited mCounter, not the extra read in initViews.
        actionBarSetupHelper.setActionBarTitle(mCounter.getName());

        if (AppUtil.isClientApp(this)) {
            actionBarSetupHelper.showHamburgerMenu();
        }
        setupActionBarButtonColorsIfTheyExist();
        // Outside the client app the left button depends on which proxy is present.
        if (!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }
    }

    /**
     * Picks the first available option: the menu proxy drives a navigation drawer, the back proxy
     * shows a close button and handles the press, and with neither the action bar is hidden.
     */
    private void initActionBarBasedOnProxy() {
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuProxy.handleNavigationDrawer(RestaurantFoodListActivity.this);
                }
            });
        } else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(RestaurantFoodListActivity.this);
                }
            });
        } else {
            // no proxy: hide the action bar
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        // The service is unbound whenever bindService succeeded in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        // Stops location updates so no later callback writes to this destroyed activity.
        myLocation.disconnect();
        if (mTravelTimeBound) {
            unbindService(this);
            mTravelTimeBound = false;
        }
        // Clearing these makes tryUpdateTimeTravelInfo a no-op if a late callback arrives.
        this.timeTravelCalculator = null;
        this.userLocation = null;
        super.onDestroy();
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        // nothing to do; items are updated in onUpdateCartInfo
    }

    @Override
    public void closeSlidingMenu() {

    }

    @Override
    protected void stopAdavertisingBeacon() {

    }

    /**
     * Posting defers the spinner and load until the layout's message queue runs, so setRefreshing
     * acts on an attached view.
     */
    protected void forceRefreshItems() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshItems();
            }
        });
    }

    protected void refreshItems() {
        // Fetches the items for the current venue, counter and seat. Success re-sorts and regroups
        // them on a background task; failure offers a retry or closes the screen.
        AppUtil.getItems(this, true, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
            @Override
            public void onSuccess(ArrayList<Item> items) {
                // A new list is started for each load so types from an earlier load do not linger;
                // onProgressUpdate fills it.
                filterOptions = new ArrayList<>();
                final ArrayList<FoodType> availableFoodTypes = mStadium.getAvailableFoodTypes();
                if (availableFoodTypes != null) {
                    new AsyncTask<List<Item>, FoodType, ArrayList<Item>>() {
                        @Override
                        protected ArrayList<Item> doInBackground(List<Item>... params) {
                            List<Item> allItems = params[0];
                            List<Item> sorted = new ArrayList<>(allItems.size());
                            for (int i = 0, allItemsSize = allItems.size(); i < allItemsSize; i++) {
                                Item entry = allItems.get(i);
                                // Items of type "MIXER" are dropped, compared case-insensitively,
                                // so they never appear in the list or in filterOptions.
                                if (!"MIXER".equalsIgnoreCase(entry.getType())) {
                                    sorted.add(entry);
                                }
                            }
                            //sort by food type (ASC), null values interpreted as 'Others', name (ASC)
                            Collections.sort(sorted, new Comparator<Item>() {
                                @Override
                                public int compare(Item lhs, Item rhs) {
                                    // Items with a food type come first, ordered by
                                    // FoodType.compareTo and then by name; items without one come
                                    // last, by name.
                                    if (lhs.getFoodType() == null) {
                                        if (rhs.getFoodType() == null) {
                                            return lhs.getName().compareTo(rhs.getName());
                                        } else {
                                            return 1;
                                        }
                                    } else {
                                        if (rhs.getFoodType() == null) {
                                            return -1;
                                        } else {
                                            int compare = lhs.getFoodType().compareTo(rhs.getFoodType());
                                            if (compare == 0) {
                                                return lhs.getName().compareTo(rhs.getName());
                                            } else {
                                                return compare;
                                            }
                                        }
                                    }
                                }
                            });


                            // Inserts a header before each new food type. Because untyped items
                            // are sorted last, an 'Others' header appears only after at least one
                            // typed group. Example: sorted [Cola(Drinks), Fries(Food), Gum(null)]
                            // becomes [Drinks, Cola, Food, Fries, Others, Gum] when Drinks sorts
                            // before Food. If every item is untyped, no header is added.
                            ArrayList<Item> itemListWithHeaders = new ArrayList<>();
                            FoodType activeFoodType = null; //null value means 'Others'
                            for (Item item : sorted) {
                                FoodType itemFodType = item.getFoodType();
                                if (itemFodType == null) {
                                    if (activeFoodType != null) {
                                        itemListWithHeaders.add(new ItemsListFragment.HeaderItem(null, getString(R
                                                .string.food_type_others)));
                                        activeFoodType = null;
                                    }
                                } else {
                                    // Consecutive items of the same type share one header, since
                                    // sorting keeps each type together.
                                    if (!itemFodType.equals(activeFoodType)) {
                                        activeFoodType = itemFodType;
                                        // Uses the matching instance from the venue's food types
                                        // when one exists, otherwise the item's own, so headers
                                        // and filterOptions hold the same objects the venue lists.
                                        for (FoodType entry : availableFoodTypes) {
                                            if (entry.equals(itemFodType)) { //just to get to the same instance
                                                activeFoodType = entry;
                                                break;
                                            }
                                        }
                                        itemListWithHeaders.add(new ItemsListFragment.HeaderItem(activeFoodType,
                                                activeFoodType.getName()));
                                        // Each new type is handed to onProgressUpdate, which adds
                                        // it to filterOptions on the UI thread.
                                        publishProgress(activeFoodType);
                                    }
                                }
                                itemListWithHeaders.add(item);
                            }
                            return itemListWithHeaders;
                        }


                        @Override
                        protected void onPostExecute(ArrayList<Item> items) {
                            super.onPostExecute(items);
                            // The stored list includes the header entries; cart updates, filtering
                            // and details results all work on it.
                            mAllItems = items;
                            // A previous filter is reapplied only if that type still appears after
                            // reload. Otherwise the filter is reset and the full grouped list is
                            // shown.
                            if (currentFoodTypeSelected != null && filterOptions.contains(currentFoodTypeSelected)) {
                                new FoodTypeFilteringTask().execute(currentFoodTypeSelected);
                            } else {
                                currentFoodTypeSelected = null;
                                itemsListFragment.setItemsList(items);
                            }

                            if (currentFoodTypeSelected != null) {
                                restaurantFoodTypeLabel.setText(currentFoodTypeSelected.getName());
                            } else {
                                restaurantFoodTypeLabel.setText(R.string.label_select_food_type);
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        protected void onProgressUpdate(FoodType... values) {
                            super.onProgressUpdate(values);
                            // Runs on the UI thread once for each distinct type, in sorted order.
                            filterOptions.add(values[0]);
                        }
                    }.execute(items);
                }
            }

            @Override
            public void onFailure(String message) {
                swipeRefreshLayout.setRefreshing(false);
                AppUtil.showErrorDialog(message, RestaurantFoodListActivity.this, new AppUtil.DialogListener() {
                    @Override
                    public void onOkClick() {
                        // OK retries the load with the spinner shown, and cancel closes the
                        // activity.
                        forceRefreshItems();
                    }

                    @Override
                    public void onCancelClick() {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onMenuItemTypeSelected(FoodType foodType) {
        // Closes the filter menu if it is open before applying the choice.
        if (getSupportFragmentManager().findFragmentByTag(FILTER_MENU_TAG) != null) {
            getSupportFragmentManager().popBackStack(FILTER_MENU_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // A null type shows the whole list and resets the label to the default prompt.
        new FoodTypeFilteringTask().execute(foodType);
        currentFoodTypeSelected = foodType;
        if (foodType != null) {
            restaurantFoodTypeLabel.setText(foodType.getName());
        } else {
            restaurantFoodTypeLabel.setText(R.string.label_select_food_type);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Keeps the info toggle in step with the back stack: if the panel was popped in another
        // way, such as the back button, the indicator is unchecked.
        Fragment backStackTop = getSupportFragmentManager().findFragmentByTag(INFO_PANEL_TAG);
        if (backStackTop == null || !backStackTop.isAdded() || backStackTop.isRemoving()) {
            mRestaurantInfoOpenCloseIndicator.setChecked(false);
        }
    }

    private void showItemDetailsView(Item item, View view) {
        Intent detailsIntent = new Intent(this, ItemDetailsActivity.class);
        // Passes the full item list, the tapped item and the cart so the details screen can work
        // with them; the result comes back under ITEM_DETAILS.
        detailsIntent.putExtra("counter", mCounter);
        detailsIntent.putExtra("stadium", mStadium);
        detailsIntent.putExtra("seat_info", mSeatInfo);
        detailsIntent.putParcelableArrayListExtra("item", mAllItems);
        detailsIntent.putExtra("clicked_item", item);
        detailsIntent.putExtra("cart_info", mCartInfo);
        detailsIntent.putExtra("com.valtetro.android.ItemDetailsActivity.EXTRA_CUSTOM_ANIMATIONS", true);
        // Shares the counter image and the tapped row's icon as transition elements by name.
        ActivityOptionsCompat compat = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this,
                        new Pair<View, String>(findViewById(R.id.restaurant_image),
                                "restaurantImage"),
                        new Pair<View, String>(view.findViewById(R.id.list_icon), "itemImage"));
        ActivityCompat.startActivityForResult(this, detailsIntent, ITEM_DETAILS, compat.toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data is applied, and only while the counter is open.
        if (requestCode == ITEM_DETAILS && data != null && resultCode == RESULT_OK && mRestaurantOpen) {
            Item singleItem = data.getParcelableExtra("single_item");
            ItemCart cartItem = data.getParcelableExtra("item_cart");
            // Replaces the list entry with the same id by the returned item, then reapplies the
            // current filter so the shown list reflects it.
            for (int i = 0; i < mAllItems.size(); i++) {
                if (mAllItems.get(i).getId() == singleItem.getId()) {
                    mAllItems.set(i, singleItem);
                    break;
                }
            }
            new FoodTypeFilteringTask().execute(currentFoodTypeSelected);
            // Forwards the returned cart entry to the cart fragment when one exists.
            if (null != cartFragment) {
                cartFragment.onAddItemToCart(cartItem);
            }
        }
    }

    /**
     * Builds the list to show for a food type from mAllItems in the background, and hands it to
     * the list fragment on the UI thread.
     */
    private class FoodTypeFilteringTask extends AsyncTask<FoodType, Void, ArrayList<Item>> {

        @Override
        protected ArrayList<Item> doInBackground(FoodType... params) {
            FoodType selectedType = params[0];
            if (selectedType == null) {
                // A null type returns mAllItems itself, not a copy, so headers and all items are
                // shown.
                return mAllItems;
            } else {
                ArrayList<Item> result = new ArrayList<Item>();
                for (Item currentItem : mAllItems) {
                    // Otherwise only entries whose food type equals the selected one are kept, in
                    // their existing order.
                    if (selectedType.equals(currentItem.getFoodType())) {
                        result.add(currentItem);
                    }
                }
                return result;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Item> items) {
            super.onPostExecute(items);
            itemsListFragment.setItemsList(items);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The service's binder is cast straight to the calculator interface, so TravelTimeService
        // must return a binder that implements it.
        timeTravelCalculator = (RouteTravelTimeCalculator) service;
        tryUpdateTimeTravelInfo();
    }

    private void tryUpdateTimeTravelInfo() {
        // Needs a user location, the bound calculator and counter coordinates. It is called from
        // both the location and service callbacks, so the request fires once the second one
        // arrives.
        if (userLocation != null && timeTravelCalculator != null && mCounter.getCampus_info() != null) {
            // Copies the user's Location so the target shares its other fields, then sets only the
            // counter's latitude and longitude.
            Location counterLocation = new Location(userLocation);
            counterLocation.setLatitude(mCounter.getCampus_info().getLatitude());
            counterLocation.setLongitude(mCounter.getCampus_info().getLongitude());
            timeTravelCalculator.requestTimeTravel(userLocation, counterLocation, new RouteTravelTimeCalculator
                    .Callback() {
                @Override
                public void onTimeTravelObtained(CharSequence formattedTimeTravel) {
                    // The formatted travel time is written into the distance label.
                    mRestaurantDistance.setText(formattedTimeTravel);
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

}
