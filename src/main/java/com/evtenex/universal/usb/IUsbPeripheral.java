/*
 * Common contract for a USB peripheral of any dialect: identity and device access, permission
 * state, connect and disconnect, interface-indexed reads and sends with timeouts, serial stream
 * control and a React Native map form.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbDevice;

import com.facebook.react.bridge.WritableMap;

public interface IUsbPeripheral {
  int getDeviceId();

  UsbDevice getDevice();

  String getName();

  void connect();


  void disconnect();

  void readMessage(int interfaceIndex, int timeout);

  void sendMessage(String command, int interfaceIndex, int timeout);

  void setPermission(boolean permission);

  boolean hasPermission();

  WritableMap toWritableMap();

  void startSerialStream(int baudRate);


  void stopSerialStream();
}
