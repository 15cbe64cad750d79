// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  int getInt(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  ReadableType getType(int index);

  /** Nested HashMaps and ArrayLists; numbers as Double. */
  ArrayList<Object> toArrayList();
}
