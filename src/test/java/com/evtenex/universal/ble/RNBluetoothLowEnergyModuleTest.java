/*
 * Drives the RNBluetoothLowEnergy native module through the React bridge of a ReactTestApp under
 * Robolectric. It checks the events the module emits on three channels: the global one, the
 * discovery one and the per-device one named BLE_ plus the address. Each test calls a module
 * method by name and then changes the shadowed adapter, scanner, device or GATT the way the radio
 * would. It then lets queued work run with idle or advance, and reads back the last event type or
 * payload. Connecting needs the peripheral to have been seen by a scan first, since an unseen
 * address gives BLE_DEVICE_NOT_FOUND, so the connect helper scans, connects and returns the GATT
 * for later steps.
 */
package com.evtenex.universal.ble;

import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.ReactTestApp.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RNBluetoothLowEnergyModuleTest {
  private static final String MODULE = "RNBluetoothLowEnergy";
  private static final String DISCOVER = "BLE_DEVICE_DISCOVER";
  private static final String ADDRESS = "00:11:22:33:44:66";
  /**
   * Per-device events arrive on this channel, here BLE_00:11:22:33:44:66.
   */
  private static final String CHANNEL = "BLE_" + ADDRESS;
  /**
   * The heart-rate service 0x180D in full 128-bit form. Service discovery reports it in this long
   * form, while characteristic lists give it back as the short "180d".
   */
  private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
  private static final String BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
  private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";

  private ReactTestApp app;
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    // Granted before the app starts so that the state reported on resume can be BLE_POWERED_ON;
    // the first test revokes it later to see the denial.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    app = ReactTestApp.start();
  }


  /** A scan result whose advertisement carries the name and the heart-rate service (0x180D). */
  private ScanResult advertisement(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    // Room for three AD structures: flags (3 bytes), the name (2 header bytes plus the name) and
    // the 16-bit service list (4 bytes). For "Heart Monitor", 13 name bytes give 3 + 2 + 13 + 4 =
    // 22 bytes.
    byte[] record = new byte[3 + 2 + nameBytes.length + 4];
    // Flags structure (length 2, type 0x01, value 0x06), then the header of the complete local
    // name structure (type 0x09), whose length byte counts the type byte plus the name.
    System.arraycopy(new byte[] {2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, 0, record, 0, 5);
    System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
    // Complete list of 16-bit service UUIDs (type 0x03) holding 0x180D, stored little-endian as
    // 0x0d 0x18, so every advertisement built here carries the heart-rate service.
    System.arraycopy(new byte[] {3, 0x03, 0x0d, 0x18}, 0, record, 5 + nameBytes.length, 4);
    // Reported at RSSI -60 with timestamp 0.
    return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
  }

  private ScanCallback scanCallback() {
    // Takes the first callback the module registered with the scanner; next() throws
    // NoSuchElementException if no scan is active, so scanned only works after discoverDevices.
    return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
  }

  private void scanned(String address, String name) {
    scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(address, name));
    // Lets pending main-looper work run before the caller reads events.
    app.idle();
  }

  @Test
  public void initReportsPermissionAndAdapterState() {
    assertEquals("BLE_POWERED_ON", app.lastType("BLE_GLOBAL")); // on resume
    // init re-reads adapter and permission state each time it is called, so each change below is
    // followed by a call.
    shadowOf(adapter).setEnabled(false);
    app.call(MODULE, "init");
    assertEquals("BLE_POWERED_OFF", app.lastType("BLE_GLOBAL"));
    // With the permission gone, init reports the permission failure even though the adapter is
    // still off, so permission is checked ahead of power.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    app.call(MODULE, "init");
    assertEquals("BLE_PERMISSION_DENIED", app.lastType("BLE_GLOBAL"));
  }

  @Test
  public void discoveryReportsMatchingDevicesWithTheGroupUntilItsTimeout() {
    app.call(MODULE, "discoverDevices", map());
    assertEquals("MISSING_PARAMETER", app.lastType(DISCOVER));
    // An advertisement UUID of "12345" is rejected as INVALID_PARAMETER, while the four-digit
    // "180D" below is accepted.
    app.call(MODULE, "discoverDevices", map("timeout", 5000, "advertisementUuids", List.of("12345")));
    assertEquals("INVALID_PARAMETER", app.lastType(DISCOVER));

    // A filtered scan: the name regex "Heart" is applied to results, and the scanner's filter
    // carries the short UUID expanded to the full heart-rate UUID, as the next assertion checks.
    app.call(MODULE, "discoverDevices",
        map("timeout", 5000, "groupId", "g1", "deviceNameRegex", "Heart", "advertisementUuids", List.of("180D")));
    assertEquals("BLE_DISCOVERY_STARTED", app.lastType(DISCOVER));
    assertEquals(UUID.fromString(SERVICE), shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0)
        .scanFilters().get(0).getServiceUuid().getUuid());
    scanned(ADDRESS, "Heart Monitor");
    assertEquals("BLE_FOUND", app.lastType(DISCOVER));
    assertEquals("g1", app.lastPayload(DISCOVER).get("groupId"));
    assertEquals(ADDRESS, app.lastPayload(DISCOVER).get("deviceUuid"));
    // Phone advertises the same service but its name fails the "Heart" regex, so the last
    // discovery payload still names the heart monitor.
    scanned("00:11:22:33:44:77", "Phone");
    assertEquals(ADDRESS, app.lastPayload(DISCOVER).get("deviceUuid"));

    // A second start while the first scan runs is refused with BLE_SCAN_IN_PROGRESS; advancing the
    // clock by the first scan's 5000 ms timeout then ends it.
    app.call(MODULE, "discoverDevices", map("timeout", 5000));
    assertEquals("BLE_SCAN_IN_PROGRESS", app.lastType(DISCOVER));
    app.advance(5000);
    assertEquals("BLE_DISCOVERY_FINISHED", app.lastType(DISCOVER));

    // After the scan has ended, the device it found is still reported as a BLE_FOUND event
    // carrying its advertised name.
    app.call(MODULE, "getDiscoveredDevices");
    assertEquals("BLE_FOUND", app.lastType(DISCOVER));
    assertEquals("Heart Monitor", app.lastPayload(DISCOVER).get("name"));
  }

  /**
   * The scan's timeout fires while the adapter is off. The module must still clear its scanning
   * state, or the next start would report BLE_SCAN_IN_PROGRESS instead of BLE_DISCOVERY_STARTED.
   */
  @Test
  public void aDiscoveryEndedByPowerOffLetsTheNextOneStart() {
    app.call(MODULE, "discoverDevices", map("timeout", 5000));
    shadowOf(adapter).setEnabled(false);
    app.advance(5000);
    shadowOf(adapter).setEnabled(true);
    app.call(MODULE, "discoverDevices", map("timeout", 5000));
    assertEquals("BLE_DISCOVERY_STARTED", app.lastType(DISCOVER));
  }

  @Test
  public void cancelDiscoveryStopsTheScan() {
    app.call(MODULE, "discoverDevices", map("timeout", 5000));
    app.call(MODULE, "cancelDiscovery");
    assertEquals("BLE_DISCOVERY_FINISHED", app.lastType(DISCOVER));
    // Cancelling leaves no scan callback registered with the scanner.
    assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
  }

  /** The system moves the device to the bond state and broadcasts the change. */
  private void bondStateChanged(BluetoothDevice device, int state) {
    shadowOf(device).setBondState(state);
    // The state is set on the device before the broadcast because the intent carries only the
    // device, not the new bond state.
    app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    app.idle();
  }

  @Test
  public void bondDevice() {
    // Bonding an address no scan has seen fails with BLE_DEVICE_NOT_FOUND, which stays the only
    // event on the channel while bonding later runs.
    app.call(MODULE, "bondDevice", map("deviceUuid", ADDRESS));
    assertEquals("BLE_DEVICE_NOT_FOUND", app.lastType(CHANNEL));
    app.call(MODULE, "discoverDevices", map("timeout", 5000));
    scanned(ADDRESS, "Heart Monitor");
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    // Makes createBond succeed so that bondDevice starts bonding; the count check below shows it
    // emits nothing when it does.
    shadowOf(device).setCreatedBond(true);
    app.call(MODULE, "bondDevice", map("deviceUuid", ADDRESS));
    // Size minus one equals zero: only the earlier BLE_DEVICE_NOT_FOUND is on the channel.
    assertEquals(0, app.events(CHANNEL).size() - 1); // bonding is under way
    bondStateChanged(device, BluetoothDevice.BOND_BONDING);
    // The intermediate BOND_BONDING state adds no event.
    assertEquals(1, app.events(CHANNEL).size());
    bondStateChanged(device, BluetoothDevice.BOND_NONE); // pairing rejected
    assertEquals("BLE_BOND_FAILED", app.lastType(CHANNEL));
    // A new attempt after the failure is reported as BLE_BOND_SUCCESS once BOND_BONDED arrives,
    // with no BOND_BONDING step before it.
    app.call(MODULE, "bondDevice", map("deviceUuid", ADDRESS));
    bondStateChanged(device, BluetoothDevice.BOND_BONDED);
    assertEquals("BLE_BOND_SUCCESS", app.lastType(CHANNEL));
    // With the device already bonded, bondDevice leaves BLE_BOND_SUCCESS as the last event.
    app.call(MODULE, "bondDevice", map("deviceUuid", ADDRESS));
    assertEquals("BLE_BOND_SUCCESS", app.lastType(CHANNEL));
  }

  /** The heart-rate service with one readable, writable and notifying characteristic. */
  private static BluetoothGattService heartRate() {
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // The standard 0x2902 client characteristic configuration descriptor, whose value the last
    // test checks after notifications are turned off.
    characteristic.addDescriptor(new BluetoothGattDescriptor(
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    return service;
  }

  /** Finds the peripheral, connects to it as offering the services, and returns its GATT. */
  private BluetoothGatt connect(BluetoothGattService... services) {
    app.call(MODULE, "discoverDevices", map("timeout", 5000));
    scanned(ADDRESS, "Heart Monitor");
    app.call(MODULE, "connectToDevice", map("deviceUuid", ADDRESS));
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    // Takes the first GATT client the module opened on the device.
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    // Services are added before the connection so they are offered when discoverServices runs
    // later.
    for (BluetoothGattService service : services) shadowOf(gatt).addDiscoverableService(service);
    // Reports a successful connection to the module's GATT callback; idle then lets BLE_CONNECTED
    // reach the channel.
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    app.idle();
    assertEquals("BLE_CONNECTED", app.lastType(CHANNEL));
    return gatt;
  }

  /**
   * Fills byte i with i cast to byte, so the values wrap; for 300, bytes run 0..255 and then 0..43
   * again.
   */
  private static byte[] sequence(int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) bytes[i] = (byte) i;
    return bytes;
  }

  @Test
  public void connectedDeviceServicesCharacteristicsReadWriteNotifyRssiAndMtu() {
    app.call(MODULE, "connectToDevice", map("deviceUuid", ADDRESS));
    assertEquals("BLE_DEVICE_NOT_FOUND", app.lastType(CHANNEL));
    BluetoothGattService service = heartRate();
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC));
    BluetoothGatt gatt = connect(service);
    BluetoothDevice device = gatt.getDevice();

    app.call(MODULE, "discoverServices", map("deviceUuid", ADDRESS));
    assertEquals("BLE_SERVICE_DISCOVERY_STARTED", app.lastType(CHANNEL));
    assertEquals(List.of(SERVICE), payload(app.awaitEvent(CHANNEL, "BLE_SERVICE_DISCOVERY_FINISHED")).get("services"));
    // A short lowercase 16-bit UUID finds the service that discovery returned in long form.
    app.call(MODULE, "discoverCharacteristics", map("deviceUuid", ADDRESS, "serviceUuid", "180d"));
    assertEquals("BLE_CHARACTERISTIC_DISCOVERY_FINISHED", app.lastType(CHANNEL));
    assertEquals(1, ((List<?>) app.lastPayload(CHANNEL).get("characteristics")).size());

    // The value returned on read, reported back as the lowercase hex string "0aff".
    characteristic.setValue(new byte[] {0x0a, (byte) 0xff});
    app.call(MODULE, "readCharacteristic", map("deviceUuid", ADDRESS, "serviceUuid", "180d", "characteristicUuid", "2a37"));
    assertEquals("BLE_READ_CHARACTERISTIC", app.lastType(CHANNEL));
    assertEquals("0aff", app.lastPayload(CHANNEL).get("value"));
    // 0x180F is not on the device, so the read fails at the service lookup.
    app.call(MODULE, "readCharacteristic", map("deviceUuid", ADDRESS, "serviceUuid", "180f", "characteristicUuid", "2a37"));
    assertEquals("BLE_SERVICE_NOT_FOUND", app.lastType(CHANNEL));

    Map<String, Object> write = map("deviceUuid", ADDRESS, "serviceUuid", SERVICE, "characteristicUuid", CHARACTERISTIC,
        "behavior", "WRITE", "value", "hi");
    app.call(MODULE, "writeCharacteristic", write);
    assertEquals("BLE_WRITE_CHARACTERISTIC", app.lastType(CHANNEL));
    // Without a format the value string is written as its UTF-8 bytes.
    assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
    // With format "hex" the string is decoded first, "0aff" becoming 0x0a 0xff.
    write.put("format", "hex");
    write.put("value", "0aff");
    app.call(MODULE, "writeCharacteristic", write);
    assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, shadowOf(gatt).getLatestWrittenBytes());
    // 600 bytes, sent as 1200 hex characters.
    byte[] large = sequence(600);
    write.put("value", Utilities.convertBytesToHexString(large));
    app.call(MODULE, "writeCharacteristic", write);
    assertEquals("BLE_WRITE_CHARACTERISTIC", app.lastType(CHANNEL));
    // The value went out in more than one write: the last write the GATT saw holds bytes 512 to
    // 599, 88 bytes, while a single BLE_WRITE_CHARACTERISTIC was reported.
    assertArrayEquals(Arrays.copyOfRange(large, 512, 600), shadowOf(gatt).getLatestWrittenBytes());

    // Lets setCharacteristicNotification succeed for this characteristic.
    shadowOf(gatt).allowCharacteristicNotification(characteristic);
    app.call(MODULE, "setCharacteristicNotification",
        map("deviceUuid", ADDRESS, "serviceUuid", SERVICE, "characteristicUuid", CHARACTERISTIC, "enable", 1));
    assertEquals("BLE_SET_CHARACTERISTIC_NOTIFY", app.lastType(CHANNEL));
    characteristic.setValue(new byte[] {0x42});
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[] {0x42});
    app.idle();
    // A notification is reported the same way as a read: BLE_READ_CHARACTERISTIC with the new
    // value as hex.
    assertEquals("BLE_READ_CHARACTERISTIC", app.lastType(CHANNEL));
    assertEquals("42", app.lastPayload(CHANNEL).get("value"));

    shadowOf(gatt).setRssi(-42);
    app.call(MODULE, "updateRssi", map("deviceUuid", ADDRESS));
    // RSSI comes back as a string; so does the MTU below.
    assertEquals("-42", app.lastPayload(CHANNEL).get("rssi"));

    app.call(MODULE, "setMtu", map("deviceUuid", ADDRESS, "size", 100));
    assertEquals("BLE_SET_MTU", app.lastType(CHANNEL));
    assertEquals("100", app.lastPayload(CHANNEL).get("mtu"));
    // 600 is rejected with BLE_INVALID_MTU_SIZE_SPECIFIED, while 100 was accepted.
    app.call(MODULE, "setMtu", map("deviceUuid", ADDRESS, "size", 600));
    assertEquals("BLE_INVALID_MTU_SIZE_SPECIFIED", app.lastType(CHANNEL));

    app.call(MODULE, "disconnectFromDevice", map("deviceUuid", ADDRESS));
    // BLE_DISCONNECTED is checked only after this state change has been delivered and idle has
    // run.
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    app.idle();
    assertEquals("BLE_DISCONNECTED", app.lastType(CHANNEL));
    // Once disconnected, characteristic operations give BLE_DEVICE_NOT_CONNECTED.
    app.call(MODULE, "readCharacteristic", map("deviceUuid", ADDRESS, "serviceUuid", "180d", "characteristicUuid", "2a37"));
    assertEquals("BLE_DEVICE_NOT_CONNECTED", app.lastType(CHANNEL));
  }

  /**
   * 300 bytes fit one write, since the GATT's last write is the whole array. The later text write
   * must still add exactly one event.
   */
  @Test
  public void hexWriteThatFitsOneWriteIsReportedAndSoAreLaterWrites() {
    BluetoothGatt gatt = connect(heartRate());
    app.call(MODULE, "discoverServices", map("deviceUuid", ADDRESS));
    app.awaitEvent(CHANNEL, "BLE_SERVICE_DISCOVERY_FINISHED");
    byte[] bytes = sequence(300);
    Map<String, Object> write = map("deviceUuid", ADDRESS, "serviceUuid", SERVICE, "characteristicUuid", CHARACTERISTIC,
        "behavior", "WRITE", "format", "hex", "value", Utilities.convertBytesToHexString(bytes));
    app.call(MODULE, "writeCharacteristic", write);
    assertEquals("BLE_WRITE_CHARACTERISTIC", app.lastType(CHANNEL));
    assertArrayEquals(bytes, shadowOf(gatt).getLatestWrittenBytes());
    // Dropping the format sends the next value as UTF-8 text.
    write.remove("format");
    write.put("value", "after");
    int before = app.events(CHANNEL).size();
    app.call(MODULE, "writeCharacteristic", write);
    assertEquals(before + 1, app.events(CHANNEL).size());
    assertEquals("BLE_WRITE_CHARACTERISTIC", app.lastType(CHANNEL));
  }

  /**
   * Two discoverServices calls in a row each finish with the full list of both services; the
   * second list is neither empty nor duplicated.
   */
  @Test
  public void aSecondServiceDiscoveryListsWhatTheLatestFound() {
    connect(heartRate(), new BluetoothGattService(UUID.fromString(BATTERY), BluetoothGattService.SERVICE_TYPE_PRIMARY));
    app.call(MODULE, "discoverServices", map("deviceUuid", ADDRESS));
    app.call(MODULE, "discoverServices", map("deviceUuid", ADDRESS));
    List<List<String>> found = new ArrayList<>(); // in UUID order, as the shadow keeps no order
    for (CatalystInstance.Event event : app.events(CHANNEL)) {
      // Events are maps with a "type" key; only the discovery-finished ones are kept.
      if (!"BLE_SERVICE_DISCOVERY_FINISHED".equals(((Map<?, ?>) event.data).get("type"))) continue;
      List<String> services = new ArrayList<>((List<String>) payload(event).get("services"));
      Collections.sort(services);
      found.add(services);
    }
    assertEquals(List.of(List.of(SERVICE, BATTERY), List.of(SERVICE, BATTERY)), found);
  }

  @Test
  public void characteristicsListShortUuidsThatWriteAndNotifyAccept() {
    BluetoothGattService service = heartRate();
    BluetoothGatt gatt = connect(service);
    app.call(MODULE, "discoverServices", map("deviceUuid", ADDRESS));
    app.awaitEvent(CHANNEL, "BLE_SERVICE_DISCOVERY_FINISHED");
    app.call(MODULE, "discoverCharacteristics", map("deviceUuid", ADDRESS, "serviceUuid", SERVICE));
    // The first characteristic entry lists its UUIDs in short lowercase form, although discovery
    // was asked with the full service UUID.
    Map<?, ?> listed = (Map<?, ?>) ((List<?>) app.lastPayload(CHANNEL).get("characteristics")).get(0);
    assertEquals("180d", listed.get("serviceUuid"));
    assertEquals("2a37", listed.get("characteristicUuid"));

    // The short UUIDs from the list are fed straight back in, showing that write and notify accept
    // them.
    Map<String, Object> target = map("deviceUuid", ADDRESS, "serviceUuid", listed.get("serviceUuid"),
        "characteristicUuid", listed.get("characteristicUuid"));
    target.put("behavior", "WRITE");
    target.put("value", "hi");
    app.call(MODULE, "writeCharacteristic", target);
    assertEquals("BLE_WRITE_CHARACTERISTIC", app.lastType(CHANNEL));
    assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());

    shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(UUID.fromString(CHARACTERISTIC)));
    target.put("enable", 1);
    app.call(MODULE, "setCharacteristicNotification", target);
    // enable is echoed as the string "1" or "0".
    assertEquals("1", app.lastPayload(CHANNEL).get("enable"));
    target.put("enable", 0);
    app.call(MODULE, "setCharacteristicNotification", target);
    assertEquals("BLE_SET_CHARACTERISTIC_NOTIFY", app.lastType(CHANNEL));
    assertEquals("0", app.lastPayload(CHANNEL).get("enable"));
    // Turning notifications off writes the standard disable value into the 0x2902 descriptor.
    assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, service.getCharacteristic(UUID.fromString(CHARACTERISTIC))
        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
  }
}
