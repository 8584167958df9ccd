/*
 * Builds one item's screen from the intent extras and keeps the choice state on the item's own
 * AdditionalItem objects. onCreate clears their selected flags, and initScreen fills the views and
 * calls initOptions, which makes one button per option. Each toggle writes the option's selected
 * flag and calls updatePriceAndButton, which reprices and re-enables the add button from those
 * flags. addToCart runs the alcohol checks, builds the cart line from the selected options and
 * returns both objects to the caller.
 */
package com.valtetro.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One item ("clicked_item") with its picture, description, price and options. Adding it returns
 * RESULT_OK with the item ("single_item", its cart count one higher) and the cart line
 * ("item_cart": one unit with the chosen options). Options are single choice when the item
 * restricts them to one, at least one is needed when the item requires it; alcohol goes through
 * the age consent and the counter's drink limits first.
 */
public class ItemDetailsActivity extends BaseActivity {

    /**
     * A true boolean extra gives the two image views the shared transition names.
     */
    public static final String EXTRA_CUSTOM_ANIMATIONS = "com.valtetro.android.ItemDetailsActivity.EXTRA_CUSTOM_ANIMATIONS";

    private Item mItem;
    private Counter mCounter;
    private CartInfo mCartInfo;
    private TextView mPrice;
    private Button mAddButton;
    /**
     * Holds every option button in the item's option order; single choice unchecks the others
     * through this list, since the buttons are not in a RadioGroup.
     */
    private final List<CompoundButton> mOptionButtons = new ArrayList<CompoundButton>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_details);

        mItem = getIntent().getParcelableExtra("clicked_item");
        mCounter = getIntent().getParcelableExtra("counter");
        mCartInfo = getIntent().getParcelableExtra("cart_info");
        // Without an item the screen closes at once; the counter and cart info may be null and are
        // checked where used.
        if (mItem == null) {
            finish();
            return;
        }
        // Options picked on an earlier visit are not carried over.
        if (mItem.getAdditional_items() != null) {
            // Clearing here keeps selectedOptions and the price from counting flags that came in
            // with the parcelled item.
            for (AdditionalItem option : mItem.getAdditional_items()) {
                option.setSelected(false);
            }
        }

        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(mItem.getName());
        setupActionBarButtonColorsIfTheyExist();
        initScreen();
    }

    private void initScreen() {
        ImageView image = (ImageView) findViewById(R.id.item_details_image);
        ImageView restaurantImage = (ImageView) findViewById(R.id.item_details_restaurant_image);
        if (getIntent().getBooleanExtra(EXTRA_CUSTOM_ANIMATIONS, false)) {
            // The same names as the views the list screen hands over.
            ViewCompat.setTransitionName(image, "itemImage");
            ViewCompat.setTransitionName(restaurantImage, "restaurantImage");
        }
        // The restaurant picture shows only when a counter with a non-empty image address was
        // passed.
        if (mCounter != null && !TextUtils.isEmpty(mCounter.getImage_url())) {
            restaurantImage.setVisibility(View.VISIBLE);
            MImageLoader.displayImage(this, mCounter.getImage_url(), restaurantImage, 0);
        } else {
            restaurantImage.setVisibility(View.GONE);
        }
        MImageLoader.displayIconForItem(this, image, mItem);

        ((TextView) findViewById(R.id.item_details_name)).setText(mItem.getName());
        TextView description = (TextView) findViewById(R.id.item_details_description);
        if (TextUtils.isEmpty(mItem.getDescription())) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(mItem.getDescription());
        }
        mPrice = (TextView) findViewById(R.id.item_details_price);

        initOptions();

        mAddButton = (Button) findViewById(R.id.item_details_add);
        if (AppetizeSession.getInstance(this).getColorConfigurator() != null) {
            AppUtil.setBtnBackgroundProgramatically(mAddButton, this);
            mAddButton.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        }
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });

        TextView status = (TextView) findViewById(R.id.item_details_status);
        // Sold out takes precedence over any other status; otherwise a status other than 1 shows
        // the unavailable text.
        if (mItem.get_sold_out() == 1) {
            status.setText(R.string.item_soldout);
            status.setVisibility(View.VISIBLE);
        } else if (mItem.getStatus() != 1) {
            status.setText(R.string.item_unavailable);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        updatePriceAndButton();
    }

    private void initOptions() {
        LinearLayout container = (LinearLayout) findViewById(R.id.item_details_options);
        TextView title = (TextView) findViewById(R.id.item_details_options_title);
        final ArrayList<AdditionalItem> options = mItem.getAdditional_items();
        if (options == null || options.isEmpty()) {
            title.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            return;
        }
        // A restriction value of 1 gives radio buttons, anything else check boxes; the title picks
        // one of four texts from that and the requirement flag.
        final boolean singleChoice = mItem.getRestrictSingleModifier() == 1;
        title.setText(mItem.getRequire_additional() == 1
                ? (singleChoice ? R.string.item_details_choose_one_required : R.string.item_details_choose_required)
                : (singleChoice ? R.string.item_details_choose_one : R.string.item_details_choose));
        for (final AdditionalItem option : options) {
            final CompoundButton button = singleChoice ? new RadioButton(this) : new CheckBox(this);
            String label = option.getName();
            // A price is added to the label only when the cost is set and above zero.
            if (option.getCost() != null && option.getCost() > 0) {
                label = getString(R.string.item_details_option_cost, option.getName(), Money.FORMAT_PRICE.format(option.getCostBigDecimal()));
            }
            // An unavailable option is still listed, with its label wrapped in the unavailable
            // text, but cannot be checked.
            if (option.getStatus() != 1) {
                label = getString(R.string.item_details_option_unavailable, label);
                button.setEnabled(false);
            }
            button.setText(label);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton changed, boolean isChecked) {
                    option.setSelected(isChecked);
                    // Unchecking the others fires their own listeners, which clear their flags and
                    // reprice; picking B while A is checked leaves only B selected.
                    if (isChecked && singleChoice) {
                        for (CompoundButton other : mOptionButtons) {
                            if (other != changed) {
                                other.setChecked(false);
                            }
                        }
                    }
                    updatePriceAndButton();
                }
            });
            mOptionButtons.add(button);
            container.addView(button);
        }
    }

    private ArrayList<AdditionalItem> selectedOptions() {
        // The result follows the item's option order and reads the flags, not the buttons.
        ArrayList<AdditionalItem> selected = new ArrayList<AdditionalItem>();
        if (mItem.getAdditional_items() != null) {
            for (AdditionalItem option : mItem.getAdditional_items()) {
                if (option.isSelected()) {
                    selected.add(option);
                }
            }
        }
        return selected;
    }

    private void updatePriceAndButton() {
        // With options the price includes the selected ones; without an option list it is the base
        // cost alone.
        mPrice.setText(Money.FORMAT_PRICE.format(mItem.getAdditional_items() != null
                ? mItem.getCostIncludingSelectedAdditionalItems() : BigDecimal.valueOf(mItem.getCost())));
        boolean orderable = mItem.getStatus() == 1 && mItem.get_sold_out() != 1;
        // With the requirement flag at 1 and nothing chosen the button stays disabled; a sold out
        // or unavailable item is never addable.
        boolean optionsDone = mItem.getRequire_additional() != 1 || !selectedOptions().isEmpty();
        mAddButton.setEnabled(orderable && optionsDone);
    }

    private void addToCart() {
        // Mixer-built items and items flagged as alcohol both go through the age and drink limit
        // checks.
        if ("MIXER_BUILT".equals(mItem.getType()) || mItem.getIs_alcohol() == 1) {
            if (!AppUtil.isAdult(this)) {
                DialogUtil.showAlcoholRestrictionDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once consent is saved the whole method runs again, so the drink limit is
                        // still checked.
                        if (AppUtil.saveConsent(ItemDetailsActivity.this)) {
                            addToCart();
                        }
                    }
                });
                return;
            }
            // The drink limit is checked only when cart info was passed in.
            if (mCartInfo != null && AppUtil.isDrinkLimitReached(this, mCounter, mCartInfo)) {
                DialogUtil.showDrinkLimitDialog(this, mCounter, mCartInfo);
                return;
            }
        }
        ArrayList<AdditionalItem> selected = selectedOptions();
        // One unit per add; an empty selection is passed as null rather than an empty list.
        ItemCart cartItem = new ItemCart(mItem, 1.0, selected.isEmpty() ? null : selected, null, null);
        // Only the returned copy's count rises, e.g. from 2 to 3; the caller receives it as
        // "single_item".
        mItem.inCart = mItem.inCart + 1;

        Intent result = new Intent();
        result.putExtra(Item.SINGLE_ITEM, mItem);
        result.putExtra(ItemCart.ITEM_CART, cartItem);
        setResult(RESULT_OK, result);
        finish();
    }
}
