// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk, not served here): a small working replacement
// over Android's UsbManager, with the members that this app calls.
package com.zebra.sdk.printer.discovery;

public abstract class DiscoveredPrinter {
  public final String address;

  protected DiscoveredPrinter(String address) {
    this.address = address;
  }
}
