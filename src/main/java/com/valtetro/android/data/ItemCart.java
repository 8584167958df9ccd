/*
 * Records one cart line: an Item, the quantity ordered, and the additional and mixer items chosen
 * for it, readable from JSON and passed between components as a Parcelable. isSameItem tells
 * whether two lines hold the same configuration, and getCartItemCost prices a single unit from the
 * chosen lists. Quantity is held as a double but parcelled and returned as an int, cut toward
 * zero, so 2.7 comes back as 2.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Hashtable;

public class ItemCart implements Parcelable {
    public static final String ITEM_CART = "item_cart";
    @JsonProperty("item")
    public Item item;
    @JsonProperty("quantity")
    private double inCart = 0;
    @JsonProperty("additional_items")
    public ArrayList<AdditionalItem> selectedAdditionalItem;
    public ArrayList<Item> selectedMixerItems;
    public Hashtable<Long, Boolean> selectedMixerIds;
    public Integer group_id=-1;
    private int tempInCart =0;

    public ItemCart() {

    }

    public ItemCart(Item item, double inCart, ArrayList<AdditionalItem> selectedAdditionalItem, Hashtable<Long, Boolean> selectedMixerIds, ArrayList<Item> selectedMixerItems) {
        this.item = item;
        this.inCart = inCart;
        this.selectedAdditionalItem = selectedAdditionalItem;
        this.selectedMixerIds = selectedMixerIds;
        this.selectedMixerItems = selectedMixerItems;
    }


    // Same item id with the same selected additional and mixer items (null counts as empty).
    public boolean isSameItem(ItemCart item) {
        // Both item fields must be non-null. The lists are compared by size plus containsAll, so
        // the result depends on the elements' equals and ignores order: [a, b] matches [b, a].
        if (this.item.getId() == item.item.getId()) {
            boolean addItems = (selectedAdditionalItem == null || selectedAdditionalItem.isEmpty() ) && (item.selectedAdditionalItem == null || item.selectedAdditionalItem.isEmpty()) || selectedAdditionalItem != null && item.selectedAdditionalItem != null && (selectedAdditionalItem.size() == item.selectedAdditionalItem.size()) && selectedAdditionalItem.containsAll(item.selectedAdditionalItem);
            boolean mixerItems = (selectedMixerItems== null || selectedMixerItems.isEmpty() ) && (item.selectedMixerItems == null || item.selectedMixerItems.isEmpty()) || selectedMixerItems != null && item.selectedMixerItems != null && (selectedMixerItems.size() == item.selectedMixerItems.size()) && selectedMixerItems.containsAll(item.selectedMixerItems);
            return mixerItems && addItems;
        }
        return false;
    }

    /**
     * Prices one unit using doubles. With cost 5.00, selected extras 1.50 and 0.75, and one mixer
     * at 2.00, the result is 9.25 without override and 4.25 when add_price_override is 1. Only the
     * value 1 counts here, and the selectedAdditionalItem list decides what is added, not each
     * AdditionalItem's own selected flag.
     */
    public double getCartItemCost() {
        double total = item.getCost();

        // With a price override, selected additional items replace the base cost.
        if (item.getAdd_price_override() == 1) {
            if ((selectedAdditionalItem != null) && (selectedAdditionalItem.size() > 0)) {
                total = 0;
            }
        }
        if ((selectedAdditionalItem != null) && (selectedAdditionalItem.size() > 0)) {
            for (int i = 0; i < selectedAdditionalItem.size(); i++) {
                total += selectedAdditionalItem.get(i).getCost();
            }
        }
        if ((selectedMixerItems != null) && (selectedMixerItems.size() > 0)) {
            for (int i = 0; i < selectedMixerItems.size(); i++) {
                total += selectedMixerItems.get(i).getCost();
            }
        }
        return total;
    }

    public ItemCart(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors writeToParcel field for field. Both lists are created before readList fills them, so
     * they are non-null after unparcelling.
     */
    private void readFromParcel(Parcel in) {
        item = in.readParcelable(Item.class.getClassLoader());
        inCart = in.readInt();
        selectedAdditionalItem = new ArrayList<AdditionalItem>();
        in.readList(selectedAdditionalItem, AdditionalItem.class.getClassLoader());
        selectedMixerItems = new ArrayList<Item>();
        in.readList(selectedMixerItems,Item.class.getClassLoader());
        group_id = in.readInt();
        tempInCart = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(item, flags);
        // The double quantity is cast to int here, dropping any fraction.
        dest.writeInt((int) inCart);
        dest.writeList(selectedAdditionalItem);
        dest.writeList(selectedMixerItems);
        dest.writeInt(group_id);
        dest.writeInt(tempInCart);
    }

    public int getInCart() {
        return (int)inCart;
    }
    public int getTempInCart() {
        return tempInCart;
    }
    public void setInCart(double inCart) {
        this.inCart = inCart;
    }
    public void setTempInCart(int tempInCart) {
        this.tempInCart = tempInCart;
    }

    public static final Parcelable.Creator<ItemCart> CREATOR = new Parcelable.Creator<ItemCart>() {
        public ItemCart createFromParcel(Parcel in) {
            return new ItemCart(in);
        }

        public ItemCart[] newArray(int size) {
            return new ItemCart[size];
        }
    };

}
