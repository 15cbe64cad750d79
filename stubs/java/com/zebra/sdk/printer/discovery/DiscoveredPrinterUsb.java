// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk, not served here): a small working replacement
// over Android's UsbManager, with the members that this app calls.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Arrays;

public class DiscoveredPrinterUsb extends DiscoveredPrinter {
  public final UsbDevice device;
  private final UsbManager manager;

  public DiscoveredPrinterUsb(String address, UsbManager manager, UsbDevice device) {
    super(address);
    this.manager = manager;
    this.device = device;
  }

  public Connection getConnection() {
    return new UsbConnection();
  }

  /** Bulk transfers on the first interface that has a bulk OUT and a bulk IN endpoint. */
  private class UsbConnection implements Connection {
    private static final int WRITE_TIMEOUT_MS = 5000;
    private int readTimeout = 5000;
    private UsbDeviceConnection usb;
    private UsbInterface usbInterface;
    private UsbEndpoint out;
    private UsbEndpoint in;

    @Override
    public void open() throws ConnectionException {
      if (usb != null) return;
      for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
        UsbInterface candidate = device.getInterface(i);
        out = in = null;
        for (int e = 0; e < candidate.getEndpointCount(); e++) {
          UsbEndpoint endpoint = candidate.getEndpoint(e);
          if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
          if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = endpoint;
          else in = endpoint;
        }
        if (out != null && in != null) usbInterface = candidate;
      }
      if (usbInterface == null) throw new ConnectionException("No bulk interface on " + address);
      usb = manager.openDevice(device);
      if (usb == null) throw new ConnectionException("Could not open " + address);
      if (!usb.claimInterface(usbInterface, true)) {
        close();
        throw new ConnectionException("Could not claim the interface of " + address);
      }
    }

    @Override
    public void close() {
      if (usb == null) return;
      usb.releaseInterface(usbInterface);
      usb.close();
      usb = null;
      usbInterface = null;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
      if (usb == null) throw new ConnectionException("Connection is not open");
      int offset = 0;
      while (offset < data.length) {
        int sent = usb.bulkTransfer(out, data, offset, data.length - offset, WRITE_TIMEOUT_MS);
        if (sent <= 0) throw new ConnectionException("Write to " + address + " failed");
        offset += sent;
      }
    }

    @Override
    public byte[] read() throws ConnectionException {
      if (usb == null) throw new ConnectionException("Connection is not open");
      byte[] buffer = new byte[4096];
      int received = usb.bulkTransfer(in, buffer, buffer.length, readTimeout);
      return Arrays.copyOf(buffer, Math.max(received, 0));
    }

    @Override
    public void setMaxTimeoutForRead(int maxTimeoutForRead) {
      readTimeout = maxTimeoutForRead;
    }
  }
}
