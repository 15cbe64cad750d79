/*
 * Gives JS the "CrashHandler" module. Its constructor initialises CrashHandler with the
 * application context, so that happens when the bridge creates the module, and each method passes
 * straight to the static CrashHandler call of the same name.
 */
package com.evtenex.universal.crash;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/** The bridge to CrashHandler: installs it and lets JS set the metadata of crash logs. */
public class CrashHandlerModule extends ReactContextBaseJavaModule {
  public CrashHandlerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    CrashHandler.initialize(reactContext.getApplicationContext());
  }

  @Override
  public String getName() {
    return "CrashHandler";
  }

  @ReactMethod
  public void setMetadata(ReadableMap map) {
    CrashHandler.setMetadata(map);
  }

  @ReactMethod
  public void clearMetadata() {
    CrashHandler.clearMetadata();
  }

  @ReactMethod
  public void getMetadata(String key, Promise promise) {
    // Resolves with whatever CrashHandler returns for the key.
    promise.resolve(CrashHandler.getMetadata(key));
  }

  @ReactMethod
  public void setIsTestCrash(boolean value) {
    CrashHandler.setIsTestCrash(value);
  }
}
