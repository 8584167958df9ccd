/*
 * Declares the Retrofit GETs for browsing: venues and events, then levels, sections and rows, down
 * to vendors and their items. Vendors and items each come as a pair, one addressed through the
 * full level, section and row path and one through the venue alone. Each call only builds a
 * request. A null path value makes Retrofit throw, while a null query value or token is dropped.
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
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Venues, events, seats, vendors and menus. The API token goes in the X-AUTH-TOKEN header; a null
 * query value is left out of the request.
 */
public interface VenueApi {

    /**
     * latitude and longitude are Strings, so callers format the coordinates; with both null the
     * request is just venues.
     */
    @GET("venues")
    Call<CombineAuthStadium> getVenues(@Header("X-AUTH-TOKEN") String apiToken,
                                       @Query("latitude") String latitude,
                                       @Query("longitude") String longitude);

    @GET("venues/{venue_id}")
    Call<Venue> getVenue(@Path("venue_id") String venueId,
                         @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * The token sits between venueId and the coordinates in the argument list; a null venueId
     * drops venue_id from the query rather than failing.
     */
    @GET("events")
    Call<ArrayList<Event>> getEvents(@Query("venue_id") String venueId,
                                     @Header("X-AUTH-TOKEN") String apiToken,
                                     @Query("latitude") String latitude,
                                     @Query("longitude") String longitude);

    /**
     * eventId is an int, unlike every other id here, so it can never be null and is written into
     * the path as decimal text.
     */
    @GET("events/{event_id}")
    Call<EventDetail> getEventDetail(@Path("event_id") int eventId,
                                     @Header("X-AUTH-TOKEN") String apiToken);

    @GET("venues/{venue_id}/levels")
    Call<LevelParent> getLevels(@Path("venue_id") String venueId,
                                @Header("X-AUTH-TOKEN") String apiToken);

    @GET("venues/{venue_id}/levels/{level_id}/sections")
    Call<SectionSeatRowParent> getSectionSeatRow(@Path("venue_id") String venueId,
                                                 @Path("level_id") String levelId,
                                                 @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * All five ids fill path segments, so none may be null; venue 1, level 2, section 3 and row 4
     * give venues/1/levels/2/sections/3/rows/4/vendors.
     */
    @GET("venues/{venue_id}/levels/{level_id}/sections/{section_id}/rows/{row_id}/vendors")
    Call<ArrayList<Counter>> getVendorsWithSeat(@Path("venue_id") String venueId,
                                                @Path("level_id") String levelId,
                                                @Path("section_id") String sectionId,
                                                @Path("row_id") String rowId,
                                                @Header("X-AUTH-TOKEN") String apiToken);

    @GET("venues/{venue_id}/vendors")
    Call<ArrayList<Counter>> getVendorsWithoutSeat(@Path("venue_id") String venueId,
                                                   @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * Uses the same seat path as getVendorsWithSeat plus vendors/{vendor_id}/items; counterId
     * fills the vendor_id segment.
     */
    @GET("venues/{venue_id}/levels/{level_id}/sections/{section_id}/rows/{row_id}/vendors/{vendor_id}/items")
    Call<ArrayList<Item>> getAllItemsWithSeat(@Path("venue_id") String venueId,
                                              @Path("level_id") String levelId,
                                              @Path("section_id") String sectionId,
                                              @Path("row_id") String rowId,
                                              @Path("vendor_id") String counterId,
                                              @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * The seatless counterpart, addressed by venue and vendor ids only.
     */
    @GET("venues/{venue_id}/vendors/{vendor_id}/items")
    Call<ArrayList<Item>> getAllItemsWithoutSeat(@Path("venue_id") String venueId,
                                                 @Path("vendor_id") String counterId,
                                                 @Header("X-AUTH-TOKEN") String apiToken);

    /**
     * seatText goes out as the text query, so Retrofit URL-encodes it; a null seatText leaves the
     * query out.
     */
    @GET("venues/{venue_id}/seats/suggested")
    Call<SeatInfo> getSeatObjectFromSuggestedSeatText(@Path("venue_id") String venueId,
                                                      @Query("text") String seatText,
                                                      @Header("X-AUTH-TOKEN") String apiToken);

    @GET("venues/{venue_id}/dorms")
    Call<ArrayList<Dorm>> getDormitoriesForCampus(@Path("venue_id") String venueId,
                                                  @Header("X-AUTH-TOKEN") String apiToken);

    @GET("venues/{venue_id}/food_types")
    Call<ArrayList<FoodType>> getAvailableFoodTypesForCampus(@Path("venue_id") String venueId,
                                                             @Header("X-AUTH-TOKEN") String apiToken);
}
