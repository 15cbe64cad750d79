package com.evtenex.universal.sshSftpClient;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Registered by JoltPackage under "SshSftpClient"; nothing in the app calls more than its constructor. */
public class SshSftpClientModule extends ReactContextBaseJavaModule {
  public SshSftpClientModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "SshSftpClient";
  }
}
