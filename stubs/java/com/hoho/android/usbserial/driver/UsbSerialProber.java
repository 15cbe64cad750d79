// Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a small
// working replacement over Android's UsbManager for CDC-ACM devices, with the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
  public static UsbSerialProber getDefaultProber() {
    return new UsbSerialProber();
  }

  /** A driver for each attached device that has a CDC-ACM (communications) interface. */
  public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
    List<UsbSerialDriver> drivers = new ArrayList<>();
    for (UsbDevice device : manager.getDeviceList().values()) {
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
          drivers.add(new CdcAcmSerialDriver(device));
          break;
        }
      }
    }
    return drivers;
  }
}
