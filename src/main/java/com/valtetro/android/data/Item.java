/*
 * Holds one menu entry that Jackson fills from snake_case JSON keys, carries it between Android
 * components as a Parcelable, and derives display and price answers from its fields. The type
 * string drives isFood, isDrink, isMerch and isPreBuilt. is_clickable, show_desc and the
 * additional-items list decide canShowDetails. add_price_override, together with each
 * AdditionalItem's selected flag, decides getCostIncludingSelectedAdditionalItems. The Parcel
 * constructor and writeToParcel handle the same fields in the same order, so a field added to one
 * must go at the same position in the other. Equality rests on id, name and type, while sorting
 * follows name alone.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Item implements Comparable<Item>, Parcelable {
    @JsonProperty("id")
    private long id;
    @JsonProperty("vendor_id")
    private long vendor_id;
    @JsonProperty("category_group_id")
    private String category_group_id;
    @JsonProperty("category_name")
    private String category_name;
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;
    @JsonProperty("mixer_icon_url")
    private String mixer_icon_url;
    @JsonProperty("description")
    private String description;
    @JsonProperty("show_desc")
    private int show_desc;
    @JsonProperty("cost")
    private double cost;
    @JsonProperty("type")
    private String type;
    @JsonProperty("is_alcohol")
    private int is_alcohol;
    @JsonProperty("status")
    private int status;
    @JsonProperty("_sold_out")
    private int _sold_out;
    @JsonProperty("show_in_browse")
    private boolean show_in_browse;
    @JsonProperty("is_clickable")
    private int is_clickable;
    @JsonProperty("require_additional")
    private int require_additional;
    @JsonProperty("add_price_override")
    private int add_price_override;
    @JsonProperty("additional_items")
    private ArrayList<AdditionalItem> additional_items;
    @JsonProperty("images")
    private ArrayList<Image> images;
    @JsonProperty("category_groups_level_1")
    private ArrayList<CategoryGroupLevel> category_groups_level_1;
    /**
     * Public, so callers can change it directly as well as through setInCart or the "inCart" JSON
     * key.
     */
    @JsonProperty("inCart")
    public int inCart;
    public static final String ITEM = "item";
    public static final String CLICKED_ITEM = "clicked_item";
    public static final String MIXER_ITEM = "mixer_item";
    public static final String SINGLE_ITEM = "single_item";
    public static final String SELECTED_ITEM = "selected_item";
    /**
     * These three values match the strings that isFood, isDrink and isMerch compare against,
     * ignoring case.
     */
    public static final String FOOD_ITEM = "FOOD";
    public static final String DRINK_ITEM = "DRINK";
    public static final String MERCH_ITEM = "MERCH";
    /**
     * Has no JSON key, so only setAdditionalItemCount and the Parcel constructor change it.
     */
    private int additionalItemCount;
    @JsonProperty("image_url")
    public String image_url;
    @JsonProperty("restrict_single_modifier")
    private int restrict_single_modifier;
    @JsonProperty("original_bundle_cost")
    private double original_bundle_cost;
    @JsonProperty("item_group")
    private FoodType foodType;
    @JsonProperty("group_id")
    private Integer group_id=-1;
    public Item() {
    }

    /**
     * Sets every mapped field except image_url, restrict_single_modifier, original_bundle_cost and
     * foodType, which keep null or zero until their setters run. additionalItemCount is also left
     * at zero. The lists are stored as passed in.
     */
    public Item(long id, long vendor_id, String category_group_id, String category_name, String name, String image, String mixer_icon_url, String description, int show_desc, double cost, String type, int is_alcohol, int status, int _sold_out, boolean show_in_browse, int is_clickable, int require_additional, int add_price_override, ArrayList<AdditionalItem> additional_items, ArrayList<Image> images, Integer group_id, int inCart, ArrayList<CategoryGroupLevel> category_groups_level_1) {
        this.id = id;
        this.vendor_id = vendor_id;
        this.category_group_id = category_group_id;
        this.category_name = category_name;
        this.name = name;
        this.image = image;
        this.mixer_icon_url = mixer_icon_url;
        this.description = description;
        this.show_desc = show_desc;
        this.cost = cost;
        this.type = type;
        this.is_alcohol = is_alcohol;
        this.status = status;
        this._sold_out = _sold_out;
        this.show_in_browse = show_in_browse;
        this.is_clickable = is_clickable;
        this.require_additional = require_additional;
        this.add_price_override = add_price_override;
        this.additional_items = additional_items;
        this.images = images;
        this.group_id = group_id;
        this.inCart = inCart;
        this.category_groups_level_1 = category_groups_level_1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel keeps no field names,
     * so any mismatch shifts every later value. The boolean comes back from one byte, and any
     * nonzero byte means true.
     */
    protected Item(Parcel in) {
        id = in.readLong();
        vendor_id = in.readLong();
        category_group_id = in.readString();
        category_name = in.readString();
        name = in.readString();
        image = in.readString();
        mixer_icon_url = in.readString();
        description = in.readString();
        show_desc = in.readInt();
        cost = in.readDouble();
        type = in.readString();
        is_alcohol = in.readInt();
        status = in.readInt();
        _sold_out = in.readInt();
        show_in_browse = in.readByte() != 0;
        is_clickable = in.readInt();
        require_additional = in.readInt();
        add_price_override = in.readInt();
        // createTypedArrayList builds each element through the element type's CREATOR, matching
        // the writeTypedList calls in writeToParcel.
        additional_items = in.createTypedArrayList(AdditionalItem.CREATOR);
        images = in.createTypedArrayList(Image.CREATOR);
        inCart = in.readInt();
        additionalItemCount = in.readInt();
        image_url = in.readString();
        restrict_single_modifier = in.readInt();
        original_bundle_cost = in.readDouble();
        category_groups_level_1 = in.createTypedArrayList(CategoryGroupLevel.CREATOR);
        // foodType is read last because writeToParcel writes it last. readParcelable uses this
        // class's loader to find the class recorded in the parcel.
        foodType=in.readParcelable(this.getClass().getClassLoader());
    }

    /**
     * Lets Android rebuild an Item from a Parcel, or allocate an empty array of the requested
     * size, when items are unparcelled.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(long vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getCategory_group_id() {
        return category_group_id;
    }

    public void setCategory_group_id(String category_group_id) {
        this.category_group_id = category_group_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public double getOriginalBundleCost() {
        return original_bundle_cost;
    }

    public void setOriginalBundleCost(double original_bundle_cost) {
        this.original_bundle_cost = original_bundle_cost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMixer_icon_url() {
        return mixer_icon_url;
    }

    public void setMixer_icon_url(String mixer_icon_url) {
        this.mixer_icon_url = mixer_icon_url;
    }

    public void setRestrictSingleModifier(int restrict_single_modifier) {
        this.restrict_single_modifier = restrict_single_modifier;
    }

    public int getRestrictSingleModifier() {
        return restrict_single_modifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getShow_desc() {
        return show_desc;
    }

    public void setShow_desc(int show_desc) {
        this.show_desc = show_desc;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIs_alcohol() {
        return is_alcohol;
    }

    public void setIs_alcohol(int is_alcohol) {
        this.is_alcohol = is_alcohol;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int get_sold_out() {
        return _sold_out;
    }

    public void set_sold_out(int _sold_out) {
        this._sold_out = _sold_out;
    }

    public boolean isShow_in_browse() {
        return show_in_browse;
    }

    public void setShow_in_browse(boolean show_in_browse) {
        this.show_in_browse = show_in_browse;
    }

    public int getIs_clickable() {
        return is_clickable;
    }

    public void setIs_clickable(int is_clickable) {
        this.is_clickable = is_clickable;
    }

    public int getRequire_additional() {
        return require_additional;
    }

    public void setRequire_additional(int require_additional) {
        this.require_additional = require_additional;
    }

    public int getAdd_price_override() {
        return add_price_override;
    }

    public void setAdd_price_override(int add_price_override) {
        this.add_price_override = add_price_override;
    }

    public ArrayList<AdditionalItem> getAdditional_items() {
        return additional_items;
    }

    public void setAdditional_items(ArrayList<AdditionalItem> additional_items) {
        this.additional_items = additional_items;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }
    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public int getInCart() {
        return inCart;
    }

    public void setInCart(int inCart) {
        this.inCart = inCart;
    }

    /**
     * True only when the item is clickable (1) and either has at least one additional item or asks
     * to show its description (show_desc 1). The && short-circuits, so getAdditional_items() is
     * called only for clickable items, and then it must be non-null. Example: a clickable item
     * with no extras and show_desc 0 gives false.
     */
    public boolean canShowDetails() {
        return (getIs_clickable() == 1) && (getAdditional_items().size() > 0  || getShow_desc() == 1);
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    /**
     * Unlike canShowDetails, treats a null list the same as an empty one and returns false.
     */
    public boolean hasAddItems() {
        if (additional_items == null) {
            return false;
        }

        return additional_items.size() > 0;
    }

    /**
     * type must be non-null. The comparison ignores case, so "food" and "Food" both match
     * FOOD_ITEM.
     */
    public boolean isFood() {
        return type.equalsIgnoreCase("FOOD");
    }

    public boolean isDrink() {
        return type.equalsIgnoreCase("DRINK");
    }

    public boolean isMerch() { return type.equalsIgnoreCase("MERCH"); }

    /**
     * Tests for the type MIXER_BUILT, ignoring case; like the other type checks it needs a
     * non-null type.
     */
    public boolean isPreBuilt() {
        return type.equalsIgnoreCase("MIXER_BUILT");
    }
    public ArrayList<CategoryGroupLevel> getCategory_groups_level_1() {
        return category_groups_level_1;
    }

    public void setCategory_groups_level_1(ArrayList<CategoryGroupLevel> category_groups_level_1) {
        this.category_groups_level_1 = category_groups_level_1;
    }

    /**
     * Orders by name in reverse, because the argument's name is compared against this one: "Beer"
     * sorts after "Wine". A null argument returns 1, so null sorts before any item, and both names
     * must be non-null.
     */
    @Override
    public int compareTo(Item item) {
        if (item == null) {
            return 1;
        }

        return item.name.compareTo(this.name);
    }

    /**
     * Two items are equal when id, name and type all match, with a null name or type equal only to
     * null. Since equal items always share an id, hashing on id alone stays consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Item item = (Item) o;

        if (id != item.id) return false;
        if (name != null ? !name.equals(item.name) : item.name != null) return false;
        return type != null ? type.equals(item.type) : item.type == null;
    }

    /**
     * Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same as
     * Long.hashCode. For example, id 4294967301 (2^32 + 5) gives 1 XOR 5 = 4.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
    public void setAdditionalItemCount(int additionalItemCount)
    {
        this.additionalItemCount=additionalItemCount;
    }
    // With a price override, the selected additional items replace the base cost;
    // the base cost is used only when none is selected.
    public BigDecimal getCostIncludingSelectedAdditionalItems(){
        // BigDecimal.valueOf takes the cost's decimal text, so a cost of 0.1 stays 0.1.
        // getAdditional_items() must be non-null in both branches below.
        BigDecimal total = BigDecimal.valueOf(getCost());

        // Any nonzero add_price_override takes the override branch, not only 1. With cost 5.00 and
        // selected extras 1.50 and 0.75, override 0 gives 7.25 and override 1 gives 2.25. Override
        // 1 with nothing selected gives 5.00.
        if (add_price_override == 0) {
            for (AdditionalItem additionalItem : getAdditional_items()) {
                if(additionalItem.isSelected()){
                    total = total.add(additionalItem.getCostBigDecimal());
                }
            }
        } else {
            boolean oneItemFound = false;
            // Starts from zero so that the base cost is left out whenever a selected item is
            // found.
            total = new BigDecimal(0.0);
            for (AdditionalItem additionalItem : getAdditional_items()) {
                if (additionalItem.isSelected()) {
                    oneItemFound = true;
                    total = total.add(additionalItem.getCostBigDecimal());
                }
            }

            if(!oneItemFound) {
                total = BigDecimal.valueOf(getCost());
            }
        }

        return total;
    }

    public FoodType getFoodType() {
        return foodType;
    }

    public void setFoodType(FoodType foodType) {
        this.foodType = foodType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. show_in_browse goes out as one
     * byte, 1 or 0, and the flags argument is handed on to FoodType's own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(vendor_id);
        parcel.writeString(category_group_id);
        parcel.writeString(category_name);
        parcel.writeString(name);
        parcel.writeString(image);
        parcel.writeString(mixer_icon_url);
        parcel.writeString(description);
        parcel.writeInt(show_desc);
        parcel.writeDouble(cost);
        parcel.writeString(type);
        parcel.writeInt(is_alcohol);
        parcel.writeInt(status);
        parcel.writeInt(_sold_out);
        parcel.writeByte((byte) (show_in_browse ? 1 : 0));
        parcel.writeInt(is_clickable);
        parcel.writeInt(require_additional);
        parcel.writeInt(add_price_override);
        parcel.writeTypedList(additional_items);
        parcel.writeTypedList(images);
        parcel.writeInt(inCart);
        parcel.writeInt(additionalItemCount);
        parcel.writeString(image_url);
        parcel.writeInt(restrict_single_modifier);
        parcel.writeDouble(original_bundle_cost);
        parcel.writeTypedList(category_groups_level_1);
        parcel.writeParcelable(foodType,i);
    }
}
