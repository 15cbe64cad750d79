// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds bridge maps and arrays, and turns JS values (numbers, strings, maps, lists) into them. */
public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  public static WritableMap makeNativeMap(Map<String, ?> values) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      map.values.put(entry.getKey(), fromJava(entry.getValue()));
    }
    return map;
  }

  public static WritableArray makeNativeArray(List<?> values) {
    WritableNativeArray array = new WritableNativeArray();
    for (Object value : values) {
      array.values.add(fromJava(value));
    }
    return array;
  }

  /** A JS value as the bridge holds it: numbers as Double, maps and lists as bridge types. */
  static Object fromJava(Object value) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Map) return makeNativeMap((Map<String, ?>) value);
    if (value instanceof List) return makeNativeArray((List<?>) value);
    return value;
  }

  /**
   * A JS value (Number, String, Boolean, Map, List or null) or a bridge value, as the given
   * parameter type of a @ReactMethod or @ReactProp.
   */
  public static Object fromJS(Object value, Class<?> type) {
    Object bridgeValue = fromJava(value);
    if (bridgeValue == null) return null;
    if (type == int.class || type == Integer.class) return ((Double) bridgeValue).intValue();
    if (type == long.class || type == Long.class) return ((Double) bridgeValue).longValue();
    if (type == float.class || type == Float.class) return ((Double) bridgeValue).floatValue();
    return bridgeValue;
  }

  /** A bridge value as plain Java: maps to HashMap, arrays to ArrayList. */
  static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    if (value instanceof Number) return ((Number) value).doubleValue();
    return value;
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  static HashMap<String, Object> toHashMap(Map<String, Object> values) {
    HashMap<String, Object> result = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      result.put(entry.getKey(), toJava(entry.getValue()));
    }
    return result;
  }

  static ArrayList<Object> toArrayList(List<Object> values) {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : values) {
      result.add(toJava(value));
    }
    return result;
  }
}
