/*
 * Wraps RestCallback so that results are dropped once the activity is gone. The activity is held
 * weakly, so a pending call does not keep it alive. success or failure runs only while the
 * activity still exists and is not finishing.
 */
package com.valtetro.android.rest;

import android.app.Activity;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ActivityStateAwareRestCallback<T> extends RestCallback<T> {
  private final WeakReference<Activity> activity;

  public ActivityStateAwareRestCallback(Activity activityReference) {
    activity = new WeakReference<>(activityReference);
  }

  @Override public void onFailure(Call<T> call, Throwable t) {
    Activity activityReference = activity.get();
    if (activityReference != null && !activityReference.isFinishing()) {
      super.onFailure(call, t);
    }
  }

  @Override public void onResponse(Call<T> call, Response<T> response) {
    Activity activityReference = activity.get();
    if (activityReference != null && !activityReference.isFinishing()) {
      super.onResponse(call, response);
    }
  }
}
