// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk, not served here): a small working replacement
// over Android's UsbManager, with the members that this app calls.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
  public ConnectionException(String message) {
    super(message);
  }
}
