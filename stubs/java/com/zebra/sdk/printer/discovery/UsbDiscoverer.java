// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk, not served here): a small working replacement
// over Android's UsbManager, with the members that this app calls.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDiscoverer {
  static final int ZEBRA_VENDOR_ID = 0x0A5F;

  /** Reports each attached Zebra device, then the end of discovery, before it returns. */
  public static void findPrinters(UsbManager manager, DiscoveryHandler handler) {
    for (UsbDevice device : manager.getDeviceList().values()) {
      if (device.getVendorId() == ZEBRA_VENDOR_ID) {
        handler.foundPrinter(new DiscoveredPrinterUsb(device.getDeviceName(), manager, device));
      }
    }
    handler.discoveryFinished();
  }
}
