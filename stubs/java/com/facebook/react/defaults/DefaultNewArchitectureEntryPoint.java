// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  /** The app runs on the bridge (old architecture). */
  public static boolean getFabricEnabled() {
    return false;
  }
}
