/*
 * Exercises the analytics library only through its public entry points and the Rx bus. The shared
 * observers see every session start, first launch and custom event since boot. Most tests
 * subscribe to an output provider, drive input through LoggerApi, Rx.publish or activity lifecycle
 * calls, and assert on the key/value maps that arrive. Session counters are written in the
 * background, so checks on them poll with await. Session-start counts are compared relative to the
 * count at the test's start, because other tests may already have added sessions.
 */
package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Analytic's state is static, so the library is started once, as an app starts it, and each test
 * reads its events from the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticTest {

  /**
   * Installed as the computation scheduler, so any work the library schedules there runs only when
   * a test advances this clock, as longBackgroundStartsNewSession does.
   */
  private static final TestScheduler scheduler = new TestScheduler();
  /**
   * Created once at boot and never reset, so these keep events from every test that has run.
   */
  private static TestObserver<String> sessionStarts;
  private static TestObserver<Map<String, Object>> firstLaunches;
  private static TestObserver<Map<String, Object>> customEvents;
  /**
   * Wall-clock millis of the latest session_start; sessionsAreCounted measures duration against
   * it.
   */
  private static long lastStart;

  @Before
  public void startApp() throws Exception {
    // Registered before the early return because each Robolectric test gets its own Application,
    // and activities built in a test must reach ActivityCallback.
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallback());
    // sessionStarts doubles as the once-only flag for the boot steps below.
    if (sessionStarts != null) {
      return;
    }
    // Set before Analytic is first touched, so schedulers the library picks up during boot are the
    // test one.
    RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
    // Subscribed before boot because a PublishSubject does not replay; the first session_start,
    // first_launch_event and sdk_info would otherwise be lost.
    sessionStarts = Rx.subscribePublisher("session_start").test();
    Rx.subscribePublisher("session_start").subscribe(p -> lastStart = System.currentTimeMillis());
    firstLaunches = Rx.subscribe("first_launch_event").test();
    customEvents = Rx.subscribe("analytic_custom_event").test();
    Analytic.getLoggerApi();
    // versions.analytics "1.0" is what sdkInfoFollowsSessionStart expects back as sdk_info's map.
    Rx.publish("app_json", "App", new JSONObject().put("versions", new JSONObject().put("analytics", "1.0")));
    // Wrapper.activity is a BehaviorSubject, so a later subscriber still receives this Activity.
    Wrapper.activity.onNext(Robolectric.buildActivity(Activity.class).setup().get());
  }

  /**
   * Builds a HashMap from alternating key, value arguments, e.g. map("page", 2, "user", "u7")
   * gives {page=2, user=u7}. An odd count throws ArrayIndexOutOfBoundsException, a non-String key
   * throws ClassCastException, and a repeated key keeps its last value.
   */
  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /**
   * Polls up to 100 times, 50 ms apart (about 5 s), then returns one final evaluation; exceptions
   * from the condition propagate.
   */
  private static boolean await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(50);
    }
    return condition.call();
  }

  /**
   * Callers expect the first stored entry to be SessionManager's, since it is the first publisher
   * to start a session.
   */
  private static JSONObject storedSessionManager() throws Exception {
    return SessionManager.loadAnalyticJson().getJSONArray("sessions").getJSONObject(0);
  }

  @Test
  public void logEventReachesSubscribersWithSessions() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_log_event").test();
    Analytic.getLoggerApi().logEvent("opened");
    Analytic.getLoggerApi().logEvent("hidden_sys");
    // Both overloads are expected to drop this name, so only "opened" arrives.
    Analytic.getLoggerApi().logEvent("hidden_sys", map());

    out.assertValueCount(1);
    assertEquals("opened", out.values().get(0).get("event_name"));
    // sessions_json is a JSONObject keyed by analytic name.
    assertTrue(((JSONObject) out.values().get(0).get("sessions_json")).has("SessionManager"));
  }

  @Test
  public void customDataIsMergedWithoutTouchingTheCallersMap() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_log_event").test();
    Analytic.setCustomData(map("user", "u7"));
    Map<String, Object> data = map("page", 2);
    Analytic.getLoggerApi().logEvent("read", data);
    Analytic.getLoggerApi().logEvent("read_only", Collections.unmodifiableMap(map("page", 3)));

    // The caller's map must stay unchanged and an unmodifiable map must be accepted, so the merge
    // has to write into a copy.
    assertEquals(map("page", 2), data);
    assertEquals(map("page", 2, "user", "u7"), out.values().get(0).get("map"));
    assertEquals(map("page", 3, "user", "u7"), out.values().get(1).get("map"));
  }

  @Test
  public void customDataReachesLogInnerAndAppEvents() {
    TestObserver<Map<String, Object>> log = Rx.subscribe("analytic_log_event").test();
    TestObserver<Map<String, Object>> system = Rx.subscribe("analytic_system_event").test();
    Analytic.setCustomData(map("user", "u8"));
    // Null is expected to leave the earlier custom data in place; the asserts below still see user
    // u8.
    Analytic.setCustomData(null);
    Analytic.getLoggerApi().logEvent("a", map());
    // Inner log events and app events get the custom data merged too.
    Rx.publish("analytic_inner_log_event", "Ads", "event_name", "b", "map", map());
    Rx.publish("analytic_app_event", "App", "event_name", "c", "map", map());

    assertEquals(map("user", "u8"), log.values().get(0).get("map"));
    assertEquals(map("user", "u8"), log.values().get(1).get("map"));
    assertEquals(map("user", "u8"), system.values().get(0).get("map"));
  }

  @Test
  public void revenueReachesSubscribers() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_revenue_log_event").test();
    Analytic.getLoggerApi().logRevenue("coins", 0.99f, 2);
    Analytic.getLoggerApi().logRevenueWithData("gems", 1.5f, 1, "ok", "o1", map("token", "t"));

    // Prices compare as boxed Float, so 0.99f must travel unconverted; the plain call carries no
    // message, order_id or map keys.
    out.assertValues(
        map("product_id", "coins", "price", 0.99f, "quantity", 2),
        map("product_id", "gems", "price", 1.5f, "quantity", 1, "message", "ok", "order_id", "o1",
            "map", map("token", "t")));
  }

  @Test
  public void sessionsAreCounted() throws Exception {
    SessionInfoApi info = Analytic.getSessionInfoApi();
    int starts = sessionStarts.valueCount();
    // Index 0 is the first start since boot, published by SessionManager.
    assertEquals("SessionManager", sessionStarts.values().get(0));
    // Every session_start seen so far must eventually show up as the stored session number.
    assertTrue(await(() -> info.getSessionNumber() == starts));
    assertEquals(starts, info.getSessionDayNumber());

    // Sleeping 1100 ms guarantees at least one whole second; the delta of 1 absorbs rounding, e.g.
    // 1.1 s elapsed gives an expected value of 1 and accepts 0 to 2.
    Thread.sleep(1100);
    assertEquals((System.currentTimeMillis() - lastStart) / 1000, info.getSessionDuration(), 1);
    assertTrue(info.getSessionDuration() >= 1);
  }

  @Test
  public void firstLaunchIsStoredOnce() throws Exception {
    // The stored count must reach the number of starts seen; after that first_launch stays false
    // and first_launch_event has fired once in total.
    assertTrue(await(() -> storedSessionManager().getInt("session_number") == sessionStarts.valueCount()));
    assertFalse(SessionManager.loadAnalyticJson().getBoolean("first_launch"));
    firstLaunches.assertValueCount(1);
  }

  @Test
  public void longBackgroundStartsNewSession() throws Exception {
    SessionInfoApi info = Analytic.getSessionInfoApi();
    int starts = sessionStarts.valueCount();
    assertTrue(await(() -> info.getSessionNumber() == starts));
    TestObserver<Activity> background = Rx.subscribeToLifecycle("app_background").test();
    TestObserver<Activity> foreground = Rx.subscribeToLifecycle("app_foreground").test();
    ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();

    // Stopped for 11 virtual seconds, then resumed, the app is expected to report background and
    // foreground once each and open a new session.
    app.pause().stop();
    scheduler.advanceTimeBy(11, TimeUnit.SECONDS);
    app.restart().resume();
    // Runs actions already due at the current virtual time without moving the clock.
    scheduler.triggerActions();
    background.assertValue(app.get());
    foreground.assertValue(app.get());
    assertEquals(starts + 1, sessionStarts.valueCount());
    assertTrue(await(() -> info.getSessionNumber() == starts + 1));
    // The day number rises with the overall number, since this start falls on the same day.
    assertEquals(starts + 1, info.getSessionDayNumber());

    // A 2 s background gap followed by 20 s in the foreground must bring a second foreground event
    // but no new session_start.
    app.pause().stop();
    scheduler.advanceTimeBy(2, TimeUnit.SECONDS);
    app.restart().resume();
    scheduler.advanceTimeBy(20, TimeUnit.SECONDS);
    foreground.assertValueCount(2);
    assertEquals(starts + 1, sessionStarts.valueCount());
  }

  @Test
  public void sdkInfoFollowsSessionStart() {
    // sdk_info is the first custom event: it names the analytic that started and carries the
    // versions map from app_json.
    assertEquals(
        map("event_name", "sdk_info", "analytic", "SessionManager", "map", map("analytics", "1.0")),
        customEvents.values().get(0));
  }

  @Test
  public void adItemEventsAreNamedByKind() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_ad_event").test();
    // The behaviour value is published first, so it is expected to be merged into every later ad
    // event map.
    Rx.publish("smartads_behaviour", "Ads", "aggressive");
    // Each kind maps to its own name: shown gives ads_show_tech, clicked ads_click_sys, closed
    // ads_close_sys and rewarded reward_rewarded_sys.
    Rx.publish("item_shown", "Ads", "ad_kind", "standard", "id", "b1", "analytic_data", map("placement", "menu"));
    Rx.publish("item_clicked", "Ads", "ad_kind", "interstitial", "id", "i1", "analytic_data", map());
    Rx.publish("item_closed", "Ads", "ad_kind", "interstitial", "id", "i1", "analytic_data", map());
    Rx.publish("item_rewarded", "Ads", "ad_kind", "rewarded", "id", "v1", "analytic_data", map());
    // Without analytic_data this event must emit nothing, which leaves four values.
    Rx.publish("item_shown", "Ads", "ad_kind", "standard", "id", "b1");

    out.assertValues(
        map("event_name", "ads_show_tech", "map", map("placement", "menu", "smartads_behaviour", "aggressive")),
        map("event_name", "ads_click_sys", "map", map("smartads_behaviour", "aggressive")),
        map("event_name", "ads_close_sys", "map", map("smartads_behaviour", "aggressive")),
        map("event_name", "reward_rewarded_sys", "map", map("smartads_behaviour", "aggressive")));
  }

  @Test
  public void adDataInAnyMapIsMerged() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_ad_event").test();
    // A LinkedHashMap shows that the merge accepts any Map, not only HashMap.
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("placement", "shop");
    Rx.publish("smartads_behaviour", "Ads", "aggressive");
    Rx.publish("item_rewarded", "Ads", "ad_kind", "rewarded", "id", "v1", "analytic_data", data);

    assertEquals(map("placement", "shop", "smartads_behaviour", "aggressive"), out.values().get(0).get("map"));
  }

  @Test
  public void otherAdEventsGetSysOrTech() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_ad_event").test();
    Rx.publish("skip_flow", "Ads", "id", "s1", "map", map("step", 2));
    // Internet status events get _tech and, having no map, produce no map key; skip_flow gets _sys
    // and keeps its map.
    Rx.publish("internet_status_on", "Net", "id", "internet_status_on");
    Rx.publish("internet_status_off", "Net", "id", "internet_status_off");

    out.assertValues(
        map("event_name", "skip_flow_sys", "map", map("step", 2)),
        map("event_name", "internet_status_on_tech"),
        map("event_name", "internet_status_off_tech"));
  }

  @Test
  public void appEventBecomesSystemEvent() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_system_event").test();
    // App events gain _sys and carry sessions_json.
    Rx.publish("analytic_app_event", "App", "event_name", "paused");

    assertEquals("paused_sys", out.values().get(0).get("event_name"));
    assertTrue(out.values().get(0).containsKey("sessions_json"));
  }

  @Test
  public void policyEventsCarryTheirType() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_ad_event").test();
    // The value argument is expected to appear as policy_type in the event map.
    Rx.publish("policy_accepted", "Gdpr", "value", "gdpr", "id", "policy_accepted");
    Rx.publish("policy_revoked", "Gdpr", "value", "ccpa", "id", "policy_revoked");

    out.assertValues(
        map("event_name", "policy_accepted_sys", "map", map("policy_type", "gdpr")),
        map("event_name", "policy_revoked_sys", "map", map("policy_type", "ccpa")));
  }

  @Test
  public void innerLogEventIsRelayed() {
    TestObserver<Map<String, Object>> out = Rx.subscribe("analytic_log_event").test();
    Rx.publish("analytic_inner_log_event", "Ads", "event_name", "inner");
    // An inner event without event_name must be dropped, which leaves one value.
    Rx.publish("analytic_inner_log_event", "Ads", "map", map());

    out.assertValueCount(1);
    assertEquals("inner", out.values().get(0).get("event_name"));
  }

  @Test
  public void newDayResetsDayCountersAndNewPublisherGetsAnEntry() throws Exception {
    // The stored today value differs from the current one, so the chain must treat this as the
    // day's first launch.
    JSONObject json = new JSONObject()
        .put("today", "1|0|2000")
        .put("sessions", new JSONArray()
            .put(new JSONObject().put("analytic", "SessionManager").put("session_number", 5).put("session_day_number", 3)));
    // "Other" has no entry yet, so analyticExist is expected to add one.
    Pair<JSONObject, String> pair = Pair.create(json, "Other");
    SessionManager.analyticExist(pair)
        .flatMap(SessionManager::firstLaunchOfDay)
        .flatMap(SessionManager::incSessionNumbers)
        .blockingGet();

    JSONArray sessions = json.getJSONArray("sessions");
    // The new day resets only the day counter: the old entry keeps 5 and gets day 0, while the new
    // entry starts at 1 and 1.
    assertEquals(5, sessions.getJSONObject(0).getInt("session_number"));
    assertEquals(0, sessions.getJSONObject(0).getInt("session_day_number"));
    assertEquals("Other", sessions.getJSONObject(1).getString("analytic"));
    assertEquals(1, sessions.getJSONObject(1).getInt("session_number"));
    assertEquals(1, sessions.getJSONObject(1).getInt("session_day_number"));
    // The stored today value must be replaced with the current one.
    assertFalse("1|0|2000".equals(json.getString("today")));
  }

  @Test
  public void storedJsonIsReadPerAnalytic() throws Exception {
    SessionInfoApi info = Analytic.getSessionInfoApi();
    // Saved here and restored in finally, because other tests read the stored sessions.
    JSONObject saved = SessionManager.loadAnalyticJson();
    try {
      SessionManager.writeJson(new JSONObject().put("sessions", new JSONArray()
          .put(new JSONObject().put("analytic", "Other").put("session_number", 4))));
      // The array is reshaped into an object keyed by analytic, with session_day_number filled as
      // 0. With no SessionManager entry, the session number reads 0.
      assertEquals("{\"Other\":{\"session_number\":4,\"session_day_number\":0}}",
          SessionManager.getSessionsJson().toString());
      assertEquals(0, info.getSessionNumber());

      // With sessions as a string instead of an array, the sessions JSON is null and the session
      // number is -1.
      SessionManager.writeJson(new JSONObject().put("sessions", "none"));
      assertNull(SessionManager.getSessionsJson());
      assertEquals(-1, info.getSessionNumber());
    } finally {
      SessionManager.writeJson(saved);
    }
  }
}
