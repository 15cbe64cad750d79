/*
 * Lets JavaScript pin the current activity to the screen axis it is in now, and release that lock
 * again. Both methods act on whichever activity is current and do nothing when there is none.
 */
package com.evtenex.universal.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class Orientation extends ReactContextBaseJavaModule {
  public static final String NAME = "Orientation";

  public Orientation(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Lock the current orientation.
   */
  @ReactMethod
  public void lockOrientation() {
    Activity activity = getCurrentActivity();

    if (activity == null) {
      return;
    }

    // The configuration gives the axis the screen is in now; any value other than landscape or
    // portrait leaves the requested orientation as it was.
    int orientation = activity
      .getResources()
      .getConfiguration().orientation;

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Sensor landscape still allows a 180-degree turn within landscape, so the lock fixes the
      // axis, not the exact rotation.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  /**
   * Unlock the current orientation.
   */
  @ReactMethod
  public void unlockOrientation() {
    Activity activity = getCurrentActivity();

    if (activity != null) {
      // SENSOR lets every orientation follow the device sensor again, replacing any lock set by
      // lockOrientation.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }
}
