/*
 * Shows a grid of food types to filter menu items by, with a leading "All" cell, and reports the
 * tapped choice to the host. The options come from the arguments of newInstance and are read again
 * in onViewCreated. The fragment itself is the click listener for every cell; each cell's tag
 * carries its FoodType, or null for "All", which is passed as is to the host. CustonSpanSizeLookup
 * widens the first cell so the last grid row ends full.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetro.android.R;
import com.valtetro.android.data.FoodType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FilterMenuItemTypeFragment extends Fragment implements View.OnClickListener {

    private static final String FILTER_OPTIONS = "FILTER_OPTIONS";

    private ArrayList<FoodType> filterOptions;
    private OnMenuItemTypeSelectedListener mOnMenuItemTypeSelectedListener;

    public static FilterMenuItemTypeFragment newInstance(ArrayList<FoodType> filterOptions) {
        FilterMenuItemTypeFragment fragment = new FilterMenuItemTypeFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(FILTER_OPTIONS, filterOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnMenuItemTypeSelectedListener; any other host fails with
        // ClassCastException on attach.
        mOnMenuItemTypeSelectedListener = (OnMenuItemTypeSelectedListener) context;
    }

    public FilterMenuItemTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_menu_item_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root must be a RecyclerView whose layout manager is a GridLayoutManager, or
        // these casts fail.
        RecyclerView rv = (RecyclerView) view;
        filterOptions = getArguments().getParcelableArrayList(FILTER_OPTIONS);
        GridLayoutManager layoutManager = (GridLayoutManager) rv.getLayoutManager();
        layoutManager.setSpanSizeLookup(new CustonSpanSizeLookup(layoutManager.getSpanCount()));
        rv.setAdapter(new OptionAdapter());
    }

    @Override
    public void onClick(View v) {
        FoodType food = (FoodType) v.getTag();
        // A null tag, from the "All" cell, is passed to the listener as null.
        mOnMenuItemTypeSelectedListener.onMenuItemTypeSelected(food);
    }

    public interface OnMenuItemTypeSelectedListener {
        void onMenuItemTypeSelected(FoodType foodType);
    }

    private class OptionAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final LayoutInflater inflater;

        public OptionAdapter() {
            super();
            inflater = FilterMenuItemTypeFragment.this.getLayoutInflater(null);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.filter_menu_type_item, parent, false));
            holder.itemView.setOnClickListener(FilterMenuItemTypeFragment.this);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Position 0 is the "All" cell, so every later position maps to
            // filterOptions.get(position - 1).
            if (position == 0) {
                holder.optionTextView.setText(R.string.label_option_all);
                // Pending Picasso loads are cancelled before setting the default icon so a
                // recycled cell is not overwritten by an earlier image request.
                Picasso.with(getContext()).cancelRequest(holder.optionIconView);
                holder.optionIconView.setImageResource(R.drawable.ic_food);
                holder.itemView.setTag(null);
            } else {
                FoodType food = filterOptions.get(position - 1);
                holder.optionTextView.setText(food.getName());
                if (!TextUtils.isEmpty(food.getCategoryImage())) {
                    Picasso.with(getContext())
                            .load(food.getCategoryImage())
                            .resizeDimen(R.dimen.food_type_option_icon_width, R.dimen.food_type_option_icon_height)
                            .into(holder.optionIconView);
                } else {
                    Picasso.with(getContext()).cancelRequest(holder.optionIconView);
                    holder.optionIconView.setImageResource(R.drawable.ic_food);
                }

                holder.itemView.setTag(food);
            }
        }

        @Override
        public int getItemCount() {
            // One extra cell for the "All" option.
            return filterOptions.size() + 1;
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView optionTextView;
        private final ImageView optionIconView;

        public ViewHolder(View itemView) {
            super(itemView);

            optionTextView = (TextView) itemView.findViewById(android.R.id.text1);
            optionIconView = (ImageView) itemView.findViewById(android.R.id.icon);
        }

    }

    /**
     * Gives the first cell the span needed to make the total cell count a multiple of spanCount;
     * every other cell takes one span.
     */
    private class CustonSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final int spanCount;

        private CustonSpanSizeLookup(int spanCount) {
            this.spanCount = spanCount;
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position) {
            if (position == 0) {
                int totalItems = filterOptions.size() + 1;
                // For 4 options with 3 spans, totalItems is 5 and remor is 2, so the first cell
                // spans 3 + 1 - 2 = 2 and two full rows result. With 5 options remor is 0 and it
                // stays at 1.
                int remor = totalItems % spanCount;
                if (remor == 0) {
                    return 1;
                } else {
                    return spanCount + 1 - remor;
                }

            } else {
                return 1;
            }
        }

    }

}
