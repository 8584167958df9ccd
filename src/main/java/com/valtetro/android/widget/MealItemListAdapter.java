/*
 * Backs a list of meal items, binding each row's image and, on the last row only, a sponsor terms
 * footer read from the session settings. Tapping the footer opens the terms URL in a browser. Two
 * list references are kept: the list being shown and the full list from setItems, which the filter
 * reads. Filtering builds its result off the UI thread and swaps it in as the shown list on the UI
 * thread.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.Venue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MealItemListAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * The list currently displayed; publishResults replaces it wholesale.
     */
    private ArrayList<Item> mItems;
    private ArrayList<Item> mAllItems;
    private final Venue mStadium;
    private Filter filter;
    private final Counter mCounter;

    public MealItemListAdapter(Context context, Venue stadium, Counter counter) {
        mContext = context;
        mItems = new ArrayList<Item>();
        mAllItems = new ArrayList<Item>();
        mInflater = LayoutInflater.from(context);
        mStadium = stadium;
        mCounter = counter;
    }

    /**
     * After this call both references point to the same list, so add and clear also change what
     * the filter sees, until a non-empty filter swaps in a separate list.
     */
    public void setItems(ArrayList<Item> items) {
            this.mItems = items;
        mAllItems = items;
    }

    @Override
    public int getCount() {
        // mItems is null only if setItems was given null.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * The add, addAll and clear methods do not notify observers, so callers must call
     * notifyDataSetChanged afterwards.
     */
    public void add(Item item) {
        mItems.add(item);
    }

    public void add(int idx, Item item) {
        mItems.add(idx, item);
    }

    public void addAll(List<Item> items) {
        mItems.addAll(items);
    }

    public void addAll(int idx, ArrayList<Item> items) {
        mItems.addAll(idx, items);
    }

    public void clear() {
        mItems.clear();
    }

    public List<Item> getItems() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across filtering or insertion.
        return position;
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only for
        // newly inflated rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_meals_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Item item = getItem(position);

        final ProgressBar spinner = holder.spinner;
        // Only the first image is shown. The spinner is made visible and passed to the load's
        // callback.
        if(item.getImages() != null && item.getImages().size() > 0){
            spinner.setVisibility(View.VISIBLE);
            MImageLoader.displayImage(mContext, item.getImages().get(0).getImage(), holder.icon, 0,
                    new MImageLoader.HideOnFinishCallback(spinner));
        }else{
            // Without images, the icon comes from the item's image field through AppUtil.
            holder.icon.setImageDrawable(AppUtil.getIcon(item.getImage(), mContext));
        }
        // The footer belongs only to the last row, and only when the session has non-empty footer
        // text.
        if(position == mItems.size()-1 && (AppetizeSession.getInstance(mContext).getAppetizeSettings().getSponsorTermsOfServiceFooterTextForBundlesOffer() != null &&
                AppetizeSession.getInstance(mContext).getAppetizeSettings().getSponsorTermsOfServiceFooterTextForBundlesOffer().length()>0)){

            holder.chaseTerms.setVisibility(View.VISIBLE);
            // A focusable child would take focus from the list row and block its item clicks, so
            // focus is turned off even though the text gets a click listener.
            holder.chaseTerms.setFocusable(false);
            holder.chaseTerms.setFocusableInTouchMode(false);
            holder.chaseTerms.setText(AppetizeSession.getInstance(mContext).getAppetizeSettings().getSponsorTermsOfServiceFooterTextForBundlesOffer());

            if(AppetizeSession.getInstance(mContext).getAppetizeSettings().getSponsorTermsOfServiceUrlStringForBundlesOffer() != null &&
                    AppetizeSession.getInstance(mContext).getAppetizeSettings().getSponsorTermsOfServiceUrlStringForBundlesOffer().length()>0){
                holder.chaseTerms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openTermsOfUseUrl();

                    }
                });
            }else{
                // Cleared explicitly because a recycled row may still carry the listener from an
                // earlier bind.
                holder.chaseTerms.setOnClickListener(null);
            }
        }else{
            // Hidden on every other row, which also resets recycled views that showed the footer.
            holder.chaseTerms.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Any non-empty constraint other than "bundle" produces an empty list. A null or empty
            // constraint republishes the full list given to setItems.
            String filterString = constraint != null ? constraint.toString().toLowerCase() : null;
            FilterResults results = new FilterResults();
            if (filterString != null && filterString.toString().length() > 0) {
                final ArrayList<Item> nList = new ArrayList<Item>();
                ArrayList<Item> nAllList = new ArrayList<Item>();
                // performFiltering runs on Filter's worker thread, so the loop works on a snapshot
                // copy of the full list; the lock is on this filter object.
                synchronized (this) {
                    nAllList.addAll(mAllItems);
                }

                int count = nAllList.size();

                for (int i = 0; i < count; i++) {
                    final Item item = nAllList.get(i);
                    // Matching is case-insensitive on both sides: a constraint "Bundle" is lowered
                    // to "bundle" and keeps items whose type is "BUNDLE" or "bundle".
                    // item.getType() must be non-null here.
                    if ("BUNDLE".equalsIgnoreCase(filterString)) {

                        if (item.getType().equalsIgnoreCase(filterString)) {

                            nList.add(item);
                        }

                    }

                }
                results.count = nList.size();
                results.values = nList;
            } else {
                synchronized (this) {
                    // The full list object itself is published, so afterwards mItems and mAllItems
                    // are the same list again.
                    results.values = mAllItems;
                    results.count = mAllItems.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the cast holds because both branches of performFiltering
            // store an ArrayList.
            mItems = (ArrayList<Item>) results.values;
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }

    private class ViewHolder {
        public final ImageView icon;
        public final TextView chaseTerms;
        public final ProgressBar spinner;

        public ViewHolder(View v) {

            this.icon = (ImageView) v.findViewById(R.id.meal_image);
            this.spinner = (ProgressBar) v.findViewById(R.id.image_progress);
            this.chaseTerms = (TextView) v.findViewById(R.id.chase_terms);
        }
    }

    /**
     * The text is parsed with java.net.URL first and opened only if that succeeds, so text that is
     * not an absolute URL is ignored. FLAG_ACTIVITY_NEW_TASK lets the browser start from a
     * non-activity context, and any failure to start, such as no app handling the link, is
     * swallowed.
     */
    private void openTermsOfUseUrl(){
        String url = AppetizeSession.getInstance(mContext).getAppetizeSettings().getSponsorTermsOfServiceUrlStringForBundlesOffer();

        URL testUrl = null;
        try {
            testUrl = new URL(url);
        } catch (MalformedURLException e) {
        }
        if(testUrl != null) {
            try {
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(openUrlIntent);
            } catch (Exception e) {
            }
        }
    }
}
