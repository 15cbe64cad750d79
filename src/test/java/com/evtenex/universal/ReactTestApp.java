package com.evtenex.universal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts the app as Android does and plays the JS side for tests. */
public final class ReactTestApp {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final ReactContext context;
  public final CatalystInstance bridge;

  private ReactTestApp(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.context = activity.getReactInstanceManager().getCurrentReactContext();
    this.bridge = context.getCatalystInstance();
  }

  /** MainApplication, then MainActivity through resume. */
  public static ReactTestApp start() {
    ReactTestApp app = new ReactTestApp(Robolectric.buildActivity(MainActivity.class).setup());
    app.idle();
    return app;
  }

  /** JS calls Module.method(args); numbers are given as JS has them. */
  public CatalystInstance.Call call(String module, String method, Object... args) {
    try {
      CatalystInstance.Call call = bridge.callNativeMethod(module, method, Arrays.asList(args));
      idle();
      return call;
    } catch (Exception e) {
      throw new AssertionError(module + "." + method + " threw", e);
    }
  }

  /** Waits until the call's promise settles or a callback is invoked. */
  public CatalystInstance.Call settled(CatalystInstance.Call call) {
    waitFor(() -> call.settled || !call.callbacks.isEmpty(), 5000);
    return call;
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper's clock forward. */
  public void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  public List<CatalystInstance.Event> events(String name) {
    List<CatalystInstance.Event> found = new ArrayList<>();
    for (CatalystInstance.Event event : bridge.getEvents()) {
      if (event.name.equals(name)) found.add(event);
    }
    return found;
  }

  /** The first event on `name` whose payload's "type" is `type`, waiting for worker threads. */
  public CatalystInstance.Event awaitEvent(String name, String type) {
    return awaitEvent(name, e -> e.data instanceof Map && type.equals(((Map<?, ?>) e.data).get("type")));
  }

  public CatalystInstance.Event awaitEvent(String name, Predicate<CatalystInstance.Event> match) {
    CatalystInstance.Event[] found = new CatalystInstance.Event[1];
    waitFor(() -> {
      for (CatalystInstance.Event event : events(name)) {
        if (match.test(event)) {
          found[0] = event;
          return true;
        }
      }
      return false;
    }, 5000);
    return found[0];
  }

  /** The events on `name` of one channel (the "channel" key) and "type". */
  public List<CatalystInstance.Event> channelEvents(String name, String channel, String type) {
    List<CatalystInstance.Event> found = new ArrayList<>();
    for (CatalystInstance.Event event : events(name)) {
      Map<?, ?> data = (Map<?, ?>) event.data;
      if (channel.equals(data.get("channel")) && type.equals(data.get("type"))) found.add(event);
    }
    return found;
  }

  /** The "type" of the latest event on the channel. */
  public String lastType(String channel) {
    List<CatalystInstance.Event> events = events(channel);
    return (String) ((Map<?, ?>) events.get(events.size() - 1).data).get("type");
  }

  /** The "payload" of the latest event on the channel. */
  public Map<String, Object> lastPayload(String channel) {
    List<CatalystInstance.Event> events = events(channel);
    return payload(events.get(events.size() - 1));
  }

  /** Runs the main looper along with real time until the condition holds; fails after the limit. */
  public void waitFor(BooleanSupplier condition, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      advance(10);
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A private field of the app's own objects, for state that only a device would show. */
  public static Object field(Object target, String name) {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("No field " + name);
  }

  /** A JS object: map("key", value, ...). */
  public static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> payload(CatalystInstance.Event event) {
    return (Map<String, Object>) ((Map<String, Object>) event.data).get("payload");
  }
}
