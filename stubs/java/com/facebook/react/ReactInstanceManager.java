// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/** Makes the React context with every package's native modules and view managers. */
public class ReactInstanceManager {
  private final Context applicationContext;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    this.applicationContext = applicationContext;
    this.packages = packages;
  }

  public synchronized ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public synchronized ReactApplicationContext createReactContextIfNeeded() {
    if (currentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(applicationContext);
      List<NativeModule> modules = new ArrayList<>();
      List<ViewManager> viewManagers = new ArrayList<>();
      for (ReactPackage reactPackage : packages) {
        modules.addAll(reactPackage.createNativeModules(context));
        viewManagers.addAll(reactPackage.createViewManagers(context));
      }
      modules.add(new UIManagerModule(context, viewManagers));
      context.initializeWithInstance(new CatalystInstance(modules));
      currentReactContext = context;
    }
    return currentReactContext;
  }

  /**
   * These three lifecycle calls build the context when none exists, unlike React Native, where
   * they only move the lifecycle of a context that already exists.
   */
  public void onHostResume(Activity activity) {
    createReactContextIfNeeded().onHostResume(activity);
  }

  public void onHostPause() {
    createReactContextIfNeeded().onHostPause();
  }

  public void onHostDestroy() {
    createReactContextIfNeeded().onHostDestroy();
  }
}
