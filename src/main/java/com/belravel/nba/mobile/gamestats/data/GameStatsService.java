/*
 * Retrofit interface to the stats server. Its static helpers build the base URL from the
 * stats_server_url resource setting and the recap page URL, and create a client whose callbacks
 * are posted to the main looper.
 */
package com.belravel.nba.mobile.gamestats.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belravel.common.android.util.ResourceSettings;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** The stats server: a game's stats, and its recap page for the web tab. Answers arrive on the main thread. */
public interface GameStatsService {

    @GET("games/{gameId}")
    Call<GameStats> getGame(@Path("gameId") String gameId);

    static String serverUrl(Context context) {
        return ResourceSettings.string(context, "stats_server_url");
    }

    static String recapUrl(Context context, String gameId) {
        // serverUrl must end in a slash, both for this concatenation and for Retrofit's baseUrl.
        // For example, base B/ and game 42 give B/games/42/recap.
        return serverUrl(context) + "games/" + gameId + "/recap";
    }

    static GameStatsService create(Context context) {
        // Unknown JSON fields are ignored, so extra fields from the server do not fail the parse
        // of GameStats.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new Retrofit.Builder()
                .baseUrl(serverUrl(context))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build()
                .create(GameStatsService.class);
    }
}
