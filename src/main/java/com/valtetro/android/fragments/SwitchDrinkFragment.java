/*
 * Shows the first step of building a drink: a gallery of alcohol items from which to choose a
 * base. The "item" argument is split into alcohol and mixer items, and only the alcohol items fill
 * the gallery, which starts on the middle one. The gallery's current selection is kept as the
 * base. The select button pops two back-stack entries, then passes that base and the mixer list to
 * the hosting activity.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.AlcoholAdapter;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

/***
 * SwitchDrinkFragment.java
 * <p/>
 * show alcohol items in BuiLd A Drink
 *
 */
public class SwitchDrinkFragment extends Fragment {
    /**
     * Items of type MIXER with is_alcohol 1. This is the gallery's backing list, indexed by
     * position.
     */
    private ArrayList<Item> mAlcoholItems;
    /**
     * Items of type MIXER with any other is_alcohol value, handed to the host with the chosen
     * base.
     */
    private ArrayList<Item> mMixerItems;
    private ArrayList<Item> mAllItems;
    private Venue mStadium;
    private SeatInfo mSeatInfo;
    private View mRoot;
    private Context mContext;

    private Gallery mGallery;
    private CartInfo mCartInfo;

    /**
     * Stays null if the activity does not implement the interface, while the select button calls
     * it without a check.
     */
    private BuildDrinkFragment.BuildDrinkDetailListner mListner;
    /**
     * Set by the gallery's selection listener; null until the gallery reports a selection.
     */
    private Item mSelectedItem;
    private AlcoholAdapter mAlcoholAdapter;
    private Counter mCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.switch_drink_fragment, container, false);
        mContext = getActivity();
        Bundle inputArg = getArguments();
        if (inputArg != null) {

            mAllItems = inputArg.<Item>getParcelableArrayList("item");

            mCounter = inputArg.<Counter>getParcelable("counter");

            mStadium = inputArg.<Venue>getParcelable("stadium");
            mSeatInfo = inputArg.<SeatInfo>getParcelable("seat_info");
            mCartInfo = inputArg.<CartInfo>getParcelable("cart_info");
        }

        if (getActivity() instanceof BuildDrinkFragment.BuildDrinkDetailListner) {

            mListner = (BuildDrinkFragment.BuildDrinkDetailListner) getActivity();
        }

        initScreen();

        return mRoot;
    }

    /**
     * Loads the venue image from its URL, or the event stub when the URL is null or empty, then
     * builds the gallery. The "stadium" argument must be supplied, since mStadium is read
     * unchecked.
     */
    private void initScreen() {

        if (mStadium.getImageUrl() != null && mStadium.getImageUrl().length() > 0)
            MImageLoader.displayImage(mContext, mStadium.getImageUrl(), (ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
        else
            MImageLoader.displayImage(mContext, null, (ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);

        initViews();
    }


    private void initViews() {
        mGallery = (Gallery) mRoot.findViewById(R.id.gallery);

        separateItems(mAllItems);

        mRoot.findViewById(R.id.btn_select_base).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two pops, each only if the back stack is not empty, before the host learns the
                // choice.
                popBackStackFragments();
                popBackStackFragments();

                mListner.showBuildDrinkListener(mSelectedItem, mMixerItems);

            }
        });
    }


    /**
     * Keeps only MIXER-typed items. Example: five MIXER items with is_alcohol 1,1,0,1,0 give three
     * alcohol and two mixer items, and the gallery starts at 3/2 = 1. With a null or empty list
     * neither list is created, and with no alcohol items the gallery gets no adapter.
     */
    private void separateItems(ArrayList<Item> allItems) {

        if (allItems != null && allItems.size() > 0) {
            mAlcoholItems = new ArrayList<Item>();
            mMixerItems = new ArrayList<Item>();

            for (int i = 0; i < allItems.size(); i++) {
                if ("MIXER".equals(allItems.get(i).getType()) && allItems.get(i).getIs_alcohol() == 1) {
                    mAlcoholItems.add(allItems.get(i));
                } else if ("MIXER".equals(allItems.get(i).getType()) && allItems.get(i).getIs_alcohol() != 1) {
                    mMixerItems.add(allItems.get(i));
                }
            }
            if (mAlcoholItems.size() > 0) {

                mAlcoholAdapter = new AlcoholAdapter(mContext, mAlcoholItems);
                mGallery.setAdapter(mAlcoholAdapter);
                mGallery.setOnItemSelectedListener(new SelectListener(mContext));
                mGallery.setSelection((mAlcoholItems.size() / 2));
            }
        }
    }

    private void popBackStackFragments() {

        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            Log.d("SwitchDrinkFragment",
                    "No of fragments on Stack:after popback"
                            + getActivity().getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    /**
     * Highlights the selected gallery cell with the grow animation, clears the previous cell's
     * animation, and shows the item's name and price.
     */
    private class SelectListener implements AdapterView.OnItemSelectedListener {
        private Animation grow = null;
        private View lastView = null;

        public SelectListener(Context context) {
            grow = AnimationUtils.loadAnimation(context, R.anim.grow);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Animation errors are swallowed, so a missing cover view does not stop the name,
            // price and selection updates below.
            try {
                if (lastView != null) lastView.clearAnimation();
            } catch (Exception e) {
            }
            try {
                view.findViewById(R.id.cover_page).startAnimation(grow);
            } catch (Exception e) {
            }
            // Remembered so the next selection can clear its animation.
            lastView = view.findViewById(R.id.cover_page);

            ((TextView) mRoot.findViewById(R.id.alcohol_name)).setText(mAlcoholItems.get(position).getName());
            ((TextView) mRoot.findViewById(R.id.alcohol_price)).setText("$" + String.format("%.2f", mAlcoholItems.get(position).getCost()));

            // The position indexes mAlcoholItems, the same list the adapter was built from.
            mSelectedItem = mAlcoholItems.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
