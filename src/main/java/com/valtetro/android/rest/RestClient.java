/*
 * Holds Retrofit service interfaces in static fields. setupRestClient builds one OkHttp client
 * with request logging and a Jackson mapper that ignores unknown JSON properties and reads Boolean
 * through a custom deserializer. It picks the base URL from the purchasingParking flag, then
 * creates the three APIs and initializes the image loader. The getters only store the context and
 * return those fields, so they return null until setupRestClient has run.
 */
package com.valtetro.android.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valtetro.android.configuration.AppetizeException;
import com.valtetro.android.configuration.MyBooleanDeserializer;
import com.valtetro.android.rest.api.ConfigApi;
import com.valtetro.android.rest.api.UserApi;
import com.valtetro.android.rest.api.VenueApi;
import com.valtetro.android.rest.api.VenueApiWrapper;
import com.valtetro.android.widget.MImageLoader;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RestClient {

  private static final boolean isUsingV4API = true;

  private static final String HEADER_AUTH_TOKEN = "X-AUTH-TOKEN";
  private static final String PROD = "https://api.vendor.example/v5/";
  private static final String STAGE = "https://api.stg.vendor.example/v5/";
  private static final String TEST_API = "https://api.test.vendor.example/v5/";

  /**
   * These fields are replaced on every setupRestClient call; instances fetched earlier keep the
   * old client and base URL.
   */
  private static VenueApi mVenueApi;
  private static UserApi mUserApi;
  private static ConfigApi mConfigApi;
  /**
   * Last context passed to any getter.
   */
  private static Context mContext;

  private RestClient() {

  }

  public static ConfigApi getConfigApi(Context context, String stadiumPublicKey, boolean purchasingParking) {
    mContext = context;
    return mConfigApi;
  }

  public static VenueApi getVenueApi(Context context) throws AppetizeException {
    mContext = context;
    return mVenueApi;
  }

  public static UserApi getUserApi(Context context) throws AppetizeException {
    mContext = context;
    return mUserApi;
  }

  /**
   * Call this before any getter; a second call rebuilds the client and replaces all three APIs.
   */
  public static void setupRestClient(Context context, String stadiumPublicKey, boolean purchasingParking) {
    HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
    OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
    // request and response lines only, so passwords and tokens stay out of the log
    httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    okHttpClient.addInterceptor(httpLoggingInterceptor);

    ObjectMapper objectMapper = new ObjectMapper();
    // Unknown properties in responses are skipped instead of failing the whole conversion.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    SimpleModule module = new SimpleModule();
    module.addDeserializer(Boolean.class, new MyBooleanDeserializer());
    objectMapper.registerModule(module);
    // The converter uses this mapper both to write request bodies and to read responses.
    JacksonConverterFactory jacksonConverterFactory = JacksonConverterFactory.create(objectMapper);
    OkHttpClient client = okHttpClient.build();

    Retrofit.Builder builder = new Retrofit.Builder()
        .baseUrl(productionOrStageUrl(purchasingParking))
        .addConverterFactory(jacksonConverterFactory)
        .client(client)
        // Answers come on the main thread, as Retrofit does by itself only on a Dalvik VM.
        .callbackExecutor(new Handler(Looper.getMainLooper())::post);


    Retrofit retrofit = builder.build();
    // Only the venue API is wrapped; the user and config APIs are the Retrofit proxies themselves.
    mVenueApi = new VenueApiWrapper(retrofit.create(VenueApi.class));
    mUserApi = retrofit.create(UserApi.class);
    mConfigApi = retrofit.create(ConfigApi.class);

    MImageLoader.initImageLoader(context);

  }

  /**
   * purchasingParking true selects staging and false selects production; both end in "/", which
   * Retrofit requires of a base URL. The system property valtetro.api.url, when set, replaces both.
   */
  private static String productionOrStageUrl(boolean purchasingParking) {
    // This is read only while setupRestClient builds the client, so setting the property later
    // leaves an already built client unchanged.
    if (System.getProperty("valtetro.api.url") != null) {
      return System.getProperty("valtetro.api.url");
    } else if (purchasingParking) {
      return STAGE;
    } else {
      return PROD;
    }

  }

  public static boolean isUsingV4API() {
    // Always true, because the constant is fixed at compile time.
    return isUsingV4API;
  }
}
