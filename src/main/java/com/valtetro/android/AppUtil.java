/*
 * Static helpers used across the app: JSON storage of the venue, counter, seat, event and item
 * list in shared preferences; building the cart JSON sent with an order; loading items from the
 * saved offline list or over REST; alcohol-limit checks; state-based button backgrounds and text
 * colors; dialogs; and small conversions for colors, pixels, dates, icons, card types and response
 * bodies. Each save method writes the JSON together with a 1/0 staging flag and a save time, and
 * its getter reads the JSON back, returning null when nothing is stored or parsing fails. getItems
 * joins these pieces: it tries the saved list on a background thread, falls back to a REST call,
 * and on success can save the fresh list for later offline use. Several methods read settings and
 * colors from the session singleton returned by getInstance.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.valtetro.android.data.AlcoholInfo;
import com.valtetro.android.data.BasicCartItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Holds no instance state; apart from getJsonFromResponse, which needs an instance, every method
 * is static.
 */
public class AppUtil {

    /**
     * Shared parser used by getDate: two-digit day, two-digit month and four-digit year separated
     * by slashes, in the default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT3 = new SimpleDateFormat("dd/MM/yyyy");

    // log tag
    public static final String APPETIZE_SDK_LOG = "APPETIZE_SDK_LOG";

    /**
     * Shared-preferences keys for the offline item list: the list JSON, the venue, counter and
     * seat ids it was fetched for, the staging flag and the save time, all written together by
     * saveItemsList.
     */
    public static final String OFFLINE_ITEMS_COUNTER_ID = "offline_items_counter_id";
    /**
     * Expiry windows for the saved item list in milliseconds: 21600000 ms is six hours and 180000
     * ms is three minutes.
     */
    public static final long OFFLINE_ITEMS_EXPIRATION_INTERVAL_PROD = 21600000L;
    public static final long OFFLINE_ITEMS_EXPIRATION_INTERVAL_STG = 180000L;
    public static final String OFFLINE_ITEMS_IS_STAGE = "offline_items_is_stage";
    public static final String OFFLINE_ITEMS_JSON_LIST = "offline_items_json_list";
    public static final String OFFLINE_ITEMS_LAST_SAVED = "offline_items_last_saved";
    public static final String OFFLINE_ITEMS_SEAT_ID = "offline_items_seat_id";
    public static final String OFFLINE_ITEMS_VENUE_ID = "offline_items_venue_id";
    /**
     * Window for the per-event drink limit; isPerEventDrinkLimitReached picks one of the two by
     * the staging-server setting, and the two keys below hold the running quantity and the time of
     * the last alcohol order.
     */
    public static final long PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_PROD = 18000000L;
    public static final long PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_STG = 900000L;
    public static final String PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER = "per_event_drink_limit_last_alcohol_order";
    public static final String PER_EVENT_DRINK_LIMIT_QUANTITY = "per_event_drink_limit_quantity";
    /**
     * Keys for the cached counter, event, seat and venue: each save method writes its JSON, a 1/0
     * staging flag and a millisecond timestamp under its own three keys.
     */
    public static final String STORED_COUNTER_IS_STAGE = "stored_counter_is_stage";
    public static final String STORED_COUNTER_JSON = "stored_counter_json";
    public static final String STORED_COUNTER_LAST_SAVED = "stored_counter_last_saved";
    public static final String STORED_EVENT_IS_STAGE = "stored_event_is_stage";
    public static final String STORED_EVENT_JSON = "stored_event_json";
    public static final String STORED_EVENT_LAST_SAVED = "stored_event_last_saved";
    public static final String STORED_SEAT_IS_STAGE = "stored_seat_is_stage";
    public static final String STORED_SEAT_JSON = "stored_seat_json";
    public static final String STORED_SEAT_LAST_SAVED = "stored_seat_last_saved";
    public static final String STORED_VENUE_IS_STAGE = "stored_venue_is_stage";
    public static final String STORED_VENUE_JSON = "stored_venue_json";
    public static final String STORED_VENUE_LAST_SAVED = "stored_venue_last_saved";
    /**
     * Expiry windows for the cached venue, counter and seat in milliseconds, the same six hours
     * and three minutes as the offline item list.
     */
    public static final long VENUE_COUNTER_SEATS_EXPIRATION_INTERVAL_PROD = 21600000L;
    public static final long VENUE_COUNTER_SEATS_EXPIRATION_INTERVAL_STG = 180000L;

    /**
     * Compares the running package name with one fixed name, ignoring case; any other package name
     * gives false.
     */
    public static boolean isClientApp(Context context) {
        return context.getPackageName().equalsIgnoreCase("com.appetizeapp.android") ? true : false;
    }

    /**
     * True only for "true" or "false" in any letter case; surrounding spaces give false, and a
     * null argument throws NullPointerException.
     */
    public static boolean isStringRepresentsValidBoolean(String stringVal){
        return stringVal.equalsIgnoreCase("true") || stringVal.equalsIgnoreCase("false") ? true : false;
    }

    /**
     * Reads the body of the underlying OkHttp response line by line; readLine drops line breaks,
     * so the lines are joined with nothing between them. On an IOException the text read so far is
     * returned, and the finally block closes the body in every case, so it cannot be read again
     * afterwards.
     */
    public String getJsonFromResponse(Response response) {

        StringBuilder sb = new StringBuilder();
        try {

            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(response.raw().body().byteStream() ));
            String inputLine;

            while ((inputLine = bufferedReader.readLine()) != null) {
                sb.append(inputLine);
            }

        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        } finally {
            response.raw().body().close();
        }

        return sb.toString();
    }


    // md5 hash code generation
    public final static String md5(final String s) {
        // Hashes the string's bytes in the platform default charset and returns the 16-byte digest
        // as 32 lowercase hex digits; returns an empty string if the MD5 algorithm is unavailable.
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 becomes "ff"
                // instead of a sign-extended "ffffffff"; the loop below pads single digits, so
                // 0x0a becomes "0a" and every byte takes two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return "";
    }

    /**
     * Styles a wheel adapter: each row's text view is R.id.text, rows off the selection use the
     * level-screen outer color and the highlighted row the inner color, both from the session's
     * color configurator, and both text sizes are set to 20.
     */
    public static void configHighlitedText(Context context, AbstractWheelHighlightTextAdapter wheelAdpater) {
        wheelAdpater.setItemTextResource(R.id.text);

        wheelAdpater.setTextColor(AppetizeSession.getInstance(context).getColorConfigurator()
                .getLevelAndSeat().getWheelOutTextColorLevelScreen());

        wheelAdpater.setHighlightTextColor(AppetizeSession.getInstance(context).getColorConfigurator()
                .getLevelAndSeat().getWheelInTextColorLevelScreen());

        wheelAdpater.setTextSize(20);
        wheelAdpater.setHighLightTextSize(20);
    }

    /**
     * PREF_KEY_ADULT is the boolean key that saveConsent sets, clearAdultData clears and isAdult
     * reads in the default shared preferences.
     */
    public static final String PREF_KEY_ADULT = "21";
    public static final String PREF_KEY_LOC_ENABLE= "get_loc_enable";
    public static final String PREF_KEY_MY_LOC_LAT= "my_loc_lat";
    public static final String PREF_KEY_MY_LOC_LNG= "my_loc_lng";

    /**
     * Writes the consent flag as true with commit, which stores synchronously and returns whether
     * the write succeeded.
     */
    public static boolean saveConsent(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(PREF_KEY_ADULT, true);
        return editor.commit();
    }


    /**
     * Fallback icon name for getIconRes; its four-character extension is cut off like any other
     * icon name.
     */
    public static final String DEFAULT_ICON = "icon_default.png";
    public static final String GET_LOCATION = "get_location";
    public static final String KEY_LOCATION = "location";

    /**
     * Turns cart lines into a JSON array string for an order. Each selected mixer is added ahead
     * of the line it belongs to, so a line with two mixers yields three entries in the order
     * mixer, mixer, line. Returns null when items is empty or serialization fails.
     */
    public static String buildCart(boolean fastPassLane, String venueId, ArrayList<ItemCart> items) {
        ArrayList<BasicCartItem> cart = new ArrayList<BasicCartItem>();

        for (int i = 0; i < items.size(); i++) {
            BasicCartItem basicCartItem = new BasicCartItem();
            // venueId is already a String; String.valueOf turns null into the text "null", which
            // is then sent as it is.
            basicCartItem.setVenueId(String.valueOf(venueId));
            basicCartItem.setQuantity(String.valueOf(items.get(i).getInCart()));

            // Same for every line: DELIVERY when fastPassLane is true, otherwise PICKUP; mixer
            // entries get no value for this field.
            String fastPassLaneStr = fastPassLane ? "DELIVERY" : "PICKUP";
            basicCartItem.setFastPassLane(fastPassLaneStr);

            basicCartItem.setCost(String.valueOf(items.get(i).item.getCost()));
            basicCartItem.setName(items.get(i).item.getName());
            basicCartItem.setFoodId(String.valueOf(items.get(i).item.getId()));

            // A group id of -1 means the line belongs to no group, so the field is left unset.
            if (items.get(i).group_id != -1) {
                basicCartItem.setGroupId(String.valueOf(items.get(i).group_id));
            }

            boolean isAlcohol = items.get(i).item.getIs_alcohol() == 1;
            basicCartItem.setIsalcohol(isAlcohol);

            // Mixers go into cart here, before this line's own entry is added at the end of the
            // loop body, which fixes the entry order described above.
            addMixerItemsForSelectedItem(items.get(i), String.valueOf(venueId), cart);
            // Additional items travel as a list of their ids on this entry only; an empty list is
            // left off rather than sent as an empty array.
            ArrayList<String> additionalItemList = getAdditionalItems(items.get(i));
            if (additionalItemList.size() > 0) {
                basicCartItem.setAdditionalItems(additionalItemList);
            }

            Log.d("BuildCart", "Adding CartItem to Array : " + basicCartItem.toString());
            cart.add(basicCartItem);
        }

        if (!cart.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Property names are written in lower case with underscores, so a camel-case name
                // such as venueId appears as venue_id in the JSON.
                mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
                return mapper.writeValueAsString(cart);
            } catch (JsonGenerationException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            } catch (JsonMappingException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        // Reached for an empty cart or after any of the logged serialization failures.
        return null;
    }

    /**
     * Adds one entry per selected mixer with quantity fixed at 1, the parent line's group id when
     * it has one, and the mixer's own cost, name, id and alcohol flag; does nothing when the list
     * is null or empty.
     */
    private static void addMixerItemsForSelectedItem(ItemCart itemCart, String venueId, ArrayList<BasicCartItem> cart) {
        if (itemCart.selectedMixerItems != null && itemCart.selectedMixerItems.size() > 0) {
            for (int i = 0; i < itemCart.selectedMixerItems.size(); i++) {
                BasicCartItem basicCartItem = new BasicCartItem();
                basicCartItem.setVenueId(venueId);
                basicCartItem.setQuantity(String.valueOf(1));
                basicCartItem.setCost(String.valueOf(itemCart.selectedMixerItems.get(i).getCost()));
                basicCartItem.setName(itemCart.selectedMixerItems.get(i).getName());
                basicCartItem.setFoodId(String.valueOf(itemCart.selectedMixerItems.get(i).getId()));
                if (itemCart.group_id != -1) {
                    basicCartItem.setGroupId(String.valueOf(itemCart.group_id));
                }
                boolean isAlcohol = itemCart.selectedMixerItems.get(i).getIs_alcohol() == 1;
                basicCartItem.setIsalcohol(isAlcohol);
                Log.d("BuildCart", "Mixer cart : Adding CartItem to Array : " + basicCartItem.toString());
                cart.add(basicCartItem);
            }
        }
    }

    /**
     * Collects the ids of the line's selected additional items as strings; always returns a list,
     * empty when none are selected.
     */
    private static ArrayList<String> getAdditionalItems(ItemCart itemCart) {
        ArrayList<String> additionalItemList = new ArrayList<>();
        if (itemCart.selectedAdditionalItem != null && itemCart.selectedAdditionalItem.size() > 0) {
            for (int i = 0; i < itemCart.selectedAdditionalItem.size(); i++) {
                additionalItemList.add(String.valueOf(itemCart.selectedAdditionalItem.get(i).getId()));
            }
        }
        return additionalItemList;
    }

    /**
     * Builds a filter that replaces each pixel's red, green and blue with fixed values taken from
     * color while keeping the pixel's alpha, so an icon's shape is filled with one color. The
     * first three matrix rows have zero weights and put the channel value in the offset column;
     * the last row copies alpha.
     */
    public static ColorFilter getColorFilterWithColor(int color) {
        int MAX_VALUE = 0xffff;
        int MIDDLE_VALUE = 0xff;

        int mask = 0xff0000;
        // With integer division, dividing the masked value by 0xffff brings the red byte down to 0
        // to 255: 0x800000 / 0xffff is 128 and 0xff0000 / 0xffff is 255.
        int redVal = (color & mask) / (MAX_VALUE);
        mask = 0x00ff00;
        int greenVal = (color & mask) / (MIDDLE_VALUE);
        mask = 0x0000ff;
        int blueVal = color & mask;

        float[] matrix = { 0, 0, 0, 0, redVal,
                0, 0, 0, 0, greenVal,
                0, 0, 0, 0, blueVal,
                0, 0, 0, 1, 0
        };

        return new ColorMatrixColorFilter(new ColorMatrix(matrix));

    }

    /**
     * Serializes venue to JSON and stores it with the staging-server setting as 1 or 0 and the
     * current time in milliseconds. If serialization fails the JSON value stays null and is still
     * passed to the preferences helper, and the flag and time are written regardless.
     */
    public static void saveVenue(Context ctx, Venue venue) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String venueJSON = null;

        try {
            venueJSON = mapperJackson.writeValueAsString(venue);
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        SharedPreferencesUtil.putSharedPreferencesString(ctx, STORED_VENUE_JSON, venueJSON);
        SharedPreferencesUtil.putSharedPreferencesInt(ctx, STORED_VENUE_IS_STAGE, AppetizeSession.getInstance(ctx).getAppetizeSettings().getUseStagingServer() ? 1 : 0);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, STORED_VENUE_LAST_SAVED, new Date().getTime());
    }

    /**
     * Width in pixels from the default display's Display.getSize, a deprecated API, which is why
     * the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context ctx) {
        Display display = ((WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Height counterpart of getScreenWidth, from the same Display.getSize call.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context ctx) {
        Display display = ((WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Reads the venue JSON back; returns null when nothing is stored or parsing fails. Unknown
     * JSON properties are ignored, so stored JSON with fields the Venue class lacks still parses.
     * The staging flag and save time are not checked here.
     */
    public static Venue getSavedVenue(Context ctx) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Venue venue = null;

        String venueJSON = SharedPreferencesUtil.getSharedPreferencesString(ctx, STORED_VENUE_JSON, null);

        if (venueJSON != null) {

            try {
                venue = mapperJackson.readValue(venueJSON, Venue.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return venue;
    }

    /**
     * Same storage pattern as saveVenue, under the counter keys.
     */
    public static void saveCounter(Context ctx, Counter counter) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String counterJSON = null;

        try {
            counterJSON = mapperJackson.writeValueAsString(counter);
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        SharedPreferencesUtil.putSharedPreferencesString(ctx, STORED_COUNTER_JSON, counterJSON);
        SharedPreferencesUtil.putSharedPreferencesInt(ctx, STORED_COUNTER_IS_STAGE, AppetizeSession.getInstance(ctx).getAppetizeSettings().getUseStagingServer() ? 1 : 0);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, STORED_COUNTER_LAST_SAVED, new Date().getTime());
    }

    /**
     * Counterpart of getSavedVenue for the counter key, with the same null cases.
     */
    public static Counter getSavedCounter(Context ctx) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Counter counter = null;

        String counterJSON = SharedPreferencesUtil.getSharedPreferencesString(ctx, STORED_COUNTER_JSON, null);

        if (counterJSON != null) {

            try {
                counter = mapperJackson.readValue(counterJSON, Counter.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return counter;
    }

    /**
     * Same storage pattern as saveVenue, under the seat keys.
     */
    public static void saveSeatInfo(Context ctx, SeatInfo seatInfo) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String seatJSON = null;

        try {
            seatJSON = mapperJackson.writeValueAsString(seatInfo);
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        SharedPreferencesUtil.putSharedPreferencesString(ctx, STORED_SEAT_JSON, seatJSON);
        SharedPreferencesUtil.putSharedPreferencesInt(ctx, STORED_SEAT_IS_STAGE, AppetizeSession.getInstance(ctx).getAppetizeSettings().getUseStagingServer() ? 1 : 0);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, STORED_SEAT_LAST_SAVED, new Date().getTime());
    }

    /**
     * Counterpart of getSavedVenue for the seat key, with the same null cases.
     */
    public static SeatInfo getSavedSeatInfo(Context ctx) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        SeatInfo seatInfo = null;

        String seatJSON = SharedPreferencesUtil.getSharedPreferencesString(ctx, STORED_SEAT_JSON, null);

        if (seatJSON != null) {

            try {
                seatInfo = mapperJackson.readValue(seatJSON, SeatInfo.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return seatInfo;
    }


    /**
     * Same storage pattern as saveVenue, under the event keys.
     */
    public static void saveEvent(Context ctx, Event event) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String eventJSON = null;

        try {
            eventJSON = mapperJackson.writeValueAsString(event);
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        SharedPreferencesUtil.putSharedPreferencesString(ctx, STORED_EVENT_JSON, eventJSON);
        SharedPreferencesUtil.putSharedPreferencesInt(ctx, STORED_EVENT_IS_STAGE, AppetizeSession.getInstance(ctx).getAppetizeSettings().getUseStagingServer() ? 1 : 0);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, STORED_EVENT_LAST_SAVED, new Date().getTime());
    }

    /**
     * Counterpart of getSavedVenue for the event key, with the same null cases.
     */
    public static Event getSavedEvent(Context ctx) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Event event = null;

        String eventJSON = SharedPreferencesUtil.getSharedPreferencesString(ctx, STORED_EVENT_JSON, null);

        if (eventJSON != null) {

            try {
                event = mapperJackson.readValue(eventJSON, Event.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return event;
    }


    /**
     * Stores the item list JSON together with the venue, counter and seat ids it was fetched for,
     * then the staging flag and save time; getItems passes -1 as seatId when there is no seat.
     */
    public static void saveItemsList(Context ctx, ArrayList<Item> itemsList, long venueId, long counterId, long seatId) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String itemsListJSON = null;

        try {
            itemsListJSON = mapperJackson.writeValueAsString(itemsList);
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        SharedPreferencesUtil.putSharedPreferencesLong(ctx, OFFLINE_ITEMS_VENUE_ID, venueId);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, OFFLINE_ITEMS_COUNTER_ID, counterId);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, OFFLINE_ITEMS_SEAT_ID, seatId);

        SharedPreferencesUtil.putSharedPreferencesString(ctx, OFFLINE_ITEMS_JSON_LIST, itemsListJSON);
        SharedPreferencesUtil.putSharedPreferencesInt(ctx, OFFLINE_ITEMS_IS_STAGE, AppetizeSession.getInstance(ctx).getAppetizeSettings().getUseStagingServer() ? 1 : 0);
        SharedPreferencesUtil.putSharedPreferencesLong(ctx, OFFLINE_ITEMS_LAST_SAVED, new Date().getTime());
    }

    /**
     * Reads the saved list back; the TypeReference keeps the element type as Item, which a plain
     * class literal would lose to generic erasure. Returns null when nothing is stored or parsing
     * fails.
     */
    public static ArrayList<Item> getSavedItems(Context ctx) {
        ObjectMapper mapperJackson = new ObjectMapper();
        mapperJackson.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ArrayList<Item> itemsList = null;

        String itemsListJSON = SharedPreferencesUtil.getSharedPreferencesString(ctx, OFFLINE_ITEMS_JSON_LIST, null);

        if (itemsListJSON != null) {
            try {
                itemsList = mapperJackson.readValue(itemsListJSON, new TypeReference<ArrayList<Item>>(){});
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return itemsList;
    }

    /**
     * Delivers items for a venue and counter, plus a seat when given, to the listener. Unless
     * refreshItems is true, a background task first asks the session whether a saved list exists
     * for these ids and loads it if so. Back on the main thread a non-empty result goes straight
     * to onSuccess; a null or empty one triggers a REST request instead. venue and counter must
     * not be null.
     */
    public static void getItems(final Context ctx, final boolean refreshItems, final Venue venue,
                                final Counter counter, final SeatInfo seatInfo, final OnItemsGetListener onItemsGetListener) {
        new AsyncTask<Void, Void, ArrayList<Item>>() {
            @Override
            protected ArrayList<Item> doInBackground(Void... params) {
                // Skipped when refreshItems is true, so a refresh always reaches the network.
                if (!refreshItems) {
                    if (AppetizeSession.getInstance(ctx).isOfflineItemsAvailable(venue.getId(), counter.getId(), seatInfo != null ? seatInfo.getSeatId() : 0)) {
                        return getSavedItems(ctx);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Item> result) {
                // An empty saved list counts as a miss, the same as no saved list, and falls
                // through to the REST request.
                if (result != null && result.size() > 0) {
                    if (onItemsGetListener != null) {
                        onItemsGetListener.onSuccess(result);
                    }
                } else {
                    // One callback serves both request variants below.
                    RestCallback<ArrayList<Item>> getItemsCallback = new RestCallback<ArrayList<Item>>() {

                        @Override
                        public void success(ArrayList<Item> items,
                                            Response<ArrayList<Item>> response) {

                            // Logging, including the per-type counts, runs only when the
                            // log-enabled setting is on; showItemsPerTypeLogs also sets each
                            // item's additional-item count.
                            if (AppetizeSession.getInstance(ctx).getAppetizeSettings().getAppetizeLogEnabled()) {
                                if (items != null && items.size() > 0) {
                                    Log.d(APPETIZE_SDK_LOG, "Parsed " + items.size() + " " + "Items");
                                    showItemsPerTypeLogs(items);
                                } else {
                                    Log.d(APPETIZE_SDK_LOG, "No Items Parsed");
                                }
                            }

                            // With offline mode on, the fresh list replaces the saved one; image
                            // pre-download runs as a separate task and does not hold back the
                            // listener call below.
                            if (AppetizeSession.getInstance(ctx).getAppetizeSettings().getItemsOfflineModeEnabled()) {
                                saveItemsList(ctx, items, venue.getId(), counter.getId(), seatInfo != null ? seatInfo.getSeatId() : -1);
                                if (AppetizeSession.getInstance(ctx).getAppetizeSettings().getItemsImagesOfflinePreDownloadEnabled()) {
                                    new BackgroundImageDownloader(ctx).execute(items.toArray(new Item[items.size()]));
                                }
                            }

                            if (onItemsGetListener != null) {
                                onItemsGetListener.onSuccess(items);
                            }
                        }

                        @Override
                        public void failure(String errorDesc, boolean isHTML) {
                            if (AppetizeSession.getInstance(ctx).getAppetizeSettings().getAppetizeLogEnabled()) {
                                Log.d(APPETIZE_SDK_LOG, "Get items failed");
                            }
                            if (onItemsGetListener != null) {
                                onItemsGetListener.onFailure(errorDesc);
                            }
                        }
                    };

                    // A venue that requires a seat sends level, section and row ids from seatInfo,
                    // so seatInfo must be non-null in that case; otherwise only venue and counter
                    // ids are sent. Both requests carry the API token from the settings.
                    if (venue.getSeatRequired() == 1) {

                        RestClient
                                .getVenueApi(ctx)
                                .getAllItemsWithSeat(
                                        String.valueOf(venue.getId()),
                                        String.valueOf(seatInfo.getLevel_id()),
                                        String.valueOf(seatInfo.getSection_id()),
                                        String.valueOf(seatInfo.getRow_id()),
                                        String.valueOf(counter.getId()),
                                        AppetizeSession.getInstance(ctx).getAppetizeSettings()
                                                .getAPIToken()).enqueue(getItemsCallback);
                    } else {
                        RestClient
                                .getVenueApi(ctx)
                                .getAllItemsWithoutSeat(
                                        String.valueOf(venue.getId()),
                                        String.valueOf(counter.getId()),
                                        AppetizeSession.getInstance(ctx).getAppetizeSettings()
                                                .getAPIToken())
                                .enqueue(getItemsCallback);
                    }
                }
            }
        }.execute();
    }

    /**
     * Blends tintColor over baseColor channel by channel, weighted by the tint's alpha, and keeps
     * the base alpha. Example: base red 200, tint red 100 and tint alpha 128 give (200 × 127 + 100
     * × 128) / 255 = 38200 / 255, truncated to 149; tint alpha 0 keeps the base channels and 255
     * gives the tint's.
     */
    public static int applyTintToColor(int baseColor, int tintColor) {
        final int alphaBase = Color.alpha(baseColor);
        final int rBaseColor = Color.red(baseColor);
        final int gBaseColor = Color.green(baseColor);
        final int bBaseColor = Color.blue(baseColor);
        final int alphaTint = Color.alpha(tintColor);
        final int rTintColor = Color.red(tintColor);
        final int gTintColor = Color.green(tintColor);
        final int bTintColor = Color.blue(tintColor);

        return Color.argb(alphaBase, (rBaseColor * (255 - alphaTint) + rTintColor * alphaTint) / 255,
                (gBaseColor * (255 - alphaTint) + gTintColor * alphaTint) / 255,
                (bBaseColor * (255 - alphaTint) + bTintColor * alphaTint) / 255);
    }

    /**
     * Resolves a theme attribute, following references, and returns the resolved data; the debug
     * log prints its lower 24 bits as #RRGGBB. If the attribute is not found, data keeps the
     * TypedValue default of 0.
     */
    public static int getColorFromThemeAttributes(Context context, int colorAttr) {
        final TypedValue color = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, color, true);
        Log.d("color", "colr: " + String.format("#%06X", (0xFFFFFF & color.data)));
        return color.data;
    }

    /**
     * Gives an image button a rounded, stroked background: selected or pressed shows colorPressed,
     * anything else colorNormal; stroke width and corner radius come from dimension resources.
     */
    public static void setBtnDrawableForImageButton(Context context, ImageButton v, int colorNormal, int colorPressed, int strokeColor) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable gradientStateNormal = new GradientDrawable();
        GradientDrawable gradientStatePressed = new GradientDrawable();

        final Resources r = context.getResources();
        int strokeWidth = r.getDimensionPixelSize(R.dimen.btn_image_rectangle_stroke_default);
        float radius = r.getDimension(R.dimen.btn_image_rectangle_courner_radius_default);

        gradientStateNormal.setColor(colorNormal);
        gradientStateNormal.setStroke(strokeWidth, strokeColor);
        gradientStateNormal.setCornerRadius(radius);

        gradientStatePressed.setColor(colorPressed);
        gradientStatePressed.setStroke(strokeWidth, strokeColor);
        gradientStatePressed.setCornerRadius(radius);

        // StateListDrawable uses the first entry whose states all match, and the empty set matches
        // every state, so the default entry must stay last.
        states.addState(new int[]{android.R.attr.state_selected}, gradientStatePressed);
        states.addState(new int[]{android.R.attr.state_pressed}, gradientStatePressed);
        states.addState(new int[]{}, gradientStateNormal);

        v.setBackgroundDrawable(states);
    }

    /**
     * Flat-color background: pressedColor when selected or pressed, normalColor otherwise.
     */
    public static void setBtnDrawable(Button v, int pressedColor, int normalColor) {
        StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{}, new ColorDrawable(normalColor));

        v.setBackgroundDrawable(states);
    }

    /**
     * Same as setBtnDrawable, for any View.
     */
    public static void setBtnDrawableForView(View v, int pressedColor, int normalColor) {
        StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{}, new ColorDrawable(normalColor));

        v.setBackgroundDrawable(states);
    }

    /*set bg - default buttons*/
    public static void setBtnDrawableForView(View v, int enabledColor, int normalColor, int disabledColor) {
        // Disabled is checked first, so a disabled view shows disabledColor even while pressed;
        // pressed or selected apply only while enabled.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(disabledColor));
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, new ColorDrawable(enabledColor));
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(enabledColor));
        states.addState(new int[]{}, new ColorDrawable(normalColor));

        v.setBackgroundDrawable(states);
    }

    /**
     * Rounded backgrounds from the session's general colors: selected and plain enabled show the
     * enabled color, while pressed and the fallback show the disabled color. Because entries are
     * matched in order, a pressed view shows the disabled color even when it is enabled.
     */
    public static void setBtnBackgroundProgramatically(View v, Context ctx) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected},
                getDefaultRoundedDrawableWithColor(ctx, AppetizeSession.getInstance(ctx).getColorConfigurator().getGeneral().getDefaultButtonEnabledColor()));
        states.addState(new int[]{android.R.attr.state_pressed},
                getDefaultRoundedDrawableWithColor(ctx, AppetizeSession.getInstance(ctx).getColorConfigurator().getGeneral().getDefaultButtonDisabledColor()));
        states.addState(new int[]{android.R.attr.state_enabled},
                getDefaultRoundedDrawableWithColor(ctx, AppetizeSession.getInstance(ctx).getColorConfigurator().getGeneral().getDefaultButtonEnabledColor()));
        states.addState(new int[]{}, getDefaultRoundedDrawableWithColor(ctx, AppetizeSession.getInstance(ctx).getColorConfigurator().getGeneral().getDefaultButtonDisabledColor()));

        v.setBackgroundDrawable(states);
    }

    /**
     * Two-color form: the enabled state uses the normal color.
     */
    public static StateListDrawable createStateDrawableWithColors(Resources r, Bitmap image, int filteredColorPressed, int filteredColorNormal) {
        return createStateDrawableWithColors(r, image, filteredColorPressed, filteredColorNormal, filteredColorNormal);
    }

    /**
     * Builds a three-state icon from one bitmap, each copy recolored through
     * getColorFilterWithColor: disabled uses filteredColorNormal, enabled and selected or pressed
     * use filteredColorPressed, and every other state filteredColorEnabled.
     */
    public static StateListDrawable createStateDrawableWithColors(Resources r, Bitmap image, int filteredColorPressed, int filteredColorEnabled, int filteredColorNormal) {
        BitmapDrawable bd1 = new BitmapDrawable(r, image);
        BitmapDrawable bd2 = new BitmapDrawable(r, image);
        BitmapDrawable bd3 = new BitmapDrawable(r, image);

        // Up to API 20 the filter is drawn into three new bitmaps of the image's size and config,
        // so each drawable holds already-colored pixels; later versions set the filter on
        // drawables that share the original bitmap.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            Paint paint = new Paint();
            Bitmap pressedBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            Canvas canvas = new Canvas(pressedBitmap);
            paint.setColorFilter(getColorFilterWithColor(filteredColorPressed));
            canvas.drawBitmap(image, 0, 0, paint);
            bd1 = new BitmapDrawable(r, pressedBitmap);

            Bitmap enabledBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

            canvas = new Canvas(enabledBitmap);
            paint.setColorFilter(getColorFilterWithColor(filteredColorEnabled));
            canvas.drawBitmap(image, 0, 0, paint);
            bd2 = new BitmapDrawable(r, enabledBitmap);

            Bitmap normalBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

            canvas = new Canvas(normalBitmap);
            paint.setColorFilter(getColorFilterWithColor(filteredColorNormal));
            canvas.drawBitmap(image, 0, 0, paint);
            bd3 = new BitmapDrawable(r, normalBitmap);
        } else {
            bd1.setColorFilter(getColorFilterWithColor(filteredColorPressed));
            bd2.setColorFilter(getColorFilterWithColor(filteredColorEnabled));
            bd3.setColorFilter(getColorFilterWithColor(filteredColorNormal));
        }

        StateListDrawable stateGradiendDrawable = new StateListDrawable();

        // Matched in order like the other state lists; listing disabled first keeps the normal
        // color on a disabled icon regardless of press or selection.
        stateGradiendDrawable.addState(new int[]{-android.R.attr.state_enabled}, bd3);
        stateGradiendDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, bd1);
        stateGradiendDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, bd1);
        stateGradiendDrawable.addState(new int[]{}, bd2);

        return stateGradiendDrawable;

    }

    /**
     * Rectangle filled with color and rounded by a dimension resource; each call returns a new
     * instance.
     */
    public static GradientDrawable getDefaultRoundedDrawableWithColor(Context ctx, int color) {
        GradientDrawable roundedDrawable = new GradientDrawable();

        roundedDrawable.setShape(GradientDrawable.RECTANGLE);
        roundedDrawable.setCornerRadius(ctx.getResources().getDimension(R.dimen.btn_rounded_drawable_with_color_courner_radius));
        roundedDrawable.setColor(color);

        return roundedDrawable;
    }

    /**
     * Text colors: pressedColor when selected or pressed, enabledColor otherwise; ColorStateList
     * also takes the first matching spec, so the empty spec must stay last.
     */
    public static void setBtnTextColorDrawable(Button v, int pressedColor, int enabledColor) {
        /*enables, pressed color enabled, normal colors enabled*/
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // states
                new int[]{android.R.attr.state_pressed}, // states
                new int[]{}  // non-state
        };
        final int[] colors = new int[]{
                pressedColor,
                pressedColor,
                enabledColor
        };
        ColorStateList stateList = new ColorStateList(states, colors);

        v.setTextColor(stateList);
    }

    /**
     * Disabled is listed first, so a disabled button shows disabledColor even while pressed or
     * selected.
     */
    public static void setBtnTextColorDrawable(Button v, int pressedColor, int enabledColor, int disabledColor) {
        /*enables, pressed color enabled, normal colors enabled*/
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // states
                new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, // states
                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, // states
                new int[]{}  // non-state
        };
        final int[] colors = new int[]{
                disabledColor,
                pressedColor,
                pressedColor,
                enabledColor
        };
        ColorStateList stateList = new ColorStateList(states, colors);

        v.setTextColor(stateList);
    }

    /**
     * Selected and pressed are checked before the enabled flag, so a disabled button that is
     * selected or pressed still shows pressedColor.
     */
    public static void setBtnTextColorDrawable(Button v, int pressedColor, int enabledColor, int disabledColor,
                                               int normalColor) {
        /* states
         * enables, pressed color, enabled, disabled, normal colors enabled
         */
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // states
                new int[]{android.R.attr.state_pressed}, // states
                new int[]{android.R.attr.state_enabled}, // states
                new int[]{-android.R.attr.state_enabled}, // states
                new int[]{}  // non-state
        };

        final int[] colors = new int[]{
                pressedColor,
                pressedColor,
                enabledColor,
                disabledColor,
                normalColor
        };

        ColorStateList stateList = new ColorStateList(states, colors);

        v.setTextColor(stateList);
    }

    /**
     * Wrapper over Color.parseColor: accepts #RRGGBB, #AARRGGBB and a set of color names, and
     * throws IllegalArgumentException for anything else.
     */
    public static int parseColorFromStringToInt(String color) {
        return Color.parseColor(color);
    }

    /**
     * Error dialog with Retry and Cancel: Retry calls onOkClick, while Cancel or closing with back
     * calls onCancelClick; listener must be non-null.
     */
    public static void showErrorDialog(String message, Context ctx, final DialogListener listener) {
        AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
        dialogError.setTitle(R.string.error);
        dialogError.setIcon(android.R.drawable.ic_dialog_alert);
        dialogError.setMessage(message);
        dialogError.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                listener.onOkClick();
            }
        });

        dialogError.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCancelClick();
            }
        });

        dialogError.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                listener.onCancelClick();
            }
        });

        // show throws BadTokenException when the context's window can no longer host a dialog,
        // such as a finished activity; the dialog is then skipped without notice.
        try {
            dialogError.show();
        } catch (WindowManager.BadTokenException e) {
            // we dont have to show the dialog in that case
        }
    }

    /**
     * Warning dialog with Yes and No, wired like the Retry/Cancel dialog: Yes calls onOkClick, No
     * or back calls onCancelClick. show is not wrapped here, so a BadTokenException reaches the
     * caller.
     */
    public static void showAlertDialog(String message, Context ctx, final DialogListener listener) {
        AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
        dialogError.setTitle(R.string.warning);
        dialogError.setIcon(android.R.drawable.ic_dialog_alert);
        dialogError.setMessage(message);
        dialogError.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                listener.onOkClick();
            }
        });

        dialogError.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCancelClick();
            }
        });

        dialogError.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                listener.onCancelClick();
            }
        });

        dialogError.show();
    }

    /**
     * Callbacks for the two-button dialogs: onOkClick for the positive button, onCancelClick for
     * the neutral button or a cancel.
     */
    public interface DialogListener {
        void onOkClick();

        void onCancelClick();
    }


    /**
     * Error dialog with a single OK that only closes it; a BadTokenException from show is ignored
     * as above.
     */
    public static void showErrorDialog(String message, Context ctx) {
        AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
        dialogError.setTitle(R.string.error);
        dialogError.setIcon(android.R.drawable.ic_dialog_alert);
        dialogError.setMessage(message);
        dialogError.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });

        try {
            dialogError.show();
        } catch (WindowManager.BadTokenException e) {
            // we dont have to show the dialog in that case
        }

    }

    /**
     * Error-titled dialog closed through OK: setCancelable(false) blocks back and outside taps, so
     * the OK button, which then calls onOkClick, is the user's way out.
     */
    public static void showAlertWithOkButton(String message, Context ctx, final DialogOKListener listener) {
        AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
        dialogError.setTitle(R.string.error);
        dialogError.setIcon(android.R.drawable.ic_dialog_alert);
        dialogError.setMessage(message);

        dialogError.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.cancel();
                listener.onOkClick();
            }
        });

        dialogError.setCancelable(false);

        dialogError.show();
    }

    /**
     * True when there is an active network and it reports connected; no active network, or one
     * still connecting, gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public interface DialogOKListener {
        void onOkClick();
    }

    /**
     * Uses the smallest screen width in dp across orientations: 360 gives true, 600 or more gives
     * false.
     */
    public static boolean isSmallDevice(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * Converts dp to pixels with the display density and truncates: 48 dp at density 1.5 is 72 px,
     * while 15 dp at 1.5 is 22.5 and becomes 22.
     */
    public static int getDipValueInPixels(int dipvalue, Context ctx) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipvalue, ctx.getResources().getDisplayMetrics());
    }


    /**
     * Same result as getDipValueInPixels.
     */
    public static int getPxValue(int dipvalue, Context ctx) {
        return getDipValueInPixels(dipvalue, ctx);
    }


    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Loads the drawable chosen by getIconRes, which returns the default icon's id whenever the
     * name is not found.
     */
    public static Drawable getIcon(String iconName, Context ctx) {
        return ctx.getResources().getDrawable(getIconRes(iconName, ctx));
    }

    /**
     * Maps a file-style icon name to a drawable id by cutting its last four characters, so
     * "beer.png" looks up drawable/beer. Null or names of four characters or fewer use
     * DEFAULT_ICON, and an unknown name falls back to icon_default.
     */
    public static int getIconRes(String iconName, Context ctx) {
        if (iconName == null || iconName.length() <= 4) {
            iconName = DEFAULT_ICON;
        }
        String resourceName = iconName.substring(0, iconName.length() - 4);
        Resources r = ctx.getResources();

        int iconId = R.drawable.icon_default;
        try {
            iconId = r.getIdentifier("drawable/" + resourceName, null, ctx.getPackageName());
        } catch (Resources.NotFoundException e) {
            iconId = R.drawable.icon_default;
        }
        // getIdentifier returns 0 when no such drawable exists
        if (iconId == 0) {
            iconId = R.drawable.icon_default;
        }
        return iconId;
    }

    /**
     * Reads the consent flag; false until saveConsent has run, and again after clearAdultData.
     */
    public static boolean isAdult(Context ctx) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return sharedPreferences.getBoolean(PREF_KEY_ADULT, false);
    }

    /**
     * Stores false instead of removing the key; isAdult reads both the same way.
     */
    public static boolean clearAdultData(Context ctx) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(PREF_KEY_ADULT, false);
        return editor.commit();
    }

    /**
     * Reads a Retrofit ResponseBody into one string like getJsonFromResponse, without line breaks;
     * on IOException the text read so far is returned. response.body() must be non-null, which
     * Retrofit gives only for successful responses.
     */
    public static String getJsonStringFromResponse(Response<ResponseBody> response) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(response.body().byteStream() ));
            String inputLine;

            while ((inputLine = bufferedReader.readLine()) != null) {
                sb.append(inputLine);
            }

            bufferedReader.close();
            response.body().close();

        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        } finally {
            response.body().close();
        }
        return sb.toString();
    }

    /**
     * Card brands, each with a leading-digit pattern and a number length; the patterns accept any
     * count of digits after the prefix, so a partly typed number can already be matched.
     */
    public static enum CreditCardType {
        VISA("^4\\d*$", 16),

        MASTERCARD("^5[1-5]\\d*$", 16),

        AMEX("^3[47]\\d*$",15),

        DINERS_CLUB("^3(?:0[0-5]|[68][0-9])\\d*$",14),

        DISCOVER("^6(?:011|5[0-9]{2})\\d*$",16),

        JCB("^(?:2131|1800|35\\d{3})\\d*$", 16);
        /**
         * Name variants accepted by isAmex besides the enum name.
         */
        public static final String AMERICAN_EXPRESS_V2 = "AMERICAN_EXPRESS";
        public static final String AMERICAN_EXPRESS = "AMERICAN EXPRESS";
        public static final String MASTER = "MASTER";

        private final String pattern;

        private final int length;

        CreditCardType(String pattern, int length) {
            this.pattern = pattern;
            this.length = length;
        }

        /**
         * True for AMEX, AMERICAN EXPRESS or AMERICAN_EXPRESS in any letter case; null gives
         * false.
         */
        public static final boolean isAmex(String cardName) {
            return (cardName != null &&
                    (cardName.toUpperCase().equalsIgnoreCase(CreditCardType.AMEX.toString()) ||
                            cardName.equalsIgnoreCase(AMERICAN_EXPRESS)||
                            cardName.toUpperCase().equalsIgnoreCase(AMERICAN_EXPRESS_V2)));
        }

        /**
         * The length stored with the brand; getCardType does not compare against it.
         */
        public int getLength() {
            return length;
        }

        /**
         * Strips everything but digits, then returns the first brand, in declaration order, whose
         * pattern matches: "4111 11" becomes "411111" and matches VISA. Returns null for an empty
         * string or an unknown prefix such as 9; number must be non-null.
         */
        public static CreditCardType getCardType(String number) {
            String cc = number.replaceAll("\\D", "");

            for (CreditCardType c : CreditCardType.values()) {
                if (cc.matches(c.pattern)) {
                    return c;
                }
            }

            return null;
        }

        /**
         * Maps a brand name to a type: AMEX through isAmex, exact names for Visa, Discover and the
         * Mastercard group (which also takes maestro), and prefix matches for names starting with
         * diners or jcb. Null or any other name gives null.
         */
        public static CreditCardType forName(String name) {
            if(isAmex(name)){
                return AMEX;
            }
            else if("visa".equalsIgnoreCase(name)){
                return VISA;
            }
            else if("master".equalsIgnoreCase(name) || "mastercard".equalsIgnoreCase(name) || "maestro".equalsIgnoreCase(name)){
                return MASTERCARD;
            }
            else if(name!=null && name.toLowerCase().startsWith("diners")){
                return DINERS_CLUB;
            }
            else if("discover".equalsIgnoreCase(name)){
                return DISCOVER;
            }
            else if(name!=null && name.toLowerCase().startsWith("jcb")){
                return JCB;
            }
            return null;
        }

        /**
         * Brand logo resource, or the generic card drawable for null.
         */
        public static int getIconForCardType(CreditCardType type){
            if(type != null) {
                switch (type) {
                    case AMEX:
                        return R.drawable.amex;
                    case VISA:
                        return R.drawable.visa;
                    case MASTERCARD:
                        return R.drawable.mastercard;
                    case DINERS_CLUB:
                        return R.drawable.diners_club;
                    case DISCOVER:
                        return R.drawable.discover;
                    case JCB:
                        return R.drawable.jcb;
                }
            }
            return R.drawable.credit_card;
        }
    }

    /**
     * Parses day/month/year text with the shared format; any exception, including one from a null
     * string, is logged and null returned.
     */
    public static Date getDate(final String dateStr) {
        Date date = null;

        try {
            date = DATE_FORMAT3.parse(dateStr);
        } catch (Exception e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return date;
    }

    /*Dialog with message & closing activity button*/
    public static void showDialogWithMessage(final Context context, String message, final boolean finishScreen) {
        // When finishScreen is true the context is cast to Activity and finished on OK, so it must
        // be an Activity in that case; otherwise OK only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishScreen) {
                            Activity activity = (Activity) context;
                            activity.finish();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Counts items per type for logging and, as a side effect, sets each item's additional-item
     * count from its additional-items list, 0 when that list is null. Alcohol is counted by flag
     * regardless of type and DRINK counts only non-alcoholic drinks, so an alcoholic MIXER is
     * counted under both alcohol and mixer.
     */
    private static void showItemsPerTypeLogs(ArrayList<Item> items) {
        int foodQnt = 0, drinkQnt = 0, alcoholQnt = 0, mixerQnt = 0,
                merchQnt = 0, mealsQnt = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAdditional_items() != null) {
                items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
            } else {
                items.get(i).setAdditionalItemCount(0);
            }

            if (items.get(i).getIs_alcohol() == 1) {
                alcoholQnt++;
            }

            if ("MIXER".equals(items.get(i).getType())) {
                mixerQnt++;
            }

            if ("FOOD".equals(items.get(i).getType())) {
                foodQnt++;
            }

            if ("DRINK".equals(items.get(i).getType())) {
                if (items.get(i).getIs_alcohol() != 1) {
                    drinkQnt++;
                }
            }

            if ("MERCH".equals(items.get(i).getType())) {
                merchQnt++;
            }

            if ("BUNDLE".equals(items.get(i).getType())) {
                mealsQnt++;
            }
        }

        Log.d(APPETIZE_SDK_LOG, "Parsed " + foodQnt + " " + "Food Items");
        Log.d(APPETIZE_SDK_LOG, "Parsed " + drinkQnt + " " + "Drink Items");

        Log.d(APPETIZE_SDK_LOG, "Parsed " + alcoholQnt + " " + "Alcohol Items");
        Log.d(APPETIZE_SDK_LOG, "Parsed " + mixerQnt + " " + "Mixer Items");

        Log.d(APPETIZE_SDK_LOG, "Parsed " + merchQnt + " " + "Merch Items");
        Log.d(APPETIZE_SDK_LOG, "Parsed " + mealsQnt + " " + "Meals Items");
    }


    /**
     * True at the first MERCH item; a null list gives false, and each item's type must be
     * non-null.
     */
    public static boolean isMerchOnItemList(ArrayList<Item> itemsList) {
        if (itemsList == null) return false;
        for (Item item : itemsList) {
            if (item.getType().equals("MERCH")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an alcoholic MIXER or any MIXER_BUILT; a non-alcoholic MIXER does not count.
     */
    public static boolean isMixerOrMixerBuiltOnItemList(ArrayList<Item> itemsList) {
        if (itemsList == null) return false;

        for (Item item : itemsList) {
            if ((item.getType().equals("MIXER") && item.getIs_alcohol() == 1)
                    || item.getType().equals("MIXER_BUILT")) {
                return true;
            }
        }
        return false;
    }


    /**
     * True at the first FOOD, DRINK or BUNDLE item; the alcohol flag is not read, so alcoholic
     * items count only through these types.
     */
    public static boolean isFoodOrDrinkOrAlcoholOrMealsOnTheList(ArrayList<Item> itemsList) {

        if (itemsList == null) return false;
        for (Item item : itemsList) {

            if (item.getType().equals("FOOD") ||
                    item.getType().equals("DRINK") ||
                    item.getType().equals("BUNDLE")) {
                return true;
            }

        }

        return false;
    }

    /**
     * Result of getItems: onSuccess with the saved or fetched list, onFailure with the REST error
     * description.
     */
    public interface OnItemsGetListener {
        void onSuccess(ArrayList<Item> items);

        void onFailure(String error);
    }

    /**
     * Sums the quantities of alcoholic lines, using the temporary count when isTempUsed is true
     * and the in-cart count otherwise. Alcoholic lines of 2 and 3 plus a food line give 5; a null
     * or empty list gives 0.
     */
    public static int getAlcoholCount(ArrayList<ItemCart> list, boolean isTempUsed) {
        int alcoholCount = 0;

        if (isTempUsed) {
            if (list == null || list.size() <= 0) return alcoholCount;
            for (int i = 0; i < list.size(); i++) {
                ItemCart itemCart = list.get(i);
                if (itemCart.item.getIs_alcohol() == 1) {
                    alcoholCount += itemCart.getTempInCart();
                }
            }
        } else {
            if (list == null || list.size() <= 0) return alcoholCount;
            for (int i = 0; i < list.size(); i++) {
                ItemCart itemCart = list.get(i);
                if (itemCart.item.getIs_alcohol() == 1) {
                    alcoholCount += itemCart.getInCart();
                }
            }
        }

        return alcoholCount;
    }

    /**
     * Cart-info overload, using in-cart counts.
     */
    public static boolean isDrinkLimitReached(Context ctx, Counter counter, CartInfo cartInfo) {
        return isDrinkLimitReached(ctx, counter, cartInfo.getCartItems(), false);
    }

    /**
     * List overload, using in-cart counts.
     */
    public static boolean isDrinkLimitReached(Context ctx, Counter counter, ArrayList<ItemCart> cartList) {
        return isDrinkLimitReached(ctx, counter, cartList, false);
    }

    /**
     * True when either enabled limit is reached, each limit applying only when its enabled flag
     * equals 1. counter must be non-null; with no alcohol info on it, neither limit applies and
     * the result is false.
     */
    public static boolean isDrinkLimitReached(Context ctx, Counter counter, ArrayList<ItemCart> cartList, boolean isTempUsed) {

        boolean isDrinkLimitPerEventReached = false;
        boolean isDrinkLimitPerOrderReached = false;

        int alcoholCount = getAlcoholCount(cartList, isTempUsed); //amount of selected/inCart alcohol items

        AlcoholInfo alcoholInfo = counter.getAlcohol(); //alcohol info from counter
        if (alcoholInfo != null) {
            isDrinkLimitPerEventReached = counter.getAlcohol().isAlcoholLimitPerEventEnabled() == 1 ? isPerEventDrinkLimitReached(ctx, counter.getAlcohol().getAlcoholLimitPerEvent(), alcoholCount) : false;
            isDrinkLimitPerOrderReached = counter.getAlcohol().isAlcoholLimitPerOrderEnabled() == 1 ? isAlcoholLimitPerOrderReached(counter.getAlcohol().getAlcoholLimitPerOrder(), alcoholCount) : false;
        }

        return isDrinkLimitPerEventReached || isDrinkLimitPerOrderReached ? true : false;
    }

    /**
     * Per-event alcohol check. The stored quantity and last-order time live in shared preferences,
     * and the window is 5 h in production and 15 min on staging. Once the window has passed, both
     * values are reset and only alcoholCount is compared to the limit.
     */
    public static boolean isPerEventDrinkLimitReached(Context ctx, int limitPerEvent, int alcoholCount) {

        long currentTime = new Date().getTime();
        // -1 means no alcohol order is recorded, so the lastOrderTime > 0 test skips the expiry
        // branch.
        long lastOrderTime = SharedPreferencesUtil.getSharedPreferencesLong(ctx, PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER, -1);
        long expirationInterval = AppetizeSession.getInstance(ctx).getAppetizeSettings().getUseStagingServer() ? PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_STG : PER_EVENT_DRINK_LIMIT_EXPIRATION_INTERVAL_PROD;
        // Example in production: an order six hours ago is past the five-hour window, so a stored
        // quantity of 4 is dropped and only the current count is compared.
        if (lastOrderTime > 0 && currentTime - lastOrderTime > expirationInterval) {
            SharedPreferencesUtil.putSharedPreferencesInt(ctx, PER_EVENT_DRINK_LIMIT_QUANTITY, 0);
            SharedPreferencesUtil.putSharedPreferencesLong(ctx, PER_EVENT_DRINK_LIMIT_LAST_ALCOHOL_ORDER, -1);
            return limitPerEvent > 0 && alcoholCount >= limitPerEvent;
        }

        int perEventQuantity = SharedPreferencesUtil.getSharedPreferencesInt(ctx, PER_EVENT_DRINK_LIMIT_QUANTITY, 0);
        // Limit 6 with 4 already stored and 2 in the cart gives 6 >= 6, so true; a limit of 0 or
        // less never triggers. This method resets the stored quantity but does not add to it.
        return limitPerEvent > 0 && (perEventQuantity + alcoholCount >= limitPerEvent) ? true : false;
    }

    /**
     * A limit of 0 or less disables the check; limit 4 with 5 alcoholic units gives true, with 3
     * false.
     */
    public static boolean isAlcoholLimitPerOrderReached(int limitPerOrder, int alcoholCount) {
        return limitPerOrder > 0 && alcoholCount >= limitPerOrder ? true : false;
    }
}
