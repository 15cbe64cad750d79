// Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a small
// working replacement over Android's UsbManager for CDC-ACM devices, with the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** A CDC-ACM device: a communications interface for settings, a data interface for bytes. */
public class CdcAcmSerialDriver implements UsbSerialDriver {
  private static final int USB_RECIP_INTERFACE = 0x01;
  private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
  private static final int SET_LINE_CODING = 0x20;

  private final UsbDevice device;
  private final UsbSerialPort port = new CdcAcmSerialPort();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return Collections.singletonList(port);
  }

  private class CdcAcmSerialPort implements UsbSerialPort {
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    /**
     * Reopening in this stub claims the interfaces again and replaces the connection, unlike
     * usb-serial-for-android, whose open throws an IOException when the port is already open.
     */
    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        UsbInterface usbInterface = device.getInterface(i);
        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
          controlInterface = usbInterface;
        } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
          dataInterface = usbInterface;
        }
      }
      if (controlInterface == null || dataInterface == null) {
        throw new IOException("No CDC-ACM control and data interfaces");
      }
      for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
        UsbEndpoint endpoint = dataInterface.getEndpoint(e);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
        else writeEndpoint = endpoint;
      }
      if (!connection.claimInterface(controlInterface, true)
          || !connection.claimInterface(dataInterface, true)) {
        throw new IOException("Could not claim the CDC-ACM interfaces");
      }
      this.connection = connection;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
        throws IOException {
      byte stopBitsCode = (byte) (stopBits == STOPBITS_1 ? 0 : stopBits);
      byte[] lineCoding = {
        (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
        stopBitsCode, (byte) parity, (byte) dataBits
      };
      int result = connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0,
          controlInterface.getId(), lineCoding, lineCoding.length, 5000);
      if (result < 0) throw new IOException("SET_LINE_CODING failed");
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
      if (connection == null) throw new IOException("Port is closed");
      return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeout), 0);
    }

    /**
     * This stub sends the buffer in one bulk transfer and accepts a short count, unlike
     * usb-serial-for-android, which writes in chunks of the endpoint's packet size until every
     * byte is sent and throws on a timeout.
     */
    @Override
    public void write(byte[] src, int timeout) throws IOException {
      if (connection == null) throw new IOException("Port is closed");
      if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
        throw new IOException("Write failed");
      }
    }

    @Override
    public void close() {
      if (connection == null) return;
      connection.releaseInterface(dataInterface);
      connection.releaseInterface(controlInterface);
      connection.close();
      connection = null;
    }
  }
}
