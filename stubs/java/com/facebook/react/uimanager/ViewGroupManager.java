// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {}
