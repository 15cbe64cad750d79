// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/** The context that modules and views get: the native modules, the JS side and the host's lifecycle. */
public class ReactContext extends ContextWrapper {
  private enum LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners =
      new CopyOnWriteArraySet<>();
  private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private CatalystInstance catalystInstance;
  private WeakReference<Activity> currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(CatalystInstance instance) {
    catalystInstance = instance;
  }

  public CatalystInstance getCatalystInstance() {
    return catalystInstance;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return catalystInstance.getJSModule(jsInterface);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    return catalystInstance.getNativeModule(nativeModuleInterface);
  }

  /** A listener added while the host is resumed gets onHostResume at once. */
  public void addLifecycleEventListener(final LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
    if (lifecycleState == LifecycleState.RESUMED) {
      if (UiThreadUtil.isOnUiThread()) {
        listener.onHostResume();
      } else {
        UiThreadUtil.runOnUiThread(listener::onHostResume);
      }
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity == null ? null : currentActivity.get();
  }

  public void onHostResume(Activity activity) {
    lifecycleState = LifecycleState.RESUMED;
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }
}
