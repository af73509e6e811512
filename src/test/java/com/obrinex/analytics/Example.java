/*
 * Walks through the app's side of the library and prints what the bus delivers. It prints every
 * log, revenue and custom event and every session_start publisher. After that it starts Analytic,
 * pushes app_json and the Activity, logs one event and one revenue record, and then polls until a
 * session number is readable.
 */
package com.obrinex.analytics;

import android.app.Activity;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run under Robolectric: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    // Registered before the Activity is built, so its resume reaches ActivityCallback.
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallback());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Subscriptions come before Analytic starts, because the bus does not replay; early events
    // such as sdk_info would otherwise be missed.
    for (String provider : new String[] {
        "analytic_log_event", "analytic_revenue_log_event", "analytic_custom_event"}) {
      Rx.subscribe(provider).subscribe(params -> System.out.println(provider + " " + params));
    }
    Rx.subscribePublisher("session_start").subscribe(publisher -> System.out.println("session_start " + publisher));

    LoggerApi logger = Analytic.getLoggerApi();
    Rx.publish("app_json", "App", new JSONObject().put("versions", new JSONObject().put("analytics", "1.0")));
    Wrapper.activity.onNext(activity);

    Map<String, Object> data = new HashMap<>();
    data.put("screen", "main");
    logger.logEvent("screen_open", data);
    logger.logRevenue("coins_100", 0.99f, 1);

    // Session counts are written on a background thread.
    SessionInfoApi sessions = Analytic.getSessionInfoApi();
    // Gives up after about 5 s, so the printed number may still be below 1.
    for (int i = 0; i < 100 && sessions.getSessionNumber() < 1; i++) {
      Thread.sleep(50);
    }
    System.out.println("session number " + sessions.getSessionNumber());
  }
}
