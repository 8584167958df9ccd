package com.valtetro.android.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.configuration.styles.ItemsStyle;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Item;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Fragment showing a list or grid of Items with HeaderItem section rows mixed in. The list and the
 * listener may be set before or after the view exists. A list set early is kept and handed to the
 * adapter once the view is created.
 */
public class ItemsListFragment extends Fragment {
	/**
	 * The list of items to display in the list.
	 */
	@Nullable
	private List<Item> mItemsList = null;
	/**
	 * Adapter for the RecyclerView.
	 */
	private ItemsRecyclerViewAdapter mAdapter;
	/**
	 * The listener for item interaction.
	 */
	@Nullable
	private OnItemInteractionsListener mOnItemInteractionsListener = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIns) {
		return inflater.inflate(R.layout.fragment_items_list, container, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The layout's root view must itself be the RecyclerView, or this cast throws.
		final RecyclerView recyclerView = (RecyclerView) view;
		final Context context = getContext();
		
		// The adapter exists only from here on, so setItemsList before this point just stores the
		// list.
		recyclerView.setAdapter(mAdapter = new ItemsRecyclerViewAdapter(context));
		
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			final GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
			final int spanCount = glm.getSpanCount();
			glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(final int position) {
					// Headers take the whole row and items one cell each. spanCount is captured
					// once, so a later change to the grid's span count is not reflected here.
					return mAdapter.getItemViewType(position) == BaseViewHolder.HEADER_TYPE ? spanCount : 1;
				}
			});
		}
		
		// GridLayoutManager extends LinearLayoutManager, so a vertically scrolling grid also
		// passes this check and gets the dividers.
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager
				&& recyclerView.getLayoutManager().canScrollVertically()) {
			final int separatorHeight = getResources()
					.getDimensionPixelSize(R.dimen.list_item_divider_height);
			// The separator color is read once, when the view is created.
			final int separatorColor = AppetizeSession.getInstance(getActivity()).getColorConfigurator().getItems()
					.getSeparatorBetweenItemsColor();
			recyclerView.addItemDecoration(
					new ListDividerItemDecoration(separatorHeight, separatorColor));
		}
		
		// Applies any list given through setItemsList before the view existed.
		mAdapter.setItems(mItemsList);
	}
	
	/**
	 * Sets the items for this list.
	 * @param list the list of {@link Item}s.
	 */
	public void setItemsList(@Nullable final List<Item> list) {
		mItemsList = list;
		
		// Before onViewCreated the adapter is null. The list is kept and applied there.
		if (mAdapter != null) {
			mAdapter.setItems(mItemsList);
		}
	}
	
	/**
	 * Sets the listener to use.
	 * @param listener the listener to use for item interactions.
	 */
	public void setOnItemInteractionsListener(@Nullable final OnItemInteractionsListener listener) {
		mOnItemInteractionsListener = listener;
	}
	
	/**
	 * Returns the underlying adapter for the list.
	 * @return the {@link RecyclerView#getAdapter()} for the list.
	 */
	public RecyclerView.Adapter<BaseViewHolder> getAdapter() {
		return mAdapter;
	}
	
	/**
	 * An interface containing methods called by the list when user interacts
	 * with an item.
	 */
	public interface OnItemInteractionsListener {
		/**
		 * Indicates that the "add" icon of the given item was pressed.
		 * @param view the anchor view of the item interacted with.
		 * @param item the item that was selected.
		 * @param position the position of the item in the list.
		 */
		void onAddItem(View view, Item item, int position);
		/**
		 * Indicates that the "remove" icon of the given item was pressed.
		 * @param view the anchor view of the item interacted with.
		 * @param item the item that was selected.
		 * @param position the position of the item in the list.
		 */
		void onRemoveItem(View view, Item item, int position);
		/**
		 * Indicates that the given item was selected.
		 * @param view the anchor view of the item interacted with.
		 * @param item the item that was selected.
		 * @param position the position of the item in the list.
		 */
		void onSelectItem(View view, Item item, int position);
	}
	
	/**
	 * An adapter for the list of items to display/interact with.
	 */
	private class ItemsRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		private final Context mContext;
		private final LayoutInflater mLayoutInflater;
		@Nullable
		private List<Item> mItems;
		
		/**
		 * Constructor.
		 * @param context the context of the adapter.
		 */
		private ItemsRecyclerViewAdapter(final Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Sets the list of items to display.
		 * @param items the list of items to display.
		 */
		public void setItems(@Nullable final List<Item> items) {
			mItems = items;
			// A full refresh with no per-item change information, so the list redraws as a whole
			// rather than animating.
			notifyDataSetChanged();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return BaseViewHolder.createForType(mLayoutInflater, parent, viewType);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onBindViewHolder(final BaseViewHolder holder, final int position) {
			// mItems cannot be null here, because getItemCount reports 0 for a null list and
			// nothing is bound.
			final Item item = mItems.get(position);
			holder.bindData(mContext, item, mOnItemInteractionsListener);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getItemCount() {
			return mItems != null ? mItems.size() : 0;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getItemViewType(final int position) {
			// A HeaderItem always maps to HEADER_TYPE. The span lookup, createForType and
			// HeaderViewHolder's cast all rely on this mapping.
			return mItems.get(position) instanceof HeaderItem ? BaseViewHolder.HEADER_TYPE
					: BaseViewHolder.ITEM_TYPE;
		}
	}
	
	/**
	 * A base view holder for the item list in this fragment. Supports both item views and header views.
	 * The derived classes represent different types of views and should be used along with the adapter's
	 * getItemViewType(int) to ensure the right data is used for displaying.
	 */
	private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Constant to use when view type is for an item.
		 */
		private static final int ITEM_TYPE = 0;
		/**
		 * Constant to use when view type is for a header.
		 */
		private static final int HEADER_TYPE = 1;
		
		/**
		 * Constructor.
		 * @param itemView the main view this holder is responsible for.
		 */
		public BaseViewHolder(final View itemView) {
			super(itemView);
		}
		
		/**
		 * Binds the given object to this view holder.
		 * @param context the context for the object.
		 * @param item the {@link Item} to bind to the view holder.
		 * @param listener the listener for responding to item interactions.
		 */
		public abstract void bindData(final Context context, final Item item,
				@Nullable final OnItemInteractionsListener listener);
		
		/**
		 * Creates a view holder for the given view type.
		 * @param inflater the inflater to use to load any view resources.
		 * @param parent the parent view that is inflating this object.
		 * @param viewType the type of view to create for.
		 * @return the new instance of {@link BaseViewHolder}.
		 */
		public static BaseViewHolder createForType(final LayoutInflater inflater,
				final ViewGroup parent, final int viewType) {
			// Any view type other than HEADER_TYPE gets an item row.
			if (viewType != HEADER_TYPE) {
				final View viewItem = inflater.inflate(R.layout.row_menu_list_item, parent, false);
				return new ItemViewHolder(viewItem);
			} else {
				final View viewHeader = inflater.inflate(R.layout.row_menu_list_header, parent, false);
				return new HeaderViewHolder(viewHeader);
			}
		}
	}
	
	/**
	 * View holder to display an item object in a list/grid.
	 */
	private static class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {
		public final ImageView icon;
		public final TextView title;
		public final TextView cost;
		public final ProgressBar spinner;
		public final ImageView indicator;
		public final ImageButton list_btn_add;
		public final ImageButton list_btn_remove;
		public final TextView item_count;
		public final View separator;
		@Nullable
		private OnItemInteractionsListener mOnItemInteractionsListener;
		@Nullable
		private Item mItem;
		
		public ItemViewHolder(final View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.list_icon);
			title = (TextView) view.findViewById(R.id.list_title);
			cost = (TextView) view.findViewById(R.id.list_price);
			spinner = (ProgressBar) view.findViewById(R.id.appetize_item_image_spinner);
			indicator = (ImageView) view.findViewById(R.id.list_indicator);
			list_btn_add = (ImageButton) view.findViewById(R.id.list_btn_add);
			list_btn_remove = (ImageButton) view.findViewById(R.id.list_btn_remove);
			item_count = (TextView) view.findViewById(R.id.list_total);
			separator = view.findViewById(R.id.separator);
			
			// One listener serves the row, the add button and the remove button. onClick tells
			// them apart by view id.
			view.setOnClickListener(this);
			list_btn_add.setOnClickListener(this);
			list_btn_remove.setOnClickListener(this);
			
			final Context context = itemView.getContext();
			final ItemsStyle style = AppetizeSession.getInstance(context).getColorConfigurator().getItems();
			title.setTextColor(style.getRowItemTextColor());
			cost.setTextColor(style.getItemMultipleTextColor());
			
			// The same transparent color is passed for both background states, so only the border
			// color shows.
			final int backgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
			
			//transparent background with the configured border color for the add/remove buttons
			AppUtil.setBtnDrawableForImageButton(context, list_btn_add, backgroundColor, backgroundColor,
					style.getItemMenuAddRemoveButtonBorderColor());
			AppUtil.setBtnDrawableForImageButton(context, list_btn_remove, backgroundColor, backgroundColor,
					style.getItemMenuAddRemoveButtonBorderColor());
			
			final ColorFilter borderColor = AppUtil.getColorFilterWithColor(style.getItemMenuAddRemoveButtonColor());
			//tint the plus/minus icons with the configured button color
			final Drawable plusSign = ContextCompat.getDrawable(context, R.drawable.plus);
			final Drawable minusSign = ContextCompat.getDrawable(context, R.drawable.minus_selected);
			
			plusSign.setColorFilter(borderColor);
			minusSign.setColorFilter(borderColor);
			
			list_btn_add.setImageDrawable(plusSign);
			list_btn_remove.setImageDrawable(minusSign);
			
			//the separator is always hidden
			separator.setVisibility(View.GONE);
		}
		
		@Override
		public void bindData(final Context context, final Item item,
				@Nullable final OnItemInteractionsListener listener) {
			//list_title
			title.setText(item.getName());
			
			//list_price
			final String text = context.getString(R.string.list_cost, Money.FORMAT_PRICE.format(item.getCost()));
			cost.setText(text);
			
			//list_icon -- uses a spinner while loading
			spinner.setVisibility(View.VISIBLE);
			MImageLoader.displayIconForItem(context, icon, item, 0,
					new MImageLoader.HideOnFinishCallback(spinner));
			
			//list_indicator
			final boolean canShowDetails = item.canShowDetails();
			// INVISIBLE rather than GONE keeps the indicator's space, so rows stay aligned whether
			// or not details exist.
			indicator.setVisibility(canShowDetails ? View.VISIBLE : View.INVISIBLE);
			
			//hide add/remove controls for items that need additional choices
			if ((item.getAdditional_items() != null && item.getAdditional_items().size() > 0)
					|| (item.getRequire_additional() == 1)) {
				list_btn_add.setVisibility(View.INVISIBLE);
				list_btn_remove.setVisibility(View.INVISIBLE);
				item_count.setVisibility(View.GONE);
			}
			else {
				list_btn_add.setVisibility(View.VISIBLE);
				list_btn_remove.setVisibility(View.VISIBLE);
				item_count.setVisibility(View.VISIBLE);
			}
			
			//list_total
			final int count = item.getInCart();
			// The count text is still set when the count view is hidden.
			item_count.setText("" + count);
			
			// Stored on every bind so clicks report the item this recycled holder currently shows.
			// Before the first bind there is no listener, so clicks do nothing.
			mOnItemInteractionsListener = listener;
			mItem = item;
		}
		
		@Override
		public void onClick(final View view) {
			if (mOnItemInteractionsListener != null) {
				final int i = view.getId();
				if (i == R.id.list_btn_add) {
					// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while adapter
					// changes are pending, and that value is passed through to the listener.
					mOnItemInteractionsListener.onAddItem(itemView, mItem, getAdapterPosition());
				} else if (i == R.id.list_btn_remove) {
					mOnItemInteractionsListener.onRemoveItem(itemView, mItem, getAdapterPosition());
				} else {
					mOnItemInteractionsListener.onSelectItem(itemView, mItem, getAdapterPosition());
				}
			}
		}
	}
	
	/**
	 * View holder to display a {@link HeaderItem} to differentiate different sections of the list.
	 */
	private static class HeaderViewHolder extends BaseViewHolder {
		private final ImageView mImageView;
		private final TextView mTextView;
		
		/**
		 * Constructor.
		 * @param headerView the view to display in this view holder.
		 */
		private HeaderViewHolder(final View headerView) {
			super(headerView);
			mTextView = (TextView) headerView.findViewById(android.R.id.text1);
			mImageView = (ImageView) headerView.findViewById(android.R.id.icon);
			mTextView.setTextColor(AppetizeSession.getInstance(headerView.getContext())
					.getColorConfigurator().getItems().getRowItemTextColor());
		}
		
		@Override
		public void bindData(final Context context, final Item item,
				@Nullable final OnItemInteractionsListener listener) {
			// This cast holds only because the adapter gives HEADER_TYPE to HeaderItem instances
			// alone.
			final HeaderItem headerItem = (HeaderItem) item;
			
			if (headerItem.getFoodType() != null
					&& !TextUtils.isEmpty(headerItem.getFoodType().getCategoryImage())) {
				// Picasso loads the image asynchronously and resizes it to the food type option
				// icon dimensions.
				Picasso.with(context)
						.load(headerItem.getFoodType().getCategoryImage())
						.resizeDimen(R.dimen.food_type_option_icon_width,
								R.dimen.food_type_option_icon_height)
						.into(mImageView);
			} else {
				// The default icon must be set explicitly so a recycled header does not keep the
				// previous section's image.
				Picasso.with(context).cancelRequest(mImageView);
				mImageView.setImageResource(R.drawable.ic_food);
			}
			
			mTextView.setText(headerItem.headerText);
		}
	}
	
	/**
	 * A decoration used to display separator lines between different views when in a vertical
	 * {@link LinearLayoutManager}.
	 */
	private static class ListDividerItemDecoration extends RecyclerView.ItemDecoration {
		private final Paint mPaint;
		private final Rect mRect;
		private final int separatorHeight;
		
		/**
		 * Constructor.
		 * @param separatorHeight the desired height for the separator line.
		 * @param separatorColor the desired color for the separator line.
		 */
		private ListDividerItemDecoration(final int separatorHeight, final int separatorColor) {
			this.separatorHeight = separatorHeight;
			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setColor(separatorColor);
		}
		
		@Override
		public void onDrawOver(final Canvas canvas, final RecyclerView parent,
				final RecyclerView.State state) {
			final int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			
			// Stops one short so no divider is drawn below the last visible child. With zero or
			// one child, nothing is drawn.
			for (int i = 0; i < childCount - 1; i++) {
				final View child = parent.getChildAt(i);
				final boolean isSection = parent.getChildViewHolder(child) instanceof HeaderViewHolder;
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
						child.getLayoutParams();
				
				// Below a header, the divider starts separatorHeight above the header's bottom and
				// is twice as tall. For example, with a bottom of 200 and a height of 2, a header
				// gets rows 198 to 202, while an item gets rows 200 to 202.
				final int top = child.getBottom() + params.bottomMargin - (isSection ? separatorHeight : 0);
				final int bottom = top + separatorHeight + (isSection ? separatorHeight : 0);
				
				mRect.set(left + child.getPaddingLeft(), top,
						right - child.getPaddingRight(), bottom);
				canvas.drawRect(mRect, mPaint);
			}
		}
	}
	
	/**
	 * A specialized item for headers in the lists.
	 */
	public static class HeaderItem extends Item {
		/**
		 * The text to display for the header.
		 */
		private final String headerText;
		
		/**
		 * Constructor.
		 * @param foodType the food type for the header
		 * @param headerText the text to display for the header.
		 */
		public HeaderItem(final FoodType foodType, final String headerText) {
			// The food type supplies the header's category image in HeaderViewHolder.
			setFoodType(foodType);
			this.headerText = headerText;
		}
	}
}
