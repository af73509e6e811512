/*
 * Counts app sessions per analytic name and keeps the counts in one JSON string in
 * SharedPreferences. init turns activity lifecycle callbacks into background and foreground
 * events, and turns the first activity and each return after ten seconds away into a session
 * start. Each start is a read-modify-write of the JSON: add the name's entry if absent, zero the
 * day counters on a new date, bump the counters, store.
 */
package com.obrinex.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager implements SessionInfoApi {

  public static final String SESSION_MANAGER = "SessionManager";
  public static final String APP_BACKGROUND = "app_background";
  public static final String APP_FOREGROUND = "app_foreground";
  public static final String SESSION_START = "session_start";
  public static final String FIRST_LAUNCH_EVENT = "first_launch_event";
  public static final String SESSION_NUMBER = "session_number";
  public static final String SESSION_DAY_NUMBER = "session_day_number";
  private static final String TODAY = "today";
  private static final String SESSIONS = "sessions";
  private static final String ANALYTIC = "analytic";
  private static final String ANALYTIC_JSON = "analytic_json";
  /**
   * Template read whenever nothing is stored yet: first launch pending, no date, and one
   * SESSION_MANAGER entry with both counters at 0.
   */
  private final static String defaultAnalyticJson = "{\n" +
      "\t\"first_launch\": true,\n" +
      "\t\"today\": \"\",\n" +
      "\t\"sessions\": [{\n" +
      "\t\t\"analytic\": \"" + SESSION_MANAGER + "\",\n" +
      "\t\t\"session_number\": 0,\n" +
      "\t\t\"session_day_number\": 0\n" +
      "\t}]\n" +
      "}";
  private static final String APP_INSTALL_PREF = "app_install";
  private static final String FIRST_LAUNCH = "first_launch";

  private static BehaviorSubject<Integer> innerSessionNumber = BehaviorSubject.create();
  private static BehaviorSubject<Integer> innerSessionDayNumber = BehaviorSubject.create();
  private static BehaviorSubject<Long> innerSessionStartTime = BehaviorSubject.create();

  /**
   * Null until init receives its first activity; every JSON read and write goes through it.
   */
  private static SharedPreferences sharedPreferences;

  /**
   * Maps each analytic name to its two counters, missing counters reading as 0; the template
   * yields {"SessionManager":{"session_number":0,"session_day_number":0}}. A repeated name keeps
   * its last entry. Returns null on a parse failure or while sharedPreferences is null.
   */
  static JSONObject getSessionsJson() {
    try {
      JSONObject result = new JSONObject();
      JSONArray json = new JSONObject(sharedPreferences.getString(ANALYTIC_JSON, defaultAnalyticJson))
          .getJSONArray(SESSIONS);
      int length = json.length();
      for (int i = 0; i < length; i++) {
        JSONObject jObj = json.getJSONObject(i);
        JSONObject sessionInfo = new JSONObject();
        sessionInfo
            .put(SESSION_NUMBER, jObj.optInt(SESSION_NUMBER, 0))
            .put(SESSION_DAY_NUMBER, jObj.optInt(SESSION_DAY_NUMBER, 0));
        result.put(jObj.getString(ANALYTIC), sessionInfo);
      }
      return result;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    } catch (NullPointerException e) {
      e.printStackTrace();
      return null;
    }
  }

  static JSONObject loadAnalyticJson() throws Exception {
    return new JSONObject(sharedPreferences.getString(ANALYTIC_JSON, defaultAnalyticJson));
  }

  private static Single<JSONObject> readJson() {
    // The callable runs on the subscribing thread; observeOn only moves later operators to the io
    // scheduler.
    return Single.fromCallable(() -> loadAnalyticJson()).observeOn(Schedulers.io());
  }

  static void writeJson(JSONObject json) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // the next read sees the new JSON.
    sharedPreferences.edit().putString(ANALYTIC_JSON, json.toString()).apply();
  }

  static void init(BehaviorSubject<Activity> appActivityObservable) {
    handleAppLifecycle();
    // concatMap handles one session start at a time, so each read-modify-write is stored before
    // the next one reads.
    Rx.subscribePublisher(SESSION_START)
        .concatMap(
            s ->
                readJson()
                    .map(json -> Pair.create(json, s))
                    .flatMap(p -> analyticExist(p))
                    .flatMap(p -> firstLaunchOfDay(p))
                    .flatMap(p -> incSessionNumbers(p))
                    .toObservable()
                    .map(p -> p.first)
        )
        .subscribe(json -> writeJson(json), e -> {
          throw new OnErrorNotImplementedException(e);
        });

    // The first activity sets sharedPreferences before firstLaunchAfterInstall or any JSON access.
    // switchMap restarts the timer on each background: background at 0 s and foreground at 4 s
    // starts nothing; a foreground at 25 s arrives after the timer fired and starts a session.
    appActivityObservable
        .take(1)
        .doOnNext(app -> sharedPreferences = app.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE))
        .doOnNext(app -> firstLaunchAfterInstall())
        .concatWith(
            Rx
                .subscribeToLifecycle(APP_BACKGROUND)
                // новая сессия начинается, только если приложение было свёрнуто не меньше 10 секунд
                .switchMap(a -> Observable
                    .timer(10, TimeUnit.SECONDS)
                    .takeUntil(Rx.subscribeToLifecycle(APP_FOREGROUND))
                    .flatMap(f -> Rx.subscribeToLifecycle(APP_FOREGROUND)))
        )
        .doOnNext(app -> recordSessionStart(app))
        .subscribe(app -> publishSessionStart(app),
            e -> {
              throw new OnErrorNotImplementedException(e);
            });
  }

  static void recordSessionStart(Activity app) throws Exception {
    // Stores the start time in milliseconds for getSessionDuration; it runs before
    // publishSessionStart, so the duration restarts before the counters change.
    innerSessionStartTime.onNext(new Date().getTime());
  }

  static void publishSessionStart(Activity app) throws Exception {
    // The published name SESSION_MANAGER is the entry the two counter getters look up.
    Rx.publish(SESSION_START, SESSION_MANAGER);
  }

  private static void handleAppLifecycle() {
    // For each paused activity, ambArray keeps whichever source signals first: a stop of that same
    // activity before any resume, or a resume of a different activity; take(1) stops after one
    // item, published as APP_BACKGROUND.
    ActivityCallback.onPaused.flatMap(
        appActivity ->
            Observable.ambArray(
                ActivityCallback.onStop.takeUntil(ActivityCallback.onResumed).filter(stopped -> stopped == appActivity),
                ActivityCallback.onResumed.filter(newApp -> appActivity != newApp))
                .take(1))
        .subscribe(resumedActivity -> Rx.publish(APP_BACKGROUND, SESSION_MANAGER, resumedActivity),
        e -> {
          throw new OnErrorNotImplementedException(e);
        });

    // Each background waits for the next resumed activity and reports it as APP_FOREGROUND on the
    // computation scheduler.
    Rx.subscribe(APP_BACKGROUND)
        .flatMap(v -> ActivityCallback.onResumed.take(1))
        .observeOn(Schedulers.computation())
        .subscribe(resumedActivity -> Rx.publish(APP_FOREGROUND, SESSION_MANAGER, resumedActivity),
            e -> {
              throw new OnErrorNotImplementedException(e);
            });
  }

  /**
   * A missing flag reads as true. The flag is stored as false before the event is published, so
   * the event fires once per stored state. Blocks until stored, so that the first session start
   * reads the flag as written.
   */
  private static void firstLaunchAfterInstall() {
    readJson()
        .toObservable()
        .filter(json -> json.optBoolean(FIRST_LAUNCH, true))
        .flatMap(
            json -> Observable.fromCallable(() -> json.put(FIRST_LAUNCH, false)))
        .doOnNext(json -> writeJson(json))
        .blockingSubscribe(json -> Rx.publish(FIRST_LAUNCH_EVENT, SESSION_MANAGER),
            e -> {
              throw new OnErrorNotImplementedException(e);
            });
  }

  /**
   * Mutates the JSON in place: if no entry carries the name, appends one with both counters at 0,
   * so incSessionNumbers finds an entry to bump.
   */
  static Single<Pair<JSONObject, String>> analyticExist(Pair<JSONObject, String> jsonAnalyticNamePair) {
    return Single
        .fromCallable(() -> {
          JSONArray sessionsJson = jsonAnalyticNamePair.first.getJSONArray(SESSIONS);
          int size = sessionsJson.length();
          boolean analyticFound = false;
          for (int i = 0; i < size; i++) {
            if (sessionsJson
                .getJSONObject(i)
                .getString(ANALYTIC)
                .equals(jsonAnalyticNamePair.second)) {
              analyticFound = true;
              break;
            }
          }
          if (!analyticFound) {
            jsonAnalyticNamePair.first.getJSONArray(SESSIONS)
                .put(
                    new JSONObject()
                        .put(ANALYTIC, jsonAnalyticNamePair.second)
                        .put(SESSION_NUMBER, 0)
                        .put(SESSION_DAY_NUMBER, 0));
          }
          return jsonAnalyticNamePair;
        });
  }

  static Single<Pair<JSONObject, String>> firstLaunchOfDay(Pair<JSONObject, String> jsonAnalyticNamePair) {
    // The date is compared at call time but the update runs on subscription. A new date zeroes the
    // day counter of every entry, not only this name's.
    if (!jsonAnalyticNamePair.first.optString(TODAY, "").equals(getCurDayMonthYear())) {
      return Single
          .fromCallable(() -> {
            jsonAnalyticNamePair.first.put(TODAY, getCurDayMonthYear());
            JSONArray sessionsJson =
                jsonAnalyticNamePair.first.getJSONArray(SESSIONS);
            int size = sessionsJson.length();
            for (int i = 0; i < size; i++) {
              sessionsJson
                  .getJSONObject(i)
                  .put(SESSION_DAY_NUMBER, 0);
            }
            return jsonAnalyticNamePair;
          });
    } else {
      return Single.just(jsonAnalyticNamePair);
    }
  }

  /**
   * Calendar.MONTH is zero-based, so the 5th of January in year Y gives "5|0|Y".
   */
  private static String getCurDayMonthYear() {
    Date date = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH);
    int year = calendar.get(Calendar.YEAR);
    return String.format("%s|%s|%s", day, month, year);
  }

  /**
   * An entry at 3 sessions and 1 that day becomes 4 and 2; after a day change it becomes 4 and 1.
   * The template's empty date forces that reset on the very first start, giving 1 and 1.
   */
  static Single<Pair<JSONObject, String>> incSessionNumbers(Pair<JSONObject, String> jsonAnalyticNamePair) {
    return Single
        .fromCallable(() -> {
          JSONArray sessionsJson =
              jsonAnalyticNamePair.first.getJSONArray(SESSIONS);
          int size = sessionsJson.length();
          for (int i = 0; i < size; i++) {
            JSONObject sessions = sessionsJson.getJSONObject(i);
            if (sessions.getString(ANALYTIC)
                .equals(jsonAnalyticNamePair.second)) {
              sessions.put(SESSION_NUMBER, sessions.optInt(SESSION_NUMBER, 0) + 1)
                  .put(SESSION_DAY_NUMBER,
                      sessions.optInt(SESSION_DAY_NUMBER, 0) + 1);
            }
          }
          return jsonAnalyticNamePair;
        });
  }

  /**
   * Blocks the caller while reading the SESSION_MANAGER entry's total count; returns -1 if reading
   * or parsing fails and 0 if no entry matches.
   */
  @Override
  public int getSessionNumber() {
    return readJson()
        .toObservable()
        .map(json -> json.getJSONArray(SESSIONS))
        .flatMap(
            a ->
                Observable
                    .range(0, a.length())
                    .map(i -> a.getJSONObject(i)))
        .filter(jsonObject -> SESSION_MANAGER.equals(jsonObject.optString(ANALYTIC)))
        .firstElement()
        .map(jsonObject -> jsonObject.optInt(SESSION_NUMBER, 0))
        .onErrorReturnItem(-1)
        .defaultIfEmpty(0)
        .blockingGet();
  }

  /**
   * Same lookup and fallbacks as getSessionNumber, returning the sessions started since the stored
   * date last changed.
   */
  @Override
  public int getSessionDayNumber() {
    return readJson()
        .toObservable()
        .map(json -> json.getJSONArray(SESSIONS))
        .flatMap(
            a ->
                Observable
                    .range(0, a.length())
                    .map(i -> a.getJSONObject(i)))
        .filter(jsonObject -> SESSION_MANAGER.equals(jsonObject.optString(ANALYTIC)))
        .firstElement()
        .map(jsonObject -> jsonObject.optInt(SESSION_DAY_NUMBER, 0))
        .onErrorReturnItem(-1)
        .defaultIfEmpty(0)
        .blockingGet();
  }

  /**
   * Whole seconds since the latest start, truncated: 125,900 ms gives 125. A start must already be
   * recorded, since unboxing the subject's null value throws NullPointerException.
   */
  @Override
  public long getSessionDuration() {
    Long value = innerSessionStartTime.getValue();
    return (new Date().getTime() - value) / 1000;
  }
}
