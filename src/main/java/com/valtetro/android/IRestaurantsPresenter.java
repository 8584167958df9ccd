package com.valtetro.android;

import com.valtetro.android.data.Counter;

import java.util.ArrayList;

/**
 * A view of a campus's restaurants that RestaurantsActivity fills.
 */
public interface IRestaurantsPresenter {
    void setRestaurants(ArrayList<Counter> restaurants);
}
