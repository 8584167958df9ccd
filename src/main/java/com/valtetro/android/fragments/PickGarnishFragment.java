/*
 * Lists the garnishes not yet chosen for a drink and moves one to the chosen list when tapped. The
 * items, counter, venue, seat, cart and both garnish lists all arrive in the fragment arguments.
 * initScreen shows the counter's image and binds the unselected list to a GarnishAdapter. A tap
 * marks the garnish selected, moves it between the two shared lists, pops one back-stack entry and
 * reports the change to the host activity.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppUtil;
import com.valtetro.android.R;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

public class PickGarnishFragment extends Fragment {
    private Context mContext;
    private View mRoot;
    private ArrayList<Item> mAllItems;
    private Counter mCounter;
    private Venue mStadium;
    /**
     * Garnishes still offered; the adapter is built on this same list, so removing a tapped item
     * also changes the adapter's data.
     */
    private ArrayList<AdditionalItem> mUnSelectedItems;
    private ArrayList<AdditionalItem> mSelectedItems;
    private SeatInfo mSeatInfo;
    private CartInfo mCartInfo;
    /**
     * Set only when the host activity implements the interface; every tap calls it.
     */
    private SelectMixerFragment.SwitchDrinkScreenListner mListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.pick_garnish_fragment, container, false);
        mContext = getActivity();
        Bundle b = getArguments();
        if (b != null) {
            mAllItems = b.getParcelableArrayList("item");
            mCounter = b.getParcelable("counter");
            mStadium = b.getParcelable("stadium");
            mSeatInfo = b.getParcelable("seat_info");
            mCartInfo = b.getParcelable("cart_info");
            mUnSelectedItems =
                    b.getParcelableArrayList("unselected_additional_items");
            mSelectedItems = b.getParcelableArrayList("selected_additional_items");
        }
        if (getActivity() instanceof SelectMixerFragment.SwitchDrinkScreenListner) {
            mListener = (SelectMixerFragment.SwitchDrinkScreenListner) getActivity();
        }
        // initScreen reads mCounter directly, so the arguments must include a counter.
        initScreen();
        return mRoot;
    }

    private void initScreen() {
        if (mCounter.getImage_url() != null && mCounter.getImage_url().length() > 0) {
            MImageLoader.displayImage(mContext, mCounter.getImage_url(), (ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(mContext, null, (ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
        }
        ListView garnishList = (ListView) mRoot.findViewById(R.id.garnish_list);
        GarnishAdapter adapter = new GarnishAdapter(mContext, mUnSelectedItems);
        garnishList.setAdapter(adapter);
    }

    /**
     * Pops one entry only when the back stack is not empty, then logs how many entries remain.
     */
    private void popBackStackFragments() {
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            Log.d("SwitchDrinkFragment", "No of fragments on Stack:after popback"
                    + getActivity().getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    /**
     * Row adapter for the unselected garnishes; mSelected starts at -1 and changes only through
     * setSelected.
     */
    public class GarnishAdapter extends ArrayAdapter<AdditionalItem> {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private int mSelected = -1;

        public GarnishAdapter(Context context, ArrayList<AdditionalItem> items) {
            super(context, 0, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.dialog_garnish_item, parent, false);
            }
            // The cost shows as dollars with two decimals, so a cost of 0.5 becomes "$0.50".
            final String cost = String.format("$%.2f", getItem(position).getCost());
            String name = getItem(position).getName();
            String image = getItem(position).getImage();
            ((ImageView) view.findViewById(R.id.garnish_image)).setImageDrawable(AppUtil.getIcon(image, mContext));
            ((TextView) view.findViewById(R.id.garnish_name)).setText(name);
            ((TextView) view.findViewById(R.id.garnish_cost)).setText(cost);
            // A listener is set on every bind, which replaces the previous position's listener
            // when a row view is recycled.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdditionalItem additionalItem = getItem(position);
                    additionalItem.setSelected(true);
                    mSelectedItems.add(additionalItem);
                    // The item is moved between the lists before the pop and the callback, so the
                    // host receives lists that already include the choice.
                    mUnSelectedItems.remove(additionalItem);
                    popBackStackFragments();
                    mListener.showSelectedGarnishes(additionalItem, mUnSelectedItems, mSelectedItems);
                }
            });
            return view;
        }

        public void setSelected(int selected) {
            mSelected = selected;
        }
        public int getSelected() {
            return mSelected;
        }
    }

}
