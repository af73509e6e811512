/*
 * Static entry point to the analytics components: class initialisation creates one SessionManager,
 * one LoggerClient and one UserProperties, and hands them out through their interfaces. Building
 * the LoggerClient sets up its stream subscriptions and passes the activity stream inherited from
 * Wrapper to SessionManager.init.
 */
package com.obrinex.analytics;

import android.app.Activity;

import com.obrinex.rxbase.Wrapper;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

public class Analytic extends Wrapper {

  public static final String ANALYTIC_USER_PROPERTIES = "analytic_user_properties";
  public static final String TAG = "eco-analytic-base";
  public static final String ANALYTIC = "analytic";
  public static final String AD_NET = "ad_net";
  public static final String EVENT_PARAMS_INIT = "event_params_init";
  public static final String SESSIONS_JSON = "sessions_json";

  private static SessionManager sessionManager = new SessionManager();
  private static LoggerClient loggerClient = new LoggerClient();
  private static UserPropertiesApi userPropertiesApi = new UserProperties();

  public static SessionInfoApi getSessionInfoApi() {
    return sessionManager;
  }

  public static LoggerApi getLoggerApi() {
    return loggerClient;
  }

  public static UserPropertiesApi getUserPropertiesApi() {
    return userPropertiesApi;
  }

  /**
   * A null map is ignored, so earlier custom data stays in place. A non-null map is stored by
   * reference and merged into every later log and system event map.
   */
  public static void setCustomData(Map<String, Object> customData) {
    if (customData != null) {
        LoggerClient.setCustomData(customData);
    }
  }

  static BehaviorSubject<Activity> getActivity(){
    return Wrapper.activity;
  }
}
