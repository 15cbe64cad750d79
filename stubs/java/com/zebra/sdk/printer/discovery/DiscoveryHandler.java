// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk, not served here): a small working replacement
// over Android's UsbManager, with the members that this app calls.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
  void foundPrinter(DiscoveredPrinter printer);

  void discoveryFinished();

  void discoveryError(String message);
}
