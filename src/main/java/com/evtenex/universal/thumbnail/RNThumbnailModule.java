package com.evtenex.universal.thumbnail;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Registered by JoltPackage under "RNThumbnail"; nothing in the app calls more than its constructor. */
public class RNThumbnailModule extends ReactContextBaseJavaModule {
  public RNThumbnailModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNThumbnail";
  }
}
