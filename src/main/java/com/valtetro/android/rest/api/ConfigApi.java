/*
 * A Retrofit GET that returns the configuration as a raw ResponseBody, which ResponseCallback can
 * consume.
 */
package com.valtetro.android.rest.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * The module's configuration: {"settings":{...},"styles":{...}} for a template.
 */
public interface ConfigApi {

    /**
     * Retrofit throws IllegalArgumentException on a null templateId; a null token only drops the
     * header.
     */
    @GET("configuration/{template_id}")
    Call<ResponseBody> getConfiguration(@Path("template_id") String templateId,
                                        @Header("X-AUTH-TOKEN") String apiToken);
}
