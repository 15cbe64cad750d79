// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A bridge map in plain Java. Numbers are kept as Double, as JS has them. */
public class WritableNativeMap implements WritableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  private Object value(String name) {
    // A missing key throws IllegalArgumentException in this stub, unlike React Native, whose
    // readable map throws its NoSuchKeyException.
    if (!values.containsKey(name)) throw new IllegalArgumentException("No such key: " + name);
    return values.get(name);
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return values.get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
  @Override public double getDouble(String name) { return (Double) value(name); }
  @Override public int getInt(String name) { return ((Double) value(name)).intValue(); }
  @Override public long getLong(String name) { return ((Double) value(name)).longValue(); }
  @Override public String getString(String name) { return (String) value(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) value(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) value(name); }
  @Override public ReadableType getType(String name) { return Arguments.typeOf(value(name)); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public HashMap<String, Object> toHashMap() { return Arguments.toHashMap(values); }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, (double) value); }
  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

  @Override
  public WritableMap copy() {
    return Arguments.makeNativeMap(toHashMap());
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
