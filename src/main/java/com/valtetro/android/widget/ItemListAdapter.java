/*
 * Shows a list of menu items as rows with a name, price, icon, detail indicator and add/remove
 * buttons, and keeps a filtered view over the full item list. setItems supplies the list; getView
 * binds each row through a cached ViewHolder and wires its buttons. A tap on add runs sold-out,
 * alcohol-age and drink-limit checks in addToCart before changeTotal changes the item's inCart
 * count, tells the AddRemoveItemListener and redraws. The Filter reads mAllItems and replaces
 * mItems with the FOOD, DRINK or ALCOHOL subset, or with the full list when the constraint is
 * empty.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.configuration.styles.ItemsStyle;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.MenuFragment;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * Rows currently shown; getCount, getItem and the add/clear methods all act on this list,
     * which the filter may swap out.
     */
    private ArrayList<Item> mItems = null;
    /**
     * Full list that every filter run starts from.
     */
    private ArrayList<Item> mAllItems = null;
    private final LayoutInflater mInflater;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter filter;
    private final Venue mStadium;
    private final Counter mCounter;
    private final MenuFragment.AddRemoveItemListener mListener;
    private final CartInfo mCartInfo;
    /**
     * Row colors, read once in the constructor and applied only when a row is inflated.
     */
    private final ItemsStyle mItemColorConfig;

    public ItemListAdapter(Context context, Venue stadium, Counter counter, MenuFragment.AddRemoveItemListener listener, CartInfo cartInfo) {
    	mContext = context;
    	mItems = new ArrayList<Item>();
        mAllItems = new ArrayList<Item>();
        mInflater = LayoutInflater.from(context);
        mStadium = stadium;
        mCounter = counter;
        mListener = listener;
        mCartInfo = cartInfo;
        mItemColorConfig = AppetizeSession.getInstance(mContext).getColorConfigurator().getItems();
    }

    /**
     * Both fields point at the same list object until a filter publishes a new one, so add, addAll
     * and clear on mItems also change mAllItems while they are shared.
     */
    public void setItems(ArrayList<Item> items) {
        mItems = items;
        mAllItems = items;
    }

    public int getCount() {
        // Returns 0 when no list is set, so the ListView can ask for a count before setItems is
        // called.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void add(Item object) {
        mItems.add(object);
    }

    public void add(int i, Item item) {
        mItems.add(i, item);
    }

    public void addAll(List<Item> list) {
        mItems.addAll(list);
    }

    public void addAll(int i, ArrayList<Item> a2) {
        mItems.addAll(i, a2);
    }

    public void clear() {
        mItems.clear();
    }

    public List<Item> getItems() {
        return mItems;
    }

    public Item getItem(int i) {
        // Indexes the displayed list, which may be a filtered subset, so the same position can
        // name different items before and after filtering.
        return mItems.get(i);
    }

    public long getItemId(int i) {
        // The id is only the position and is not tied to the item, so ids shift when the list is
        // filtered.
        return i;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Colors and tinted icons are applied only when a row is inflated, because they do not
        // vary per item; a recycled row keeps them from its first inflation.
        if (view == null) {
            view = mInflater.inflate(R.layout.row_menu_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
            holder.title.setTextColor(mItemColorConfig.getRowItemTextColor());
            holder.cost.setTextColor(mItemColorConfig.getItemMultipleTextColor());
            AppUtil.setBtnDrawableForImageButton(mContext,
                    holder.list_btn_add, mContext.getResources().getColor(android.R.color.transparent),
                    mContext.getResources().getColor(android.R.color.transparent), mItemColorConfig.getItemMenuAddRemoveButtonBorderColor());
            AppUtil.setBtnDrawableForImageButton(mContext,
                    holder.list_btn_remove, mContext.getResources().getColor(android.R.color.transparent),
                    mContext.getResources().getColor(android.R.color.transparent), mItemColorConfig.getItemMenuAddRemoveButtonBorderColor());
            // A single color filter tints both the plus and the minus icon, so the two buttons
            // always match.
            final ColorFilter colorFilter = AppUtil.getColorFilterWithColor(mItemColorConfig.getItemMenuAddRemoveButtonColor());
            Drawable plus = mContext.getResources().getDrawable(R.drawable.plus);
            Drawable minus = mContext.getResources().getDrawable(R.drawable.minus_selected);
            plus.setColorFilter(colorFilter);
            minus.setColorFilter(colorFilter);
            holder.list_btn_add.setImageDrawable(plus);
            holder.list_btn_remove.setImageDrawable(minus);
            holder.separator.setBackgroundColor(mItemColorConfig.getSeparatorBetweenItemsColor());
            holder.item_count.setTextColor(mItemColorConfig.getItemMenuItemCountTextColor());
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Item item = getItem(position);
        holder.title.setText(item.getName());

        // The price is formatted with Money.FORMAT_PRICE and then placed into the list_cost string
        // resource.
        String cost = mContext.getString(R.string.list_cost, Money.FORMAT_PRICE.format(item.getCost()));
        holder.cost.setText(cost);

        final ProgressBar spinner = holder.spinner;
        // The spinner is shown again on every bind, and HideOnFinishCallback hides it once the
        // icon load succeeds or fails.
        spinner.setVisibility(View.VISIBLE);
        MImageLoader.displayIconForItem(mContext, holder.icon, item, 0, new MImageLoader.HideOnFinishCallback(spinner));

        boolean show_details = item.canShowDetails();
        holder.indicator.setVisibility(show_details ? View.VISIBLE : View.INVISIBLE);

        // Items that have additional items or need them (require_additional == 1) cannot be added
        // with one tap, so their buttons and count are hidden. The buttons are INVISIBLE and keep
        // their space, while the count is GONE and gives up its space.
        if(( (item.getAdditional_items() != null) && (item.getAdditional_items().size() > 0) ) || (item.getRequire_additional() == 1) )
        {
            holder.list_btn_add.setVisibility(View.INVISIBLE);
            holder.list_btn_remove.setVisibility(View.INVISIBLE);
            holder.item_count.setVisibility(View.GONE);
        }
        else
        {
            holder.list_btn_add.setVisibility(View.VISIBLE);
            holder.list_btn_remove.setVisibility(View.VISIBLE);
            holder.item_count.setVisibility(View.VISIBLE);
        }

        // Only the last row drops its separator; with 5 rows, position 4 hides it and positions 0
        // to 3 show it.
        if(position == getCount()-1)
        {
            holder.separator.setVisibility(View.GONE);
        }
        else
        {
            holder.separator.setVisibility(View.VISIBLE);
        }

        int total = getItem(position).getInCart();

        holder.item_count.setText(total + "");

        // Listeners are replaced on each bind so that a recycled row acts on the position it now
        // shows. The item is looked up again at click time.
        holder.list_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart(true, getItem(position));
            }
        });

        holder.list_btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal calls changeTotal directly and skips the sold-out, alcohol and
                // drink-limit checks that addToCart applies.
                changeTotal(false, getItem(position));
            }
        });

        return view;
    }

    /**
     * Gate for adding an item. A sold-out item only shows a toast. MIXER_BUILT and alcoholic items
     * need age consent and must stay under the drink limit. Every other item goes straight to
     * changeTotal.
     */
    private void addToCart(final boolean add, final Item item) {
        if (item.get_sold_out() == 1) {
            Toast.makeText(mContext, R.string.item_soldout, Toast.LENGTH_SHORT).show();
        } else if ("MIXER_BUILT".equals(item.getType()) || item.getIs_alcohol() == 1) {
            //show alcohol restrictions
            if (AppUtil.isAdult(mContext)) {
                //already aged, allow to buy
                if (!AppUtil.isDrinkLimitReached(mContext, mCounter, mCartInfo)) {
                    changeTotal(add, item);
                } else {
                    // When the limit is reached, the dialog is shown instead and the count does
                    // not change.
                    DialogUtil.showDrinkLimitDialog(mContext, mCounter, mCartInfo);
                }
            } else {
                // No age consent yet: the dialog asks for it. Once saveConsent returns true,
                // addToCart runs again with the same arguments so all checks are applied again. If
                // it returns false, nothing is added.
                DialogUtil.showAlcoholRestrictionDialog(mContext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AppUtil.saveConsent(mContext)) {
                            //alcohol consent saved, re-trigger add to cart
                            addToCart(add, item);
                        }
                    }
                });
            }
        } else {
            changeTotal(add, item);
        }
    }

    /**
     * Changes item.inCart directly, then reports a one-unit ItemCart (quantity 1.0) to the
     * listener and redraws. Adding needs status 1; otherwise a toast is shown and nothing changes.
     */
    private void changeTotal(boolean add, Item item) {
        int total = item.inCart;
        if (add) {
            if (item.getStatus() == 1) {
                ++total;
                item.inCart = total;
                mListener.onAddItem(new ItemCart(item, 1.0, null, null, null));
            } else {
                Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else {
            // The count is clamped at 0, but onRemoveItem is still called. For example, inCart 0
            // gives total -1, which is clamped to 0, and the listener still hears a removal.
            --total;
            if (total <= 0) {
                total = 0;
                item.inCart = total;
            } else {
                item.inCart = total;
            }
            mListener.onRemoveItem(new ItemCart(item, 1.0, null, null, null));
        }
        // Redraws every visible row so the new inCart count appears in item_count.
        notifyDataSetChanged();
    }

	 /**
	  * performFiltering runs on a worker thread, and publishResults then applies the result on the
	  * UI thread.
	  */
	 private class ItemFilter extends Filter {

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            if (constraint != null) {
	                // Only the keywords food, drink and alcohol are matched, in any letter case.
	                // Any other non-empty constraint matches no item and yields an empty list.
	                constraint = constraint.toString().toLowerCase();
	            }
	            FilterResults result        = new FilterResults();

	            if(constraint!=null && constraint.toString().length() > 0)
	            {
	                ArrayList<Item> filteredItems   = new ArrayList<Item>();
	                ArrayList<Item> itemslist       = new ArrayList<Item>();

	                synchronized (this) {
	                    // Copies the full list so the loop works on a snapshot rather than on the
	                    // list the UI thread uses.
	                    itemslist.addAll(mAllItems);
	                }

	                int count       = itemslist.size();

	                for(int i=0;i<count;i++)
	                {
	                    Item temp = itemslist.get(i);

	                    if("FOOD".equalsIgnoreCase(constraint.toString()) && "FOOD".equalsIgnoreCase(temp.getType())) {
	                        filteredItems.add(temp);
	                    }
	                    else if("DRINK".equalsIgnoreCase(constraint.toString()) && "DRINK".equalsIgnoreCase(temp.getType()) && temp.getIs_alcohol() != 1) {
	                        filteredItems.add(temp);
	                    }
	                    else if("ALCOHOL".equalsIgnoreCase(constraint.toString()) && ("DRINK".equalsIgnoreCase(temp.getType()) && temp.getIs_alcohol() == 1 || "MIXER_BUILT".equalsIgnoreCase(temp.getType()))) {
	                        filteredItems.add(temp);
	                    }
	                 }

	                 result.count  = filteredItems.size();
	                 result.values = filteredItems;
	            }
	            else
	            {
	                synchronized(this)
	                {
	                    // A null or empty constraint returns the full list given to setItems.
	                    result.values = mAllItems;
	                    result.count = mAllItems.size();

	                }

	            }
	             return result;
	        }

	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {

	            // The filtered list replaces mItems. For an empty constraint this is the mAllItems
	            // object itself, so the two fields share one list again.
	            mItems  = (ArrayList<Item>)results.values;
	            notifyDataSetChanged();
	            notifyDataSetInvalidated();
	        }
	   }

	 @Override
	public Filter getFilter() {

	     if(filter == null)
	         filter = new ItemFilter();

	     return filter;
     }

	/**
	 * Holds the view lookups for one row_menu_list_item row; it is stored in the row's tag so
	 * findViewById runs once per inflated row.
	 */
	private class ViewHolder {

        public final ImageView icon;
        public final TextView title;
        public final TextView cost;
        public final ProgressBar spinner;
        public final ImageView indicator;
		public final ImageButton list_btn_add;
        public final ImageButton list_btn_remove;
        public final TextView item_count;
        public final View separator;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.list_icon);
            title = (TextView) view.findViewById(R.id.list_title);
            cost = (TextView) view.findViewById(R.id.list_price);
            spinner = (ProgressBar) view.findViewById(R.id.appetize_item_image_spinner);
            indicator = (ImageView) view.findViewById(R.id.list_indicator);
            list_btn_add = (ImageButton) view.findViewById(R.id.list_btn_add);
            list_btn_remove = (ImageButton) view.findViewById(R.id.list_btn_remove);
            item_count = (TextView) view.findViewById(R.id.list_total);
            separator = view.findViewById(R.id.separator);
        }

    }

}
