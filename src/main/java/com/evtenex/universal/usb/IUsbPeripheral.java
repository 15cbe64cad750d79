package com.evtenex.universal.usb;

import android.hardware.usb.UsbDevice;

import com.facebook.react.bridge.WritableMap;

/**
 * Common contract for discovered USB devices; dialects produce these and UsbDialects passes them
 * to the consumer.
 */
public interface IUsbPeripheral {
  int getDeviceId();

  UsbDevice getDevice();

  String getName();

  void connect();


  void disconnect();

  void readMessage(int timeout, int interfaceIndex);

  void sendMessage(String command, int timeout, int interfaceIndex);

  void setPermission(boolean permission);

  boolean hasPermission();

  WritableMap toWritableMap();

  void startSerialStream(int interfaceIndex);


  void stopSerialStream();
}
