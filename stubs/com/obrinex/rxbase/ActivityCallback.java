/*
 * Stand-in for the maker's com.obrinex.rxbase library, which no registry serves: the app registers
 * it with registerActivityLifecycleCallbacks, and it hands each resume, pause and stop on.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.subjects.PublishSubject;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

  public static final PublishSubject<Activity> onResumed = PublishSubject.create();
  public static final PublishSubject<Activity> onPaused = PublishSubject.create();
  public static final PublishSubject<Activity> onStop = PublishSubject.create();

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    onResumed.onNext(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    onPaused.onNext(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    onStop.onNext(activity);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
