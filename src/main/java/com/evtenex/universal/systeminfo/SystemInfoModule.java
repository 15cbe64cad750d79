/*
 * Lets JS read, as "SystemInfo", the epoch time of the activity's latest resume, held in a static
 * field.
 */
package com.evtenex.universal.systeminfo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SystemInfoModule extends ReactContextBaseJavaModule {
  /** Epoch milliseconds of the activity's latest resume; MainActivity sets it. */
  public static long mResumeTime;

  public SystemInfoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "SystemInfo";
  }

  @ReactMethod
  public void getResumeTime(Promise promise) {
    // Sent as a double, which holds epoch milliseconds exactly because they stay below 2^53.
    promise.resolve((double) mResumeTime);
  }
}
