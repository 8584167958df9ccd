/*
 * Shows the mixers offered for a drink as a list under the counter's image, and hands the tapped
 * mixer to the host activity after leaving this screen. onCreateView reads the items, counter,
 * venue, seat, cart and mixer list from the arguments. It then picks up the activity as the
 * listener when the activity implements SelectMixerFragment.SwitchDrinkScreenListner, and builds
 * the screen. A row click pops the back stack once and then calls showSelectedMixer with that
 * row's Item.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppUtil;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.AlcoholAdapter;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

/**
 * A fragment that displays all the possible mixer items
 * that are linked to an alcoholic item
 *
 */
public class PickMixerFragment extends Fragment{

    private ArrayList<Item> mAllItems;

    private ArrayList<Item> mAlcoholItems;

    private Counter mCounter;

    private Venue mStadium;

    private SeatInfo mSeatInfo;

    private CartInfo mCartInfo;

    private Item mSelectedItem;

    private Gallery mGallery;

    private AlcoholAdapter mAlcoholAdapter;

    private ArrayList<Item> mMixerItems;

    private SelectMixerFragment.SwitchDrinkScreenListner mListener;

    //holds the root layout of the fragment
    private View mRoot;

    //holds the contexts with which the fragment is associated
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRoot=inflater.inflate(R.layout.pick_mixer_fragment, container, false);
        mContext=getActivity();

        // initScreen uses mCounter and mMixerItems, so arguments carrying the counter and
        // mixer_item entries are a precondition.
        Bundle data=getArguments();
        if(data!=null){

            mAllItems = data.getParcelableArrayList("item");
            mCounter = data.getParcelable("counter");
            mStadium = data.getParcelable("stadium");
            mSeatInfo = data.getParcelable("seat_info");
            mCartInfo = data.getParcelable("cart_info");
            mMixerItems = data.getParcelableArrayList("mixer_item");

        }

        // The listener is only assigned when the activity implements the interface; otherwise
        // mListener stays null.
        if(getActivity() instanceof SelectMixerFragment.SwitchDrinkScreenListner){
            mListener=(SelectMixerFragment.SwitchDrinkScreenListner) getActivity();
        }

        initScreen();

        return mRoot;
    }


    /**
     * This method initializes the screen and display
     * the mixers available for the alcoholic drink.
     */
    private void initScreen() {

        // A missing or empty URL still goes through displayImage, with null, so the stub drawable
        // is shown in the venue image.
        if(mCounter.getImage_url() != null && mCounter.getImage_url().length() > 0){
            MImageLoader.displayImage(mContext, mCounter.getImage_url(),
                    (ImageView)mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(mContext, null, (ImageView)mRoot.findViewById(R.id.venue_image),
                    R.drawable.event_stub);
        }


        ListView list=(ListView) mRoot.findViewById(R.id.mixer_list);

        // The adapter is backed directly by mMixerItems from the arguments.
        MixerAdapter adapter=new MixerAdapter(mContext,mMixerItems);
        list.setAdapter(adapter);
    }



    /**
     * returns to the previous fragment by removing the current
     * fragment from the stack.
     */
    private void popBackStackFragments() {

        // Pops only when an entry exists, so an empty back stack leaves the screen as it is.
        // popBackStack is asynchronous, so the count logged afterwards may still include the entry
        // being removed.
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0){
            getActivity().getSupportFragmentManager().popBackStack();

            Log.d("SwitchDrinkFragment","No of fragments on Stack:after popback"+getActivity().getSupportFragmentManager().getBackStackEntryCount());
        }
    }


    /**
     * Adapter to show the list of available mixer item for a
     * given item
     *
     */
    public class MixerAdapter extends ArrayAdapter<Item> {

        private int mSelected			= -1;
        private final LayoutInflater	mInflater;

        /**
         * Resource id 0 is passed because getView inflates its own row layout instead of relying
         * on ArrayAdapter's default view creation.
         */
        public MixerAdapter(Context context, ArrayList<Item> mixer_item) {
            super(context, 0, mixer_item);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when one is given; only a missing row is inflated.
            if (view == null) {
                view = mInflater.inflate(R.layout.dialog_mixer_item, parent, false);
            }

            ProgressBar img_spinner=(ProgressBar) view.findViewById(R.id.appetize_item_image_spinner);

            // Rows with at least one image load the first image's URL and show the spinner until
            // the loader's callback hides it. Otherwise the spinner is hidden and a local icon is
            // resolved from the item's image field. The price below is formatted to two decimals,
            // so a cost of 4.5 shows as $4.50.
            if(getItem(position).getImages() != null && getItem(position).getImages().size()>0){

                img_spinner.setVisibility(View.VISIBLE);
                MImageLoader.displayImage(mContext, getItem(position).getImages().get(0).getImage()
                        , (ImageView)view.findViewById(R.id.mixer_image),0, new MImageLoader.HideOnFinishCallback(img_spinner));
            }else{
                img_spinner.setVisibility(View.GONE);
                ((ImageView)view.findViewById(R.id.mixer_image))
                    .setImageDrawable(AppUtil.getIcon(getItem(position).getImage(),
                            mContext));
            }


            ((TextView)view.findViewById(R.id.mixer_name)).setText(getItem(position).getName());

            ((TextView)view.findViewById(R.id.mixer_cost)).setText("$"+String.format("%.2f", getItem(position).getCost()));

            // Captured as final so the click refers to this position's item. A recycled row gets a
            // new listener on its next getView call.
            final Item mixerItem=getItem(position);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Leaves this screen first, then passes the chosen mixer to the activity.
                    popBackStackFragments();

                    mListener.showSelectedMixer(mixerItem);

                }
            });


            return view;
        }

        public void setSelected(int index) {
            mSelected = index;
        }

        public int getSelected() {
            return mSelected;
        }

    }

}
