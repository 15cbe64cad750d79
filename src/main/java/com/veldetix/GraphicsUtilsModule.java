/*
 * A React Native JSI module that loads the native graphics library and passes the given jsiPtr to
 * native initialization; the constructor triggers this immediately.
 */
package com.veldetix;

import com.facebook.react.bridge.JSIModule;

public class GraphicsUtilsModule implements JSIModule {

  private long jsiPtr;

  public GraphicsUtilsModule(long jsiPtr) {
    this.jsiPtr = jsiPtr;
    initialize();
  }

  @Override
  public void initialize() {
    System.loadLibrary("graphics");
    initialize(jsiPtr, "dne");
  }

  @Override
  public void onCatalystInstanceDestroy() {}

  private static native void initialize(
    long jsiPtr,
    String docDirPath
  );
}
