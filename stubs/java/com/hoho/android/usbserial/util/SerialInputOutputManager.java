// Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a small
// working replacement over Android's UsbManager for CDC-ACM devices, with the members this app calls.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/** Reads a serial port on its own thread and hands what it reads to a listener. */
public class SerialInputOutputManager implements Runnable {
  private static final int READ_TIMEOUT_MS = 200;

  public interface Listener {
    void onNewData(byte[] data);

    void onRunError(Exception e);
  }

  private final UsbSerialPort port;
  private final Listener listener;
  private volatile boolean running;

  public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
    this.port = port;
    this.listener = listener;
  }

  public void start() {
    running = true;
    new Thread(this, "SerialInputOutputManager").start();
  }

  /** The reader thread ends after its current read. */
  public void stop() {
    running = false;
  }

  @Override
  public void run() {
    byte[] buffer = new byte[4096];
    try {
      while (running) {
        int length = port.read(buffer, READ_TIMEOUT_MS);
        if (length > 0 && running) {
          listener.onNewData(Arrays.copyOf(buffer, length));
        }
      }
    } catch (IOException e) {
      running = false;
      listener.onRunError(e);
    }
  }
}
