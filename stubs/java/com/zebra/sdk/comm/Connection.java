// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk, not served here): a small working replacement
// over Android's UsbManager, with the members that this app calls.
package com.zebra.sdk.comm;

/** A connection to a printer. */
public interface Connection {
  void open() throws ConnectionException;

  void close() throws ConnectionException;

  void write(byte[] data) throws ConnectionException;

  /** The bytes that the printer sends within the read timeout; empty when it sends none. */
  byte[] read() throws ConnectionException;

  void setMaxTimeoutForRead(int maxTimeoutForRead);
}
