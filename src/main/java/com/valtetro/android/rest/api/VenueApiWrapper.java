/*
 * Forwards every VenueApi call unchanged to the instance given at construction and returns that
 * instance's Call as is, without running it. It holds no other state, so it behaves exactly like
 * the wrapped VenueApi. Neither the class nor its methods are final, so a subclass can override
 * one call while the rest keep passing through.
 */
package com.valtetro.android.rest.api;

import com.valtetro.android.data.CombineAuthStadium;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Dorm;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.EventDetail;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.LevelParent;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.SectionSeatRowParent;
import com.valtetro.android.data.Venue;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * A VenueApi that hands each call on to the one it wraps.
 */
public class VenueApiWrapper implements VenueApi {

    /**
     * Set once by the constructor; it is the only state any method reads.
     */
    private final VenueApi mVenueApi;

    /**
     * The argument is stored without a check, so a null venueApi fails with a NullPointerException
     * only at the first forwarded call.
     */
    public VenueApiWrapper(VenueApi venueApi) {
        mVenueApi = venueApi;
    }

    @Override
    public Call<CombineAuthStadium> getVenues(String apiToken, String latitude, String longitude) {
        // The returned Call is not executed or enqueued here; the caller still has to do that.
        return mVenueApi.getVenues(apiToken, latitude, longitude);
    }

    @Override
    public Call<Venue> getVenue(String venueId, String apiToken) {
        return mVenueApi.getVenue(venueId, apiToken);
    }

    @Override
    public Call<ArrayList<Event>> getEvents(String venueId, String apiToken, String latitude, String longitude) {
        // Arguments keep the order the interface declares, with the token second.
        return mVenueApi.getEvents(venueId, apiToken, latitude, longitude);
    }

    @Override
    public Call<EventDetail> getEventDetail(int eventId, String apiToken) {
        // eventId stays an int all the way through to the wrapped call.
        return mVenueApi.getEventDetail(eventId, apiToken);
    }

    @Override
    public Call<LevelParent> getLevels(String venueId, String apiToken) {
        return mVenueApi.getLevels(venueId, apiToken);
    }

    @Override
    public Call<SectionSeatRowParent> getSectionSeatRow(String venueId, String levelId, String apiToken) {
        return mVenueApi.getSectionSeatRow(venueId, levelId, apiToken);
    }

    @Override
    public Call<ArrayList<Counter>> getVendorsWithSeat(String venueId, String levelId, String sectionId, String rowId,
                                                String apiToken) {
        return mVenueApi.getVendorsWithSeat(venueId, levelId, sectionId, rowId, apiToken);
    }

    @Override
    public Call<ArrayList<Counter>> getVendorsWithoutSeat(String venueId, String apiToken) {
        return mVenueApi.getVendorsWithoutSeat(venueId, apiToken);
    }

    @Override
    public Call<ArrayList<Item>> getAllItemsWithSeat(String venueId, String levelId, String sectionId, String rowId,
                                              String counterId, String apiToken) {
        return mVenueApi.getAllItemsWithSeat(venueId, levelId, sectionId, rowId, counterId, apiToken);
    }

    @Override
    public Call<ArrayList<Item>> getAllItemsWithoutSeat(String venueId, String counterId, String apiToken) {
        return mVenueApi.getAllItemsWithoutSeat(venueId, counterId, apiToken);
    }

    @Override
    public Call<SeatInfo> getSeatObjectFromSuggestedSeatText(String venueId, String seatText, String apiToken) {
        return mVenueApi.getSeatObjectFromSuggestedSeatText(venueId, seatText, apiToken);
    }

    @Override
    public Call<ArrayList<Dorm>> getDormitoriesForCampus(String venueId, String apiToken) {
        return mVenueApi.getDormitoriesForCampus(venueId, apiToken);
    }

    @Override
    public Call<ArrayList<FoodType>> getAvailableFoodTypesForCampus(String venueId, String apiToken) {
        return mVenueApi.getAvailableFoodTypesForCampus(venueId, apiToken);
    }
}
