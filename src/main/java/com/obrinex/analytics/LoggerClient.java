/*
 * Turns named Rx streams into analytics events, each published with the tag "Analytic" to an
 * analytic_* provider. The constructor subscribes once to the inner log, session, ad, app and
 * policy streams, and the LoggerApi methods publish directly. Log events whose names end in "_sys"
 * are dropped, system events get "_sys" appended, and ad events get a prefix and a "_tech" or
 * "_sys" suffix chosen by postfix. Custom data is static, is shared with Analytic.setCustomData,
 * and is merged into log and system event maps only.
 */
package com.obrinex.analytics;

import android.util.Pair;

import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
class LoggerClient implements LoggerApi {

  private static final String SYS_POSTFIX = "_sys";
  private static final String TECH_POSTFIX = "_tech";

  private static Map<String, Object> customData;

  public static Map<String, Object> getCustomData() {
    return customData;
  }

  public static void setCustomData(Map<String, Object> customData) {
    LoggerClient.customData = customData;
  }

  LoggerClient() {
    SessionManager.init(Analytic.getActivity());
    subscribeInnerLogEvent();
    sdkInfo();
    adEvents();
    handleAppEvents();
    gdpr();
  }

  /**
   * Maps without "event_name" are skipped, and "map" is used only when it really is a Map. Routing
   * through publishLogEvent means the "_sys" filter applies here as well.
   */
  private void subscribeInnerLogEvent(){
    Rx.subscribe("analytic_inner_log_event")
        .doOnNext(data -> {
          if(!data.containsKey("event_name")){
            return;
          }
          if(data.containsKey("map") && (data.get("map") instanceof Map)){
            publishLogEvent("analytic_log_event", (String) data.get("event_name"), (Map<String, Object>) data.get("map"));
          } else {
            publishLogEvent("analytic_log_event", (String) data.get("event_name"));
          }
        })
            .subscribe();
  }

  /**
   * Each session_start value is paired with the versions map from the first app_json. Because
   * withLatestFrom is used, session starts that arrive before that map are dropped. For example,
   * versions {"core":"1.2"} becomes params {core="1.2"}.
   */
  private void sdkInfo() {
    Rx.subscribePublisher("session_start")
        .withLatestFrom(
            Rx.subscribe("app_json", JSONObject.class).take(1).map(appJson -> {
              JSONObject info = appJson.optJSONObject("versions");
              Map<String, String> params = new HashMap<>();
              for (int i = 0, l = info.names().length(); i < l; i++) {
                params.put(info.names().optString(i), info.optString(info.names().optString(i)));
              }
              return params;
            }), Pair::create)
        .subscribe(data ->{
          publish("analytic_custom_event", "event_name","sdk_info", "analytic", data.first, "map", data.second);
        },
            e -> {
          throw new OnErrorNotImplementedException(e);
        });
  }

  /**
   * The four ad callbacks map to the short names close, click, show and rewarded. The remaining
   * three streams carry no analytic_data and are named after themselves.
   */
  private void adEvents() {
    handleAdEvents("item_closed", "close");
    handleAdEvents("item_clicked", "click");
    handleAdEvents("item_shown", "show");
    handleAdEvents("item_rewarded", "rewarded");
    handleOtherAdEvents("skip_flow", "internet_status_on", "internet_status_off");
  }

  private void gdpr() {
    Observable.merge(Rx.subscribe("policy_accepted"), Rx.subscribe("policy_revoked"))
        .subscribe(data -> {
          String value = (String) data.get("value");
          String id = (String) data.get("id");

          Map<String, Object> map = new HashMap<>();
          map.put("policy_type", value);

          // This calls publish directly, so the "_sys" name is not filtered out the way
          // publishLogEvent would filter it.
          publish("analytic_ad_event", "event_name", id + LoggerClient.SYS_POSTFIX, "map", map);
        },
            e -> {
          throw new OnErrorNotImplementedException(e);
        });
  }

  /**
   * Every event carries "Analytic" as its second argument, followed by params as alternating keys
   * and values.
   */
  private void publish(String provider, Object... params) {
    Rx.publish(provider, "Analytic", params);
  }

  private void publishLogEvent(String provider, String eventName, Map<String, Object> data) {
    // The "_sys" suffix is reserved for system events. For example, logEvent("purchase_sys")
    // publishes nothing.
    if (!eventName.endsWith(LoggerClient.SYS_POSTFIX)) {

      publish(provider,
              "event_name", eventName,
              "map", insertCustomData(data),
              "sessions_json", SessionManager.getSessionsJson());

    }
  }

  private void publishLogEvent(String provider, String eventName) {
    if (!eventName.endsWith(LoggerClient.SYS_POSTFIX)) {
      publish(provider,
              "event_name", eventName,
              "sessions_json", SessionManager.getSessionsJson());
    }
  }


  private void publishSystem(String eventName, Map<String, Object> data) {
    // For example, app event "launch" is published as "launch_sys".
    publish("analytic_system_event",
            "event_name", eventName + LoggerClient.SYS_POSTFIX,
            "map", insertCustomData(data),
            "sessions_json", SessionManager.getSessionsJson());
  }

  private void publishSystem(String eventName) {
    publish("analytic_system_event",
            "event_name", eventName + LoggerClient.SYS_POSTFIX,
            "sessions_json", SessionManager.getSessionsJson());
  }

  private void publishAdWithMap(String eventName, Object... params) {
    // buffer(2) reads params as key/value pairs, and takeLast(1) makes the whole call publish
    // once, after every pair is folded into the map. When params is empty, nothing is buffered and
    // nothing is published.
    Observable.just(new LinkedHashMap())
        .flatMap(map -> Observable.fromArray(params)
                    .buffer(2)
                    .doOnNext(item -> {
                      // A Map value is merged into the result; any other value is stored as its
                      // String.valueOf text under its key.
                      if (item.get(1) instanceof Map) {
                        map.putAll((Map)item.get(1));
                      } else {
                        map.put(String.valueOf(item.get(0)), String.valueOf(item.get(1)));
                      }
                    })
                    .takeLast(1)
                    .map(item -> map)
        )
        .subscribe(map -> publish("analytic_ad_event", "event_name", eventName, "map", map), e -> {
          throw new OnErrorNotImplementedException(e);
        });
  }

  private void handleAdEvents(String event, String eventName) {
    // Events without analytic_data are dropped, and so are events that arrive before any
    // smartads_behaviour string. The behaviour is written into the event's own analytic_data map,
    // and that map is then what gets published.
    Rx.subscribe(event)
        .filter(data -> data.containsKey("analytic_data"))
            .withLatestFrom(Rx.subscribe("smartads_behaviour", String.class), (data, behaviour) -> {
            ((Map)data.get("analytic_data")).put("smartads_behaviour", behaviour);
            return data;
        })
            .map(data -> setAdditionSettings(eventName, data))
            .subscribe(data -> publishAdWithMap(data.first, "map", data.second.get("analytic_data")),
                e -> {
          throw new OnErrorNotImplementedException(e);
            });
  }

  private void handleOtherAdEvents(String... events) {
    for (String event : events) {
      // Each name gets its own subscription, and the suffix comes from the data's "id" and
      // "ad_kind", not from the stream name. For example, skip_flow data with id "x" and no
      // ad_kind is published as "skip_flow_sys".
      Rx.subscribe(event)
          .subscribe(data -> {
                String postfix = LoggerClient.postfix(data);

                if (data.containsKey("map") && (data.get("map") instanceof Map)) {
                  publish("analytic_ad_event", "event_name", event + postfix, "map", data.get("map"));
                } else {
                  publish("analytic_ad_event", "event_name", event + postfix);
                }

              }, e -> {
                throw new OnErrorNotImplementedException(e);
              }
          );
    }
  }

  private void handleAppEvents() {
    // App events become system events, so they get "_sys" appended and custom data merged in.
    Rx.subscribe("analytic_app_event")
        .subscribe(data -> {
          if (data.containsKey("map") && (data.get("map") instanceof Map)) {
            publishSystem((String) data.get("event_name"), (Map<String, Object>) data.get("map"));
          } else {
            publishSystem((String) data.get("event_name"));
          }
        }, e -> {
            throw new OnErrorNotImplementedException(e);
        }
          );
  }

  private Pair<String, Map<String, Object>> setAdditionSettings(String eventName, Map<String, Object> data) {
    // Worked example: eventName "show" with ad_kind "standard" becomes "ads_show_tech", and
    // "click" with ad_kind "rewarded" and a non-internet id becomes "reward_click_sys".
    eventName = ("rewarded".equals(data.get("ad_kind")) ? "reward_" : "ads_") + eventName;
    eventName += LoggerClient.postfix(data);
    return Pair.create(eventName, data);
  }

  /**
   * Returns a copy of the caller's map with the custom data added, or the caller's map itself when
   * there is none. Custom data overwrites keys with the same name.
   */
  private Map<String, Object> insertCustomData(Map<String, Object> data){
    if(LoggerClient.customData != null){
      data = new HashMap<>(data);
      for(Map.Entry<String, Object> kv : LoggerClient.customData.entrySet()){
        data.put(kv.getKey(), kv.getValue());
      }
    }
    return data;
  }

  @Override
  public void logEvent(String eventName) {
    publishLogEvent("analytic_log_event", eventName);
  }

  @Override
  public void logEvent(String eventName, Map<String, Object> data) {
    publishLogEvent("analytic_log_event", eventName, data);
  }

  @Override
  public void logRevenue(String productId, float price, int count) {
    // Revenue events skip both the session JSON and the custom data merge, unlike logEvent.
    Rx.publish("analytic_revenue_log_event",
        "Analytic",
        "product_id", productId,
        "price", price,
        "quantity", count);
  }

  @Override
  public void logRevenueWithData(String productId,
                                 float price,
                                 int count,
                                 String message,
                                 String orderId,
                                 Map<String, Object> receiptData) {
    // receiptData is published as is under "map", without the custom data merge.
    Rx.publish("analytic_revenue_log_event",
        "Analytic",
        "product_id", productId,
        "price", price,
        "quantity", count,
        "message", message,
        "order_id", orderId,
        "map", receiptData);
  }

  private static String postfix(Map<String, Object> data){
    // Returns "_tech" when ad_kind is "standard" or the id is one of the two internet status
    // values, and "_sys" otherwise.
    if((data.containsKey("ad_kind") && data.get("ad_kind").equals("standard")) ||
            (data.get("id").equals("internet_status_on") || data.get("id").equals("internet_status_off"))){
      return LoggerClient.TECH_POSTFIX;
    }else{
      return LoggerClient.SYS_POSTFIX;
    }
  }

}
