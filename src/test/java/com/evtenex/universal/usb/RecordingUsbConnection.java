/*
 * Stands in for the device side of every USB connection in a test, with static state shared by all
 * connections until reset clears it. Tests read what was sent through sentBytes, feed replies by
 * queuing arrays in toReceive, and set failWrites or read closed to drive and observe error and
 * shutdown paths. The bulkInterface and device helpers build the objects a USB manager shadow can
 * report, with endpoint addresses that give one OUT and one IN direction.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The USB device side for tests: bulk OUT transfers are recorded, bulk IN transfers are served
 * from a queue (-1 when nothing comes within the timeout), control transfers are recorded.
 */
@Implements(UsbDeviceConnection.class)
public class RecordingUsbConnection extends ShadowUsbDeviceConnection {
  /**
   * Every write, read and reset holds this buffer's lock, so a test never reads bytes that are
   * only partly appended.
   */
  public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  public static final LinkedBlockingQueue<byte[]> toReceive = new LinkedBlockingQueue<>();
  public static final List<byte[]> controlTransfers = new ArrayList<>();
  /**
   * When set, OUT transfers report -1 and record nothing.
   */
  public static volatile boolean failWrites;
  public static volatile boolean closed;

  public static void reset() {
    synchronized (sent) {
      sent.reset();
    }
    toReceive.clear();
    controlTransfers.clear();
    failWrites = false;
    closed = false;
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  public static byte[] sentBytes() {
    synchronized (sent) {
      return sent.toByteArray();
    }
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    // The offset-less form delegates with offset 0 so both forms record alike.
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    // Direction comes from the endpoint address bit 0x80: 0x01 is OUT, 0x81 is IN.
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      if (failWrites) return -1;
      synchronized (sent) {
        sent.write(buffer, offset, length);
      }
      return length;
    }
    try {
      // A timeout of zero or less still waits 1 ms rather than returning at once.
      byte[] data = toReceive.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
      if (data == null) return -1;
      // The whole queued array is copied at the offset and its length returned.
      System.arraycopy(data, 0, buffer, offset, data.length);
      return data.length;
    } catch (InterruptedException e) {
      // An interrupted wait counts as nothing received.
      return -1;
    }
  }

  @Implementation
  @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    // A clone is stored so later changes to the caller's buffer do not alter the record.
    controlTransfers.add(buffer.clone());
    return length;
  }

  /** A USB interface with one bulk OUT and one bulk IN endpoint. */
  public static UsbInterface bulkInterface(int id, int interfaceClass) {
    // Interface with the given id and class and alternate setting 0; both endpoints are bulk with
    // 64-byte packets.
    UsbInterface usbInterface = new UsbInterface(id, 0, "bulk", interfaceClass, 0, 0);
    usbInterface.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    return usbInterface;
  }

  /** A device as the USB host reports it. */
  public static UsbDevice device(int id, int vendorId, String manufacturer, UsbInterface... interfaces) {
    // A Mockito mock, so only the stubbed getters answer; name, product and serial derive from the
    // id, for example id 21 gives SN21.
    UsbDevice device = mock(UsbDevice.class);
    when(device.getDeviceId()).thenReturn(id);
    when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + id);
    when(device.getVendorId()).thenReturn(vendorId);
    when(device.getManufacturerName()).thenReturn(manufacturer);
    when(device.getProductName()).thenReturn("Product " + id);
    when(device.getSerialNumber()).thenReturn("SN" + id);
    when(device.getInterfaceCount()).thenReturn(interfaces.length);
    // Each interface is served at its own index.
    for (int i = 0; i < interfaces.length; i++) when(device.getInterface(i)).thenReturn(interfaces[i]);
    return device;
  }
}
