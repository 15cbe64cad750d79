// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.uimanager;

/** Work that runs on the UI thread after the pending view operations. */
public interface UIBlock {
  void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
