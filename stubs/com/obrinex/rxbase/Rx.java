/*
 * Stand-in for the maker's com.obrinex.rxbase library, which no registry serves: an in-process
 * event bus keyed by provider name. A publish reaches the provider's subscribers of the moment;
 * nothing is replayed.
 */
package com.obrinex.rxbase;

import android.app.Activity;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Rx {

  private static final Map<String, Subject<Message>> providers = new ConcurrentHashMap<>();

  private Rx() {
  }

  private static final class Message {
    final String publisher;
    final Object[] params;

    Message(String publisher, Object[] params) {
      this.publisher = publisher;
      this.params = params;
    }
  }

  private static Subject<Message> provider(String name) {
    return providers.computeIfAbsent(name, n -> PublishSubject.<Message>create().toSerialized());
  }

  public static void publish(String provider, String publisher, Object... params) {
    provider(provider).onNext(new Message(publisher, params));
  }

  /** The params read as key/value pairs. */
  public static Observable<Map<String, Object>> subscribe(String provider) {
    return provider(provider).map(message -> {
      Map<String, Object> data = new HashMap<>();
      for (int i = 0; i + 1 < message.params.length; i += 2) {
        data.put(String.valueOf(message.params[i]), message.params[i + 1]);
      }
      return data;
    });
  }

  /** The first param as the given type. */
  public static <T> Observable<T> subscribe(String provider, Class<T> type) {
    return provider(provider).map(message -> type.cast(message.params[0]));
  }

  public static Observable<String> subscribePublisher(String provider) {
    return provider(provider).map(message -> message.publisher);
  }

  public static Observable<Activity> subscribeToLifecycle(String provider) {
    return subscribe(provider, Activity.class);
  }
}
