// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** The views that JS created, by tag. Used on the UI thread only. */
public class NativeViewHierarchyManager {
  final Map<Integer, View> views = new HashMap<>();

  public View resolveView(int tag) {
    View view = views.get(tag);
    if (view == null) {
      throw new IllegalViewOperationException(
          "Trying to resolve view with tag " + tag + " which doesn't exist");
    }
    return view;
  }
}
