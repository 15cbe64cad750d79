/*
 * Drives the USB native module through the test React app and checks the events it emits on the
 * global "USB" channel and on per-device "USB_<id>" channels. Devices are registered with the
 * shadowed UsbManager, and the module's reads and writes go to RecordingUsbConnection, whose
 * static state holds queued input, sent bytes, control transfers, a write-failure switch and a
 * closed flag. Each test first calls start to choose whether the USB host feature exists, then
 * usually attachedAndListed so the module has listed the device before connecting, sending,
 * reading or streaming. Permission and attach or detach results come from broadcasts delivered
 * once the app idles.
 */
package com.evtenex.universal.usb;

import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.ReactTestApp.payload;
import static com.evtenex.universal.usb.RecordingUsbConnection.bulkInterface;
import static com.evtenex.universal.usb.RecordingUsbConnection.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
public class UsbModuleTest {
  /**
   * Name under which app.call finds the module.
   */
  private static final String MODULE = "UsbModule";
  private ReactTestApp app;
  private UsbManager usb;
  /**
   * Built anew for each test because JUnit creates a fresh instance per test; the ids 11 and 12
   * come back from the bridge as 11.0 and 12.0, since payload numbers are doubles.
   */
  private final UsbDevice generic = device(11, 0x1234, "Acme", bulkInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC));
  /**
   * A printer-class interface, a different vendor id and a different manufacturer from the generic
   * device; the module reports this one with the ZEBRA dialect.
   */
  private final UsbDevice zebra = device(12, 0x0A5F, "Zebra Technologies", bulkInterface(0, UsbConstants.USB_CLASS_PRINTER));

  @Before
  public void setUp() {
    // RecordingUsbConnection keeps its state in static fields, so it is cleared before each test
    // or bytes and flags from the previous test would leak in.
    RecordingUsbConnection.reset();
    usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  private void start(boolean usbHost) {
    // The feature flag is set before the app starts; without USB host the module's init answers
    // INIT_FAILED.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
    app = ReactTestApp.start();
  }


  /**
   * Puts the device in the shadowed manager with or without permission, then lists devices so the
   * module knows it before the test addresses it by id.
   */
  private void attachedAndListed(UsbDevice device, boolean permission) {
    shadowOf(usb).addOrUpdateUsbDevice(device, permission);
    app.call(MODULE, "getAttachedDevices", map("useDialects", true));
  }

  @Test
  public void initNeedsUsbHostMode() {
    start(false);
    app.call(MODULE, "init");
    assertEquals("INIT_FAILED", app.lastType("USB"));
  }

  @Test
  public void initAndAttachedDevicesWithTheirDialects() {
    start(true);
    app.call(MODULE, "init");
    assertEquals("INIT", app.lastType("USB"));
    // An empty map has no useDialects, which is reported as MISSING_PARAMETER rather than
    // defaulted.
    app.call(MODULE, "getAttachedDevices", map());
    assertEquals("MISSING_PARAMETER", app.lastType("USB"));

    shadowOf(usb).addOrUpdateUsbDevice(generic, true);
    shadowOf(usb).addOrUpdateUsbDevice(zebra, true);
    app.call(MODULE, "getAttachedDevices", map("useDialects", true));
    // Listing twice must not duplicate devices: the size check below still expects 2.
    app.call(MODULE, "getAttachedDevices", map("useDialects", true));
    assertEquals("DEVICES", app.lastType("USB"));
    List<?> devices = (List<?>) app.lastPayload("USB").get("devices");
    assertEquals(2, devices.size());
    Map<Object, Object> dialects = devices.stream().map(d -> (Map<?, ?>) d)
        .collect(Collectors.toMap(d -> d.get("id"), d -> d.get("dialect")));
    // Maps each listed device id to its dialect, so the check does not depend on list order.
    assertEquals(Map.of(11.0, "GENERIC", 12.0, "ZEBRA"), dialects);
    Map<?, ?> genericMap = (Map<?, ?>) devices.stream().filter(d -> ((Map<?, ?>) d).get("id").equals(11.0)).findFirst().get();
    // The generic device's single bulk interface has both an IN and an OUT endpoint, hence hasRead
    // and hasWrite are both true.
    assertEquals(List.of(map("index", 0.0, "hasRead", true, "hasWrite", true)), genericMap.get("interfaces"));
    assertEquals("Acme", genericMap.get("manufacturer"));
    // getPeripherals returns the devices the module now holds, the same two that were listed.
    assertEquals(2, ((List<?>) app.call(MODULE, "getPeripherals").value).size());
  }

  @Test
  public void permissionIsGrantedAtOnceOrAfterTheSystemAnswers() {
    start(true);
    attachedAndListed(generic, false);
    app.call(MODULE, "connectToDevice", map("deviceId", 11));
    // The device was added without permission, so connecting is refused before any connection is
    // opened.
    assertEquals("PERMISSION_NOT_GRANTED", app.lastType("USB_11"));

    app.call(MODULE, "obtainPermission", map("deviceId", 11));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evtenex.universal.usb.USB_PERMISSION")
        .putExtra(UsbManager.EXTRA_DEVICE, generic).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    // Lets the permission broadcast reach the module's receiver before the event is checked.
    app.idle();
    assertEquals("PERMISSION_DENIED", app.lastType("USB_11"));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evtenex.universal.usb.USB_PERMISSION")
        .putExtra(UsbManager.EXTRA_DEVICE, generic).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    app.idle();
    assertEquals("PERMISSION_GRANTED", app.lastType("USB_11"));
    // After the granted answer, a fresh request is answered at once with PERMISSION_GRANTED and a
    // true permission flag, with no broadcast needed.
    app.call(MODULE, "obtainPermission", map("deviceId", 11));
    assertEquals("PERMISSION_GRANTED", app.lastType("USB_11"));
    assertEquals(true, app.lastPayload("USB_11").get("permission"));

    // An id never listed yields DEVICE_NOT_FOUND on its own "USB_99" channel, for both permission
    // and connect.
    app.call(MODULE, "obtainPermission", map("deviceId", 99));
    assertEquals("DEVICE_NOT_FOUND", app.lastType("USB_99"));
    app.call(MODULE, "connectToDevice", map("deviceId", 99));
    assertEquals("DEVICE_NOT_FOUND", app.lastType("USB_99"));

    // Destroying the activity must unregister the module's attach receiver.
    app.controller.pause().stop().destroy();
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
  }

  @Test
  public void genericDeviceSendsAndReadsOverItsBulkEndpoints() {
    start(true);
    attachedAndListed(generic, true);
    Map<String, Object> send = map("deviceId", 11, "interface", 0, "message", "PING", "timeout", 500);
    app.call(MODULE, "sendMessage", send);
    // Sending before connectToDevice is refused with DEVICE_NOT_CONNECTED.
    assertEquals("DEVICE_NOT_CONNECTED", app.lastType("USB_11"));

    app.call(MODULE, "connectToDevice", map("deviceId", 11));
    assertEquals("CONNECTED", app.lastType("USB_11"));
    app.call(MODULE, "sendMessage", send);
    // Generic sends finish asynchronously, so the test waits for SEND_COMPLETE instead of reading
    // lastType.
    app.awaitEvent("USB_11", "SEND_COMPLETE");
    assertArrayEquals("PING".getBytes(StandardCharsets.UTF_8), RecordingUsbConnection.sentBytes());

    RecordingUsbConnection.toReceive.add(new byte[] {0x01, (byte) 0xfe});
    app.call(MODULE, "readMessage", map("deviceId", 11, "interface", 0, "length", 64, "timeout", 500));
    // Received bytes are reported as lower-case hex, two digits per byte: 0x01, 0xfe becomes
    // "01fe".
    assertEquals("01fe", payload(app.awaitEvent("USB_11", "READ_MESSAGE")).get("message"));

    app.call(MODULE, "disconnectFromDevice", map("deviceId", 11));
    // The disconnect is announced on the global "USB" channel, not on the device channel.
    assertEquals("DISCONNECTED", app.lastType("USB"));
    assertEquals(false, app.lastPayload("USB").get("connected"));
  }

  @Test
  public void aQueuedReadUsesTheInterfaceItWasAskedFor() {
    start(true);
    // Interface 1 has only endpoint 0x02, an OUT endpoint, so it can be written but not read.
    UsbInterface outOnly = new UsbInterface(1, 0, "out", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    outOnly.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    attachedAndListed(device(14, 0x1234, "Acme", bulkInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC), outOnly), true);
    app.call(MODULE, "connectToDevice", map("deviceId", 14));
    Map<String, Object> read = map("deviceId", 14, "interface", 0, "length", 64, "timeout", 500);
    app.call(MODULE, "readMessage", read);
    // A read served on interface 1 would find no IN endpoint, so both reads must keep interface 0.
    app.call(MODULE, "readMessage", read); // queued behind the first
    app.call(MODULE, "sendMessage", map("deviceId", 14, "interface", 1, "message", "GO", "timeout", 500));
    RecordingUsbConnection.toReceive.add(new byte[] {0x01});
    RecordingUsbConnection.toReceive.add(new byte[] {0x02});
    app.awaitEvent("USB_14", "SEND_COMPLETE");
    // Events are collected as soon as SEND_COMPLETE arrives, so the test relies on both queued
    // reads finishing before the send queued behind them; the filter keeps any event type starting
    // with READ, so a read failure would also show up and break the expected list.
    assertEquals(List.of("01", "02"), app.events("USB_14").stream().map(e -> (Map<?, ?>) e.data)
        .filter(e -> e.get("type").toString().startsWith("READ")).map(e -> ((Map<?, ?>) e.get("payload")).get("message"))
        .collect(Collectors.toList()));
  }

  @Test
  public void zebraPrinterSendsAndReadsThroughTheZebraConnection() {
    start(true);
    attachedAndListed(zebra, true);
    // The permission dialog result is simulated as granted before connecting.
    app.call(MODULE, "obtainPermission", map("deviceId", 12)); // the Zebra dialect asks for it
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evtenex.universal.usb.USB_PERMISSION")
        .putExtra(UsbManager.EXTRA_DEVICE, zebra).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    app.idle();
    app.call(MODULE, "connectToDevice", map("deviceId", 12));
    assertEquals("CONNECTED", app.lastType("USB_12"));

    app.call(MODULE, "sendMessage", map("deviceId", 12, "interface", 0, "message", "~HS", "timeout", 500));
    // Unlike the generic path, the Zebra send has completed by the time call returns, so lastType
    // is checked directly.
    assertEquals("SEND_COMPLETE", app.lastType("USB_12"));
    assertArrayEquals("~HS".getBytes(StandardCharsets.UTF_8), RecordingUsbConnection.sentBytes());

    RecordingUsbConnection.toReceive.add(new byte[] {0x02, 0x30, 0x03});
    app.call(MODULE, "readMessage", map("deviceId", 12, "interface", 64, "length", 64, "timeout", 500));
    assertEquals("READ_MESSAGE", app.lastType("USB_12"));
    // The three received bytes 0x02, 0x30, 0x03 come back as the hex string "023003".
    assertEquals("023003", app.lastPayload("USB_12").get("message"));

    // Makes every later write in RecordingUsbConnection fail, so the module must report
    // WRITE_FAILED with an error text.
    RecordingUsbConnection.failWrites = true;
    app.call(MODULE, "sendMessage", map("deviceId", 12, "interface", 0, "message", "~HS", "timeout", 500));
    assertEquals("WRITE_FAILED", app.lastType("USB_12"));
    assertTrue(((String) app.lastPayload("USB_12").get("error")).contains("failed"));
  }

  @Test
  public void serialStreamSendsEachLineUntilStopped() throws Exception {
    start(true);
    // A communications interface plus a CDC data interface, the pair the serial stream opens.
    UsbDevice scale = device(13, 0x2341, "Scales Inc",
        bulkInterface(0, UsbConstants.USB_CLASS_COMM), bulkInterface(1, UsbConstants.USB_CLASS_CDC_DATA));
    attachedAndListed(scale, true);
    app.call(MODULE, "stream", map("deviceId", 13, "baudRate", 19200));
    // The first control transfer carries the baud rate little-endian in its first four bytes:
    // 19200 is 0x4B00, giving 0x00, 0x4b, 0x00, 0x00.
    assertArrayEquals(new byte[] {0x00, 0x4b, 0x00, 0x00, 0, 0, 8}, RecordingUsbConnection.controlTransfers.get(0));

    RecordingUsbConnection.toReceive.add("\n".getBytes(StandardCharsets.US_ASCII));
    // A lone newline still produces an event, with an empty string as data.
    app.awaitEvent("usbSerialData", e -> "".equals(e.data));
    Thread.sleep(150); // the socket sends at most one line per 100 ms
    RecordingUsbConnection.toReceive.add("12.5 kg\n".getBytes(StandardCharsets.US_ASCII));
    app.awaitEvent("usbSerialData", e -> "12.5 kg".equals(e.data));
    Thread.sleep(150);
    // The text after the newline must be held until the rest of its line arrives in the next read.
    RecordingUsbConnection.toReceive.add("7.0 kg\n8.0".getBytes(StandardCharsets.US_ASCII)); // a line and the next one's start
    app.awaitEvent("usbSerialData", e -> "7.0 kg".equals(e.data));
    Thread.sleep(150);
    RecordingUsbConnection.toReceive.add(" kg\n".getBytes(StandardCharsets.US_ASCII));
    // "8.0" from the previous chunk and " kg" from this one are joined into one line.
    app.awaitEvent("usbSerialData", e -> "8.0 kg".equals(e.data));

    app.call(MODULE, "stopStream", map("deviceId", 13));
    // stopStream closes the connection right away rather than waiting for the reader thread.
    assertTrue(RecordingUsbConnection.closed); // so the port can open again
    Thread.sleep(300); // the reader ends after its current read
    RecordingUsbConnection.toReceive.add("13.0 kg\n".getBytes(StandardCharsets.US_ASCII));
    Thread.sleep(300);
    app.idle();
    // Four lines were emitted before stopping (the empty one, 12.5, 7.0 and 8.0 kg); "13.0 kg",
    // fed after stopStream, must not add a fifth.
    assertEquals(4, app.events("usbSerialData").size());
  }

  @Test
  public void aSerialPortThatFailsToOpenIsReportedAndReleased() {
    start(true);
    // Without a CDC data interface the serial port cannot be opened.
    attachedAndListed(device(15, 0x2341, "Scales Inc", bulkInterface(0, UsbConstants.USB_CLASS_COMM)), true); // no data interface
    app.call(MODULE, "stream", map("deviceId", 15));
    assertEquals("CONNECT_FAILED", app.lastType("USB_15"));
    // The failed open still closes the connection it had opened.
    assertTrue(RecordingUsbConnection.closed);
  }

  @Test
  public void attachAndDetachBroadcasts() {
    start(true);
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, generic));
    app.idle();
    assertEquals("DEVICE_ATTACHED", app.lastType("USB"));
    // The attach broadcast carries the device description with its id as a double.
    assertEquals(11.0, ((Map<?, ?>) app.lastPayload("USB").get("device")).get("id"));

    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, generic));
    app.idle();
    List<CatalystInstance.Event> events = app.events("USB");
    // Detaching emits DISCONNECTED just before DEVICE_DETACHED, so it is the second-to-last "USB"
    // event.
    assertEquals("DISCONNECTED", ((Map<?, ?>) events.get(events.size() - 2).data).get("type"));
    assertEquals("DEVICE_DETACHED", app.lastType("USB"));
    // The attached device was added to the peripherals on attach and is removed again on detach.
    assertEquals(0, ((List<?>) app.call(MODULE, "getPeripherals").value).size());
  }
}
