// Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a small
// working replacement over Android's UsbManager for CDC-ACM devices, with the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
  UsbDevice getDevice();

  List<UsbSerialPort> getPorts();
}
