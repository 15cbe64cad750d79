/*
 * Plays JS's part against the app under Robolectric. start prints every registered module and view
 * manager, then reads the calls file line by line: it skips blank lines and # comments, runs the
 * main looper for `wait MS`, and turns any other line into a native call with JSON-array
 * arguments. After each line, report prints the calls that settled or called back and any new
 * events, so output follows the input's order. The pending lists and eventsShown carry that state
 * from one report to the next.
 */
package com.evtenex.universal;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.UIManagerModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric (the host) and plays JS's part from a calls file given as
 * -Dcalls=FILE: each line is `Module.method [json args]` or `wait MS`. Prints what it registered,
 * every promise result, callback and event, then pauses and destroys the activity.
 * Run: mvn test -Dtest=AppLauncher -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  /**
   * Calls not yet reported, index-aligned with pendingNames.
   */
  private final List<CatalystInstance.Call> pending = new ArrayList<>();
  private final List<String> pendingNames = new ArrayList<>();
  /**
   * How many bridge events are already printed; each report prints only the later ones.
   */
  private int eventsShown;

  @Test
  public void start() throws Exception {
    ReactTestApp app = ReactTestApp.start();
    for (NativeModule module : app.bridge.getNativeModules()) {
      System.out.println("module " + module.getName());
    }
    for (String view : app.bridge.getNativeModule(UIManagerModule.class).getViewManagers().keySet()) {
      System.out.println("view manager " + view);
    }
    String calls = System.getProperty("calls");
    if (calls != null) {
      for (String line : Files.readAllLines(Paths.get(calls))) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        if (line.startsWith("wait ")) {
          // Loops until the wall time passes, each round advancing the looper 10 ms and sleeping
          // 10 ms, so looper time never runs ahead of real time.
          long millis = Long.parseLong(line.substring(5).trim());
          long end = System.currentTimeMillis() + millis;
          while (System.currentTimeMillis() < end) {
            app.advance(10);
            Thread.sleep(10);
          }
        } else {
          int space = line.indexOf(' ');
          String target = space < 0 ? line : line.substring(0, space);
          // A line without a space calls with no arguments; `Printer.print ["a", 2]` gives target
          // Printer.print and the list [a, 2].
          List<Object> args = space < 0 ? new ArrayList<>() : toList(new JSONArray(line.substring(space + 1)));
          int dot = target.indexOf('.');
          System.out.println("> " + line);
          try {
            pending.add(app.bridge.callNativeMethod(target.substring(0, dot), target.substring(dot + 1), args));
            pendingNames.add(target);
          } catch (Exception e) {
            System.out.println("  threw " + e);
          }
          // Lets main-thread work posted by the call run before the report.
          app.idle();
        }
        report(app);
      }
    }
    // Ends the activity lifecycle, and the final report shows what that produced.
    app.controller.pause().stop().destroy();
    report(app);
  }

  private void report(ReactTestApp app) {
    for (int i = 0; i < pending.size(); i++) {
      CatalystInstance.Call call = pending.get(i);
      if (call.settled || !call.callbacks.isEmpty()) {
        System.out.println("  " + pendingNames.get(i) + " " + call);
        // Removing at i and then stepping back with i-- keeps the loop from skipping the entry
        // that moves into slot i.
        pending.remove(i);
        pendingNames.remove(i--);
      }
    }
    List<CatalystInstance.Event> events = app.bridge.getEvents();
    for (; eventsShown < events.size(); eventsShown++) {
      System.out.println("  event " + events.get(eventsShown));
    }
  }

  private static List<Object> toList(JSONArray array) throws Exception {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
    return list;
  }

  private static Object toJava(Object value) throws Exception {
    if (value instanceof JSONArray) return toList((JSONArray) value);
    if (value instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      JSONObject object = (JSONObject) value;
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(object.get(key)));
      }
      return map;
    }
    // JSONObject.NULL becomes Java null, and other values pass through as the JSON parser gave
    // them.
    return value == JSONObject.NULL ? null : value;
  }
}
