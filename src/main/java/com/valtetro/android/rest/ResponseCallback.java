package com.valtetro.android.rest;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A callback for raw bodies: a 2xx response goes to success, anything else to failure with the
 * server's "error" text, and an IOException to failure with noNetwork set.
 */
public abstract class ResponseCallback implements Callback<ResponseBody> {

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            success(response);
        } else {
            String message;
            ResponseBody errorBody = response.errorBody();
            try {
                message = new JSONObject(errorBody.string()).getString("error");
            } catch (IOException | JSONException e) {
                message = "Cannot read response";
            }
            errorBody.close();
            failure(message, false);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        boolean noNetwork = t instanceof IOException;
        failure(noNetwork ? "Cannot connect to internet" : null, noNetwork);
    }

    public abstract void success(Response<ResponseBody> response);

    public abstract void failure(String msg, boolean noNetwork);
}
