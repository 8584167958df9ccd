/*
 * Holds one cart line as plain mutable fields that callers fill through setters before the object
 * is serialized. Jackson sees the private fields only through the public getters here. Every value
 * except the alcohol flag and the add-on list is a string, so quantity and cost travel as text
 * rather than as numbers.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

/**
 * One line of the cart JSON sent with checkout. AppUtil.buildCart writes it with snake_case names
 * (venue_id, quantity, fast_pass_lane, cost, name, food_id, group_id, isalcohol,
 * additional_items); values left unset are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BasicCartItem {

    private String venueId;
    private String quantity;
    private String fastPassLane;
    private String cost;
    private String name;
    private String foodId;
    private String groupId;
    /**
     * This field is primitive, so NON_NULL can never drop it: a line whose setIsalcohol was never
     * called is still written, with false.
     */
    private boolean isalcohol;
    private ArrayList<String> additionalItems;

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getFastPassLane() {
        return fastPassLane;
    }

    public void setFastPassLane(String fastPassLane) {
        this.fastPassLane = fastPassLane;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFoodId() {
        return foodId;
    }

    public void setFoodId(String foodId) {
        this.foodId = foodId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean getIsalcohol() {
        return isalcohol;
    }

    public void setIsalcohol(boolean isalcohol) {
        this.isalcohol = isalcohol;
    }

    public ArrayList<String> getAdditionalItems() {
        return additionalItems;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list appear in this
     * item's JSON.
     */
    public void setAdditionalItems(ArrayList<String> additionalItems) {
        this.additionalItems = additionalItems;
    }

    @Override
    public String toString() {
        // Lists the fields for logging; venueId is left out.
        return "BasicCartItem[food_id=" + foodId + ", name=" + name + ", quantity=" + quantity
                + ", cost=" + cost + ", group_id=" + groupId + ", isalcohol=" + isalcohol
                + ", fast_pass_lane=" + fastPassLane + ", additional_items=" + additionalItems + "]";
    }
}
