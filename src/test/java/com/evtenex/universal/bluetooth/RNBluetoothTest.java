/*
 * Drives the classic Bluetooth module RNBluetooth through a ReactTestApp under Robolectric. It
 * checks events on BT_GLOBAL, on BT_DEVICE_DISCOVER and on the per-device channel BT_ plus the
 * address. setUp leaves one bonded device, the scale, on an enabled adapter. Tests make a device
 * known to the module through getPairedDevices or by broadcasting ACTION_FOUND during a discovery,
 * and then pair, connect to or look up that device. Discovery additionally needs a successful init
 * with permissions granted, which the initialized helper provides.
 */
package com.evtenex.universal.bluetooth;

import static com.evtenex.universal.ReactTestApp.field;
import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.ReactTestApp.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RNBluetoothTest {
  private static final String MODULE = "RNBluetooth";
  private static final String DISCOVER = "BT_DEVICE_DISCOVER";
  private static final String SCALE = "00:11:22:33:44:55";
  private ReactTestApp app;
  private BluetoothAdapter adapter;
  private BluetoothDevice scale;

  @Before
  public void setUp() {
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    scale = device(SCALE, "Scale");
    shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
    // The scale is both bonded and in the adapter's bonded set, so getPairedDevices lists it and
    // pairDevice finds it already paired.
    shadowOf(adapter).setBondedDevices(Collections.singleton(scale));
    app = ReactTestApp.start();
  }

  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
  }

  private BluetoothDevice device(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    return device;
  }

  private void found(BluetoothDevice device) {
    // Sent the way the system announces a device found during discovery, with only the device
    // extra set.
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    app.idle();
  }

  private void initialized() {
    grant();
    app.call(MODULE, "init");
    assertEquals("BT_POWERED_ON", app.lastType("BT_GLOBAL"));
  }

  @Test
  public void initReportsTheFirstFailingCheck() {
    // No permissions are granted yet, so init reports the denial.
    app.call(MODULE, "init");
    assertEquals("BT_PERMISSION_DENIED", app.lastType("BT_GLOBAL"));
    grant();
    // With permissions granted, an adapter that is off is the next failure reported.
    shadowOf(adapter).setEnabled(false);
    app.call(MODULE, "init");
    assertEquals("BT_POWERED_OFF", app.lastType("BT_GLOBAL"));
    shadowOf(adapter).setEnabled(true);
    app.call(MODULE, "init");
    assertEquals("BT_POWERED_ON", app.lastType("BT_GLOBAL"));
    // Marks Bluetooth as unsupported; init then reports BT_UNAVAILABLE even with permissions
    // granted and the adapter on.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    app.call(MODULE, "init");
    assertEquals("BT_UNAVAILABLE", app.lastType("BT_GLOBAL"));
  }

  @Test
  public void discoveryReportsMatchingDevicesUntilItsTimeout() {
    // Both calls come before init, yet the missing timeout is reported rather than the
    // uninitialized state, so parameters are checked first.
    app.call(MODULE, "startDiscovery", map());
    assertEquals("BT_MISSING_PARAMETER", app.lastType(DISCOVER));
    app.call(MODULE, "startDiscovery", map("timeout", 5000));
    assertEquals("BT_UNINITIALIZED", app.lastType(DISCOVER));

    initialized();
    // Only names matching "Therm" are reported: the last event names Thermo-2, and there is
    // exactly one BT_FOUND.
    app.call(MODULE, "startDiscovery", map("timeout", 5000, "deviceNameRegex", "Therm"));
    assertEquals("BT_DISCOVERY_STARTED", app.lastType(DISCOVER));
    found(device("AA:BB:CC:DD:EE:01", "Thermo-2"));
    found(device("AA:BB:CC:DD:EE:02", "Phone"));
    List<CatalystInstance.Event> foundEvents = app.events(DISCOVER);
    assertEquals("Thermo-2", payload(foundEvents.get(foundEvents.size() - 1)).get("name"));
    assertEquals(1, foundEvents.stream().filter(e -> "BT_FOUND".equals(((Map<?, ?>) e.data).get("type"))).count());

    // A second start during discovery is refused; the 5000 ms timeout then ends the first one and
    // the adapter stops discovering.
    app.call(MODULE, "startDiscovery", map("timeout", 5000));
    assertEquals("BT_DISCOVERY_IN_PROGRESS", app.lastType(DISCOVER));
    app.advance(5000);
    assertEquals("BT_DISCOVERY_FINISHED", app.lastType(DISCOVER));
    assertFalse(adapter.isDiscovering());

    // The discovered devices come back as one event with a devices list, whose first entry is the
    // device found earlier.
    app.call(MODULE, "getDiscoveredDevices");
    List<?> devices = (List<?>) payload(app.events(DISCOVER).get(app.events(DISCOVER).size() - 1)).get("devices");
    assertEquals("AA:BB:CC:DD:EE:01", ((Map<?, ?>) devices.get(0)).get("deviceUuid"));
    app.call(MODULE, "stopDiscovery");
    assertEquals("BT_DISCOVERY_FINISHED", app.lastType(DISCOVER));
  }

  @Test
  public void pairedDevicesAndPairing() {
    // An empty regex lists every bonded device; the entry gives isPaired as the string "1" and
    // connected as a boolean.
    app.call(MODULE, "getPairedDevices", map("deviceRegex", ""));
    Map<?, ?> paired = (Map<?, ?>) ((List<?>) payload(app.events(DISCOVER).get(0)).get("devices")).get(0);
    assertEquals("BT_PAIRED_DEVICES", app.lastType(DISCOVER));
    assertEquals(map("name", "Scale", "deviceUuid", SCALE, "isPaired", "1", "connected", false), paired);

    // An already bonded device is reported as paired at once, without init or a bond broadcast.
    app.call(MODULE, "pairDevice", map("deviceUuid", SCALE));
    assertEquals("BT_PAIRED_DEVICE", app.lastType(DISCOVER));

    initialized();
    app.call(MODULE, "startDiscovery", map("timeout", 5000));
    BluetoothDevice printer = device("AA:BB:CC:DD:EE:03", "Printer");
    found(printer);
    // createBond succeeds, so pairing starts and emits nothing; the last event is still the
    // BT_FOUND from discovery.
    shadowOf(printer).setCreatedBond(true);
    app.call(MODULE, "pairDevice", map("deviceUuid", "AA:BB:CC:DD:EE:03"));
    assertEquals("BT_FOUND", app.lastType(DISCOVER));
    shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
    // The bond-state broadcast is what produces BT_PAIRED_DEVICE.
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
    app.idle();
    assertEquals("BT_PAIRED_DEVICE", app.lastType(DISCOVER));

    app.call(MODULE, "pairDevice", map("deviceUuid", "AA:BB:CC:DD:EE:09"));
    assertEquals("BT_DEVICE_NOT_FOUND", app.lastType(DISCOVER));

    // The regex is applied to names, so "^Print" keeps only the printer of the two bonded devices.
    shadowOf(adapter).setBondedDevices(Set.of(scale, printer));
    app.call(MODULE, "getPairedDevices", map("deviceRegex", "^Print"));
    List<?> matching = (List<?>) app.lastPayload(DISCOVER).get("devices");
    assertEquals(List.of("Printer"), matching.stream().map(d -> ((Map<?, ?>) d).get("name")).collect(Collectors.toList()));
  }

  @Test
  public void aKnownDeviceConnectingOnItsOwnIsReported() {
    // Listing makes the scale known, so an ACL connection the module did not start is still
    // reported on the scale's channel.
    app.call(MODULE, "getPairedDevices", map("deviceRegex", ""));
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
    app.idle();
    assertEquals("BT_CONNECTED", app.lastType("BT_" + SCALE));
  }

  @Test
  public void getDeviceResolvesKnownDevicesAndRejectsOthers() {
    app.call(MODULE, "getPairedDevices", map("deviceRegex", ""));
    // getDevice returns its result as the call's value, and rejects an address it does not know
    // with code "Bad Uuid".
    assertEquals(SCALE, ((Map<?, ?>) app.call(MODULE, "getDevice", SCALE).value).get("deviceUuid"));
    CatalystInstance.Call unknown = app.call(MODULE, "getDevice", "AA:BB:CC:DD:EE:09");
    assertEquals("Bad Uuid", unknown.code);
  }

  @Test
  public void connectSendReceiveAndDisconnect() throws Exception {
    app.call(MODULE, "getPairedDevices", map("deviceRegex", ""));
    String channel = "BT_" + SCALE;
    // Sending before connecting fails on the device channel.
    app.call(MODULE, "sendMessage", map("deviceUuid", SCALE, "message", "hi"));
    assertEquals("BT_DEVICE_NOT_CONNECTED", app.lastType(channel));

    app.call(MODULE, "connectToDevice", map("deviceUuid", SCALE, "timeout", 1000));
    app.awaitEvent(channel, "BT_CONNECTED");
    // Reads the module's private devices set and the connected entry's socket by reflection, to
    // reach the socket's streams.
    Object peripheral = ((Set<?>) field(app.bridge.getNativeModule(MODULE), "devices")).iterator().next();
    BluetoothSocket socket = (BluetoothSocket) field(peripheral, "socket");

    app.call(MODULE, "sendMessage", map("deviceUuid", SCALE, "message", "hello"));
    app.awaitEvent(channel, "BT_SEND_COMPLETE");
    // The bytes the module wrote to the socket: the message as UTF-8, exactly five bytes.
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    byte[] written = new byte[5];
    assertEquals(5, sink.read(written));
    assertEquals("hello", new String(written, StandardCharsets.UTF_8));

    // Bytes arriving on the socket are reported as a lowercase hex string.
    shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x0a, (byte) 0xff});
    assertEquals("0aff", payload(app.awaitEvent(channel, "BT_READ_MESSAGE")).get("message"));

    app.call(MODULE, "disconnectFromDevice", map("deviceUuid", SCALE));
    assertEquals("BT_DISCONNECTED", app.lastType(channel));
  }

  @Test
  public void connectionCallsCheckTheirParameters() {
    // Without deviceUuid there is no device channel, so the error goes to BT_GLOBAL with the
    // missing parameter's name in the payload.
    app.call(MODULE, "connectToDevice", map("timeout", 1000));
    assertEquals("BT_MISSING_PARAMETER", app.lastType("BT_GLOBAL"));
    assertEquals("deviceUuid", payload(app.events("BT_GLOBAL").get(app.events("BT_GLOBAL").size() - 1)).get("parameter"));
    // A malformed address is still used to name the channel the error goes to.
    app.call(MODULE, "connectToDevice", map("deviceUuid", "00:11", "timeout", 1000));
    assertEquals("BT_INVALID_PARAMETER", app.lastType("BT_00:11"));
    app.call(MODULE, "disconnectFromDevice", map("deviceUuid", "AA:BB:CC:DD:EE:09"));
    assertEquals("BT_DEVICE_NOT_FOUND", app.lastType("BT_AA:BB:CC:DD:EE:09"));
    // A missing message is reported on the device channel and is the only event there.
    app.call(MODULE, "sendMessage", map("deviceUuid", SCALE));
    assertEquals("BT_MISSING_PARAMETER", app.lastType("BT_" + SCALE));
    assertTrue(app.events("BT_" + SCALE).size() == 1);
  }
}
