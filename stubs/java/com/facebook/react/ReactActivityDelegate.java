// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react;

import android.os.Bundle;

import com.facebook.react.uimanager.UIManagerModule;

/** Runs the app's React instance for one ReactActivity. */
public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;
  private ReactRootView rootView;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  /** Makes the React context and shows the root view that the component's views go into. */
  protected void onCreate(Bundle savedInstanceState) {
    rootView = new ReactRootView(activity);
    getReactInstanceManager()
        .createReactContextIfNeeded()
        .getNativeModule(UIManagerModule.class)
        .addRootView(rootView);
    activity.setContentView(rootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onPause() {
    getReactInstanceManager().onHostPause();
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy();
  }

  /** JS has no back handler here, so back goes to the activity's default handling. */
  public boolean onBackPressed() {
    activity.invokeDefaultOnBackPressed();
    return true;
  }
}
