/*
 * Builds channel names: "USB", or per device, e.g. "USB_7" for id 7.
 */
package com.evtenex.universal.usb;

class Channels {
  public static final String GENERAL = "USB";
  public static String deviceSpecific( int deviceId )
  {
    return GENERAL + "_" + deviceId;
  }
}
