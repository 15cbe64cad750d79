package com.evtenex.universal.wifiinfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Registered by JoltPackage under "WifiInfo"; nothing in the app calls more than its constructor. */
public class WifiInfo extends ReactContextBaseJavaModule {
  public WifiInfo(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "WifiInfo";
  }
}
