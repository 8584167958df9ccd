/*
 * Turns Retrofit outcomes into either success, with the body and raw response, or failure, with a
 * message and a network flag.
 */
package com.valtetro.android.rest;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RestCallback<T> implements Callback<T> {

  @Override public void onFailure(Call<T> call, Throwable t) {
    String message = null;
    boolean networkFail = false;
    // Any IOException subtype counts as a network failure. Other throwables reach failure with a
    // null message and false.
    if (IOException.class.isAssignableFrom(t.getClass())) {
      message = "Cannot connect to internet";
      networkFail = true;
    }
    failure(message, networkFail);
  }

  @Override public void onResponse(Call<T> call, Response<T> response) {
    if (response.isSuccessful()) {
      T body = response.body();
      success(body, response);
    } else {
      ResponseBody response1 = response.errorBody();
      try {
        // The error body must be JSON with an error string field. Invalid JSON, a missing field or
        // a read error all give the fixed message instead.
        JSONObject jsonObject = new JSONObject(response1.string());
        String message = jsonObject.getString("error");
        failure(message, false);
      } catch (IOException | JSONException e) {
        failure("Cannot read response", false);
      }
      response1.close();
    }
  }

  public abstract void success(T response, Response<T> rawResponse);

  public abstract void failure(String message, boolean isNetworkError);
}
