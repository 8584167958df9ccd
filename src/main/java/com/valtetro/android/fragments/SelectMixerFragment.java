/*
 * Shows the second step of building a drink: the chosen alcohol, with slots for one mixer and for
 * garnishes, a running total and an add-to-cart button. All data arrives through the fragment
 * arguments. The mixer and garnish pickers are other screens opened through the hosting activity,
 * and picks come back through showSelectedMixer and showSelectedGarnishes. The selected and
 * unselected garnish lists are passed out to the picker and replaced by the lists it returns, and
 * calculateCost reads them together with the mixer to refresh the total. Adding to the cart needs
 * a mixer, any required garnish and adult consent; it then hands an ItemCart to the activity and
 * pops the back stack.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Image;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

/***
 * SelectMixerFragment.java
 * <p/>
 * show mixer and garnish in BuiLd A Drink
 *
 */
public class SelectMixerFragment extends Fragment {
    private ArrayList<Item> mAllItems;
    /**
     * The base drink from "selected_item". Its cost, status, require_additional flag and
     * additional items drive the whole screen, and it is read without a null check, so the
     * argument must be supplied.
     */
    private Item mAlcoholItem;
    /**
     * The mixer last reported by showSelectedMixer. It is null until then and is the only mixer
     * that goes into the cart.
     */
    private Item mMixerItem;

    /**
     * Candidate mixers, handed unchanged to the mixer picker.
     */
    private ArrayList<Item> mMixerItems;
    /**
     * Garnishes still available to pick. It starts as the object returned by the alcohol's
     * getAdditional_items, then is replaced by whatever list the picker hands back.
     */
    private ArrayList<AdditionalItem> mUnSelectedItems;
    /**
     * Garnishes the user picked. It starts empty and, like mUnSelectedItems, is replaced by the
     * picker's list.
     */
    private ArrayList<AdditionalItem> mSelectedItems;
    private Venue mStadium;
    private SeatInfo mSeatInfo;
    private Counter mCounter;

    private View mRoot;
    private Context mContext;
    /**
     * Stays null when the activity does not implement the interface; the click handlers call it
     * without a check, so the host must implement it.
     */
    private SwitchDrinkScreenListner mListener;

    /**
     * Set only by showSelectedMixer; add-to-cart refuses until it is true.
     */
    private boolean mMixerSelected = false;
    private CartInfo mCartInfo;

    /**
     * Receives the finished ItemCart in changeTotal. It is taken from the activity the same way as
     * mListener.
     */
    private MenuFragment.AddRemoveItemListener mAddRemoveListener;

    /**
     * Reads the arguments, binds the host callbacks, seeds the garnish lists, then colours and
     * fills the views. The order matters because initViews reads mAlcoholItem and, through
     * calculateCost, mSelectedItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.select_mixer_fragment, container, false);

        mContext = getActivity();

        Bundle inputArg = getArguments();
        if (inputArg != null) {

            mAllItems = inputArg.<Item>getParcelableArrayList("item");

            mCounter = inputArg.<Counter>getParcelable("counter");
            mStadium = inputArg.<Venue>getParcelable("stadium");
            mSeatInfo = inputArg.<SeatInfo>getParcelable("seat_info");
            mCartInfo = inputArg.<CartInfo>getParcelable("cart_info");

            mAlcoholItem = inputArg.<Item>getParcelable("selected_item");
            mMixerItems = inputArg.<Item>getParcelableArrayList("mixer_item");

        }

        if (getActivity() instanceof SwitchDrinkScreenListner) {

            mListener = (SwitchDrinkScreenListner) getActivity();
        }
        if (getActivity() instanceof MenuFragment.AddRemoveItemListener) {

            mAddRemoveListener = (MenuFragment.AddRemoveItemListener) getActivity();
        }

        mSelectedItems = new ArrayList<>();
        // No copy is made here, so this list is whatever object getAdditional_items returns.
        mUnSelectedItems = mAlcoholItem.getAdditional_items();

        setViewColorsFromColorConfigurator();

        initViews();
        return mRoot;
    }

    /**
     * Applies the session colour configuration to the page background, to the name, cost, mixer
     * and garnish labels, and to the add-to-cart button's background and text.
     */
    private void setViewColorsFromColorConfigurator() {

        mRoot.findViewById(R.id.rootSelectMixer).setBackgroundColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor());

        ((TextView) mRoot.findViewById(R.id.item_name)).setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
        ((TextView) mRoot.findViewById(R.id.cost)).setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
        ((TextView) mRoot.findViewById(R.id.label_add_mixer)).setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getMixerRowItemTextColor());
        ((TextView) mRoot.findViewById(R.id.label_add_garnish)).setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getMixerRowItemTextColor());
        ((TextView) mRoot.findViewById(R.id.label_add_more_garnish)).setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getMixerRowItemTextColor());

        AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.bt_add_to_cart), mContext);
        ((Button) mRoot.findViewById(R.id.add_to_cart)).setTextColor(AppetizeSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
    }

    /**
     * Fills the header with the alcohol's name, price and image, decides whether the garnish row
     * is offered, wires the three click handlers and shows the starting total.
     */
    private void initViews() {
        ((TextView) mRoot.findViewById(R.id.item_name)).setText(mAlcoholItem.getName());
        ((TextView) mRoot.findViewById(R.id.cost)).setText("$" + String.format("%.2f", mAlcoholItem.getCost()));
        ImageView imgView = (ImageView) mRoot.findViewById(R.id.alcohol_image);
        String imgUrl = mAlcoholItem.getMixer_icon_url();
        int drawableId = R.drawable.blank_bottle_yellow;
        // With a non-empty mixer icon URL, the spinner shows until the loader's callback hides it,
        // and the yellow blank bottle is the placeholder. Otherwise that drawable is set directly
        // and no spinner is shown.
        if (imgUrl != null && imgUrl.length() > 0) {
            mRoot.findViewById(R.id.appetize_item_details_spinner).setVisibility(View.VISIBLE);
            MImageLoader.displayImage(mContext, imgUrl, imgView,
                    drawableId, new MImageLoader.HideOnFinishCallback(mRoot.findViewById(R.id.appetize_item_details_spinner)));
        } else {
            mRoot.findViewById(R.id.appetize_item_details_spinner).setVisibility(View.GONE);
            imgView.setImageResource(R.drawable.blank_bottle_yellow);
        }

        // The add-more row and the list of picked garnishes stay hidden until
        // showSelectedGarnishes fills them.
        mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
        mRoot.findViewById(R.id.new_garnish_layout).setVisibility(View.GONE);
        // The garnish row stays only when status is 1 and the alcohol has at least one additional
        // item. Status 0, any other status, or a null or empty list hides it.
        if (mAlcoholItem.getStatus() == 1) {
            if (mAlcoholItem.getAdditional_items() != null && mAlcoholItem.getAdditional_items().size() > 0) {
                mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
            } else {
                mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
            }
        } else {
            mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
        }

        mRoot.findViewById(R.id.add_mixer_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host opens the mixer picker and later calls showSelectedMixer with the
                // choice.
                mListener.pickMixerScreen(mMixerItems);
            }
        });

        mRoot.findViewById(R.id.add_garnish_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rechecks the same conditions used for visibility. Status 0 gets a toast instead,
                // and other statuses do nothing.
                if (mAlcoholItem.getStatus() == 1) {
                    if (mAlcoholItem.getAdditional_items() != null && mAlcoholItem.getAdditional_items().size() > 0) {
                        // Both list objects go to the picker, so it works on the same lists this
                        // fragment holds until showSelectedGarnishes replaces them.
                        mListener.pickGarnishScreen(mUnSelectedItems, mSelectedItems);
                    }
                } else if (mAlcoholItem.getStatus() == 0) {
                    Toast.makeText(mContext, "Garnish not available..", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((TextView) mRoot.findViewById(R.id.total_cost)).setText("$" + String.format("%.2f", calculateCost()));
        // Checks run in order (mixer first, then the garnish requirement, then age), and each
        // failure shows its own dialog.
        mRoot.findViewById(R.id.bt_add_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mMixerSelected) {
                    // require_additional 0 makes garnish optional, 1 needs at least one picked
                    // garnish, and any other value never passes. Example: require 1 with an empty
                    // list shows the no-garnish dialog.
                    boolean isGarnishSatisfactory = mAlcoholItem.getRequire_additional() == 0
                            || (mAlcoholItem.getRequire_additional() == 1 && mSelectedItems != null && mSelectedItems.size() > 0);

                    if (isGarnishSatisfactory) {
                        // A non-adult gets a confirmation dialog, whose OK saves consent and then
                        // tries addToCart.
                        if (AppUtil.isAdult(mContext)) {
                            addToCart();
                        } else
                            showDialog();
                    } else {
                        DialogUtil.showNoGarnishDialog(mContext);
                    }

                } else {
                    DialogUtil.showNoMixerDialog(mContext);
                }

            }
        });
    }

    /**
     * Puts the picked garnishes back into the unselected list and clears the selected flag on each
     * of the alcohol's additional items. It runs after a cart add and on back press.
     */
    private void unselectAllAdditionals() {
        if (mSelectedItems != null && mSelectedItems.size() > 0)
            mUnSelectedItems.addAll(mSelectedItems);
        if (mAlcoholItem.getAdditional_items() != null && mAlcoholItem.getAdditional_items().size() > 0)
            for (int i = 0; i < mAlcoholItem.getAdditional_items().size(); i++) {
                mAlcoholItem.getAdditional_items().get(i).setSelected(false);
            }
    }

    /**
     * Rechecks adulthood, then the drink limit for this counter and cart; only when both pass does
     * changeTotal build the cart line. A non-adult gets the restriction dialog, whose button saves
     * consent and re-enters this method, so the adult check runs again.
     */
    private void addToCart() {

        if (AppUtil.isAdult(getActivity())) {

            if (AppUtil.isDrinkLimitReached(mContext, mCounter, mCartInfo))
                DialogUtil.showDrinkLimitDialog(mContext, mCounter, mCartInfo);
            else {
                changeTotal();
            }
        } else {
            DialogUtil.showAlcoholRestrictionDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (AppUtil.saveConsent(getActivity())) {
                        addToCart();
                    }
                }
            });
        }

    }

    /**
     * Builds one cart line with quantity 1.0. It holds a copy of the picked garnishes (null when
     * none), the mixer in a one-element list (null when none), and a map from each mixer id to
     * true. Example: a mixer with id 42 and two garnishes gives two additional items, mixerItems
     * [mixer] and remItems {42=true}.
     */
    public void changeTotal() {

        ArrayList<AdditionalItem> additionalItems = null;
        if (mSelectedItems != null && mSelectedItems.size() > 0) {
            // A separate list, so later changes to mSelectedItems do not alter the cart line's
            // list.
            additionalItems = new ArrayList<AdditionalItem>();
            additionalItems.addAll(mSelectedItems);
        }
        Hashtable<Long, Boolean> remItems = new Hashtable<Long, Boolean>();

        ArrayList<Item> mixerItems = null;

        if (mMixerItem != null) {
            mixerItems = new ArrayList<Item>();
            mixerItems.add(mMixerItem);
        }

        if (mixerItems != null && mixerItems.size() > 0)
            for (int i = 0; i < mixerItems.size(); i++)
                remItems.put(mixerItems.get(i).getId(), true);

        mAddRemoveListener.onAddMixerItem(new ItemCart(mAlcoholItem, 1.0, additionalItems, remItems, mixerItems));

        // Garnish state is restored before leaving, so the alcohol's additional items no longer
        // show as selected.
        unselectAllAdditionals();
        popBackStackFragments();
    }

    /**
     * Called by the host after the mixer picker. A new pick overwrites mMixerItem, so only one
     * mixer counts in the total and the cart. It swaps the add button for the minus button,
     * refreshes the total and shows the mixer's image, name and price.
     */
    public void showSelectedMixer(Item item) {
        mMixerItem = item;
        mMixerSelected = true;

        mRoot.findViewById(R.id.btn_add).setVisibility(View.GONE);
        mRoot.findViewById(R.id.btn_minus).setVisibility(View.VISIBLE);

        String totalCost = String.format("%.2f", calculateCost());
        ((TextView) mRoot.findViewById(R.id.total_cost)).setText("$" + totalCost);

        mRoot.findViewById(R.id.mixer_image).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.label_mixer_cost).setVisibility(View.VISIBLE);

        // Uses the first image URL when present and non-empty; otherwise AppUtil.getIcon picks a
        // local icon from the item's image field.
        if (item.getImages() != null && item.getImages().size() > 0 && item.getImages().get(0).getImage().length() > 0) {
            MImageLoader.displayImage(mContext, item.getImages().get(0).getImage(), (ImageView) mRoot.findViewById(R.id.mixer_image), 0);
        } else
            ((ImageView) mRoot.findViewById(R.id.mixer_image)).setImageDrawable(AppUtil.getIcon(mMixerItem.getImage(), mContext));

        ((TextView) mRoot.findViewById(R.id.label_add_mixer)).setText(item.getName());
        ((TextView) mRoot.findViewById(R.id.label_mixer_cost)).setText("$" + String.format("%.2f", item.getCost()));
    }

    /**
     * Total = alcohol + mixer (if any) + each picked garnish. Example: 8.00 + 1.50 + 0.25 = 9.75.
     * BigDecimal.valueOf takes each cost's decimal text, so 0.1 stays 0.1.
     */
    public BigDecimal calculateCost() {

        BigDecimal bigDecimal = BigDecimal.valueOf(mAlcoholItem.getCost());
        if (mMixerItem != null) {
            bigDecimal = BigDecimal.valueOf(mAlcoholItem.getCost()).add(BigDecimal.valueOf(mMixerItem.getCost()));
        }
        if (mSelectedItems != null) {
            for (int i = 0; i < mSelectedItems.size(); i++) {
                bigDecimal = bigDecimal.add(BigDecimal.valueOf(mSelectedItems.get(i).getCost().doubleValue()));
            }
        }
        return bigDecimal;
    }

    /**
     * Called by the host after a garnish is picked. It adopts the picker's lists, refreshes the
     * total and appends one row for the new garnish with a delete button, which returns the
     * garnish to the unselected list, clears its flag, refreshes the total and removes the row.
     * Each call rebinds the add-more row to the current lists.
     */
    public void showSelectedGarnishes(final AdditionalItem selectedGarnish, ArrayList<AdditionalItem> unselected,
                                      ArrayList<AdditionalItem> selected) {
        mUnSelectedItems = unselected;
        mSelectedItems = selected;

        String totalCost = String.format("$%.2f", calculateCost());
        ((TextView) mRoot.findViewById(R.id.total_cost)).setText(totalCost);
        final LinearLayout newGarnishLayout = (LinearLayout) mRoot.findViewById(R.id.new_garnish_layout);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View garnishView = inflater.inflate(R.layout.add_garnish_layout, newGarnishLayout, false);

        ((ImageView) garnishView.findViewById(R.id.new_garnish_image)).setImageDrawable(AppUtil.getIcon(selectedGarnish.getImage(), mContext));
        ((TextView) garnishView.findViewById(R.id.label_new_garnish)).setText(selectedGarnish.getName());
        ((TextView) garnishView.findViewById(R.id.label_new_garnish_cost)).setText("$" + String.format("%.2f", selectedGarnish.getCost()));
        garnishView.findViewById(R.id.btn_delete_garnish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedGarnish.setSelected(false);
                mUnSelectedItems.add(selectedGarnish);
                mSelectedItems.remove(selectedGarnish);

                String totalCost = String.format("$%.2f", calculateCost());
                ((TextView) mRoot.findViewById(R.id.total_cost)).setText(totalCost);
                newGarnishLayout.removeView(garnishView);
                updateView(garnishView);
            }
        });

        mRoot.findViewById(R.id.add_more_garnish_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.pickGarnishScreen(mUnSelectedItems, mSelectedItems);
            }
        });

        newGarnishLayout.addView(garnishView);
        updateView(garnishView);

    }

    /**
     * Sets garnish row visibility from the list sizes. Add-more shows only when some garnishes
     * remain and at least one is picked; the row's divider view follows the same rule but is left
     * alone when nothing remains. With nothing picked, the first garnish row returns and the
     * picked list hides; otherwise the reverse.
     */
    protected void updateView(View myView) {
        if (mUnSelectedItems.size() == 0)
            mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
        else if (mSelectedItems.size() != 0) {
            mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.VISIBLE);
            myView.findViewById(R.id.viewxx).setVisibility(View.VISIBLE);
        } else {
            myView.findViewById(R.id.viewxx).setVisibility(View.GONE);
            mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);

        }

        if (mSelectedItems.size() == 0) {
            mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.new_garnish_layout).setVisibility(View.GONE);
        } else {

            mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
            mRoot.findViewById(R.id.new_garnish_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the hosting activity. The two pick methods open picker screens, and the two
     * show methods match this fragment's public methods of the same names.
     */
    public interface SwitchDrinkScreenListner {

        void pickMixerScreen(ArrayList<Item> mixerItem);

        void pickGarnishScreen(ArrayList<AdditionalItem> garnishes,
                               ArrayList<AdditionalItem> selectedGarnishes);

        void showSelectedMixer(Item item);

        void showSelectedGarnishes(AdditionalItem garnishItem, ArrayList<AdditionalItem> unselectedGarnishes,
                                   ArrayList<AdditionalItem> selectedGarnishes);
    }

    /**
     * Pops one entry when the back stack is not empty, then logs the remaining count.
     */
    private void popBackStackFragments() {

        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            Log.d("SelectMixerFragment",
                    "No of fragments on Stack:after popback"
                            + getActivity().getSupportFragmentManager().getBackStackEntryCount());

        }
    }


    /**
     * Shows the session's alcohol-limit text. OK saves consent and, if that succeeds, calls
     * addToCart, which checks adulthood again; cancel does nothing.
     */
    private void showDialog() {
        AppUtil.showAlertDialog(AppetizeSession.getInstance(mContext).getAppetizeSettings().getAlcoholLimitReachedDialogText(), mContext, new AppUtil.DialogListener() {
            @Override
            public void onOkClick() {
                if (AppUtil.saveConsent(mContext))
                    addToCart();
            }

            @Override
            public void onCancelClick() {

            }
        });
    }

    /**
     * Lets the host clear garnish selections on the alcohol's items when the user backs out.
     */
    public void onBackPressed() {
        unselectAllAdditionals();
    }


}
