// Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a small
// working replacement over Android's UsbManager for CDC-ACM devices, with the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
  int STOPBITS_1 = 1;
  int PARITY_NONE = 0;

  void open(UsbDeviceConnection connection) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  /** Reads into dest within timeout ms; returns the count, 0 when nothing came. */
  int read(byte[] dest, int timeout) throws IOException;

  void write(byte[] src, int timeout) throws IOException;

  void close() throws IOException;
}
