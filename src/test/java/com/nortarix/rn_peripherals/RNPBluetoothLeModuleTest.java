package com.nortarix.rn_peripherals;

import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.ReactTestApp.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.bluetooth.le.ScanResult;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RNPBluetoothLeModuleTest {
  /**
   * Name the module is registered under on the bridge; call and channelEvents look it up by this
   * string.
   */
  private static final String MODULE = "RNPBluetoothLE";
  private static final String ADDRESS = "00:11:22:33:44:66";
  /**
   * Full 128-bit forms of the heart-rate service, its measurement characteristic and the client
   * characteristic configuration descriptor on the Bluetooth base UUID; tests pass the short forms
   * 180d and 2a37 and expect the module to match these.
   */
  private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
  private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
  private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private ReactTestApp app;
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    adapter = BluetoothAdapter.getDefaultAdapter();
    // The adapter is enabled before start, so init resolves with ON in the tests.
    shadowOf(adapter).setEnabled(true);
    app = ReactTestApp.start();
  }

  /**
   * Returns the Call only after passing it through app.settled, so it suits methods that finish
   * without a shadow event; methods that wait for one are started with app.call and settled later.
   */
  private CatalystInstance.Call call(String method, Object... args) {
    return app.settled(app.call(MODULE, method, args));
  }

  private BluetoothDevice device(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    return device;
  }

  private ScanCallback scanCallback() {
    // Takes the first scan callback the shadow scanner holds, so it finds one only after a
    // discovery has started a scan; with none, next() throws NoSuchElementException.
    return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
  }

  /** Discovers the device named "Monitor" and returns the discovery channel. */
  private String discover(Map<String, Object> options) {
    CatalystInstance.Call discover = app.call(MODULE, "discoverDevices", options);
    assertFalse(discover.settled); // until the scan reports a result
    // The fake result has no scan record, RSSI -60 and timestamp 0; the name Monitor passes a
    // Mon.* filter and an empty filter.
    scanCallback().onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(device(ADDRESS, "Monitor"), null, -60, 0));
    // The Call resolves with the channel name that later DEVICE_FOUND and END events carry.
    return (String) app.settled(discover).value;
  }

  /**
   * Alias for the callback type that every fake scan result is delivered with.
   */
  private static final class ScanSettingsCallbackType {
    static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
  }

  @Test
  public void everyMethodButGetStateRejectsBeforeInit() {
    // Before init, getState resolves with a bare string rather than the map it gives later, and
    // connect rejects with code 6.
    assertEquals("UNINITIALIZED", call("getState").value);
    assertEquals("6", call("connect", map("deviceUuid", ADDRESS)).code);
    assertEquals("ON", call("init").value);
    assertEquals("ON", ((Map<?, ?>) call("getState").value).get("state"));
  }

  @Test
  public void discoveryReportsMatchingScanResultsUntilCancelled() {
    call("init");
    String channel = discover(map("deviceNameRegex", "Mon.*"));
    // The first DEVICE_FOUND carries the scanned address as deviceUuid, and while discovery runs
    // getState reports SCANNING.
    assertEquals(ADDRESS, payload(app.channelEvents(MODULE, channel, "DEVICE_FOUND").get(0)).get("deviceUuid"));
    assertEquals("SCANNING", ((Map<?, ?>) call("getState").value).get("state"));

    // Phone does not match Mon.*, so after idling the channel still holds only the Monitor event.
    scanCallback().onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(device("00:11:22:33:44:77", "Phone"), null, -50, 0));
    app.idle();
    assertEquals(1, app.channelEvents(MODULE, channel, "DEVICE_FOUND").size());

    // Cancelling ends the channel with exactly one END; after that a second cancel on the same
    // channel rejects with 8.
    call("cancelDiscovery", channel);
    assertEquals(1, app.channelEvents(MODULE, channel, "END").size());
    assertEquals("8", call("cancelDiscovery", channel).code);
  }

  @Test
  public void discoveryScansForTheGivenServicesAndEndsAtItsTimeout() {
    call("init");
    // The short 180D is matched against SERVICE in the first active scan's first filter; letter
    // case does not matter because UUID equality compares bits.
    String channel = discover(map("advertisementUuids", List.of("180D"), "timeout", 3000));
    assertEquals(SERVICE, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0)
        .scanFilters().get(0).getServiceUuid().getUuid());
    // Advancing by the 3000 given as timeout ends the already resolved discovery with one END.
    app.advance(3000);
    assertEquals(1, app.channelEvents(MODULE, channel, "END").size());
    assertEquals("15", call("discoverDevices", map("advertisementUuids", List.of("zz"))).code);
  }

  @Test
  public void aFailedDiscoveryLetsTheNextOneStart() {
    call("init");
    assertEquals("15", call("discoverDevices", map("advertisementUuids", List.of("zz"))).code);
    // This discovery fails through the shadow's internal-error report; only that it rejects is
    // checked, not its code, and a fresh discovery must then start and resolve again.
    CatalystInstance.Call failed = app.call(MODULE, "discoverDevices", map());
    scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    assertNotNull(app.settled(failed).code);
    assertNotNull(discover(map()));
  }

  @Test
  public void aDiscoveryThatFindsNothingEndsAtItsTimeoutAndNeedsTheAdapterOn() {
    call("init");
    // With no scan result within its 3000 timeout this discovery never resolves and instead
    // rejects with 12.
    CatalystInstance.Call quiet = app.call(MODULE, "discoverDevices", map("timeout", 3000));
    app.advance(3000);
    assertEquals("12", app.settled(quiet).code);
    shadowOf(adapter).setEnabled(false);
    shadowOf(adapter).setBleScanAlwaysAvailable(false); // so no scanner is left
    // With the adapter off and no scanner left, discovery rejects with 101; re-enabling the
    // adapter lets the next discovery resolve.
    assertEquals("101", call("discoverDevices", map()).code);
    shadowOf(adapter).setEnabled(true);
    assertNotNull(discover(map()));
  }

  /** The heart-rate service with one readable, writable and notifying characteristic. */
  private static BluetoothGattService heartRate() {
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // The descriptor uses the standard client characteristic configuration UUID, which Bluetooth
    // LE clients write to switch notifications on.
    characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    return service;
  }

  @Test
  public void endingASubscriptionReleasesItsConnection() {
    call("init");
    discover(map());
    BluetoothGattService service = heartRate();
    // subscribe is called with no prior connect, so the GATT at get(0) is the connection opened
    // for this subscription.
    CatalystInstance.Call subscribe = app.call(MODULE, "subscribe",
        map("deviceUuid", ADDRESS, "serviceUuid", "180d", "characteristicUuid", "2a37"));
    BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    // Service and notification permission are set before the connection is reported at 164, so
    // they are in place when it is.
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(CHARACTERISTIC));
    shadowOf(gatt).notifyConnection(ADDRESS);
    String channel = (String) app.settled(subscribe).value;
    // Unsubscribing resolves without a code and leaves the GATT that subscribe opened
    // disconnected.
    assertNull(call("unsubscribe", channel).code);
    assertFalse(shadowOf(gatt).isConnected());
  }

  @Test
  public void connectSendReadWriteSubscribeAndDisconnect() {
    call("init");
    discover(map());
    BluetoothGattService service = heartRate();
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC);

    // connect stays pending until the shadow device reports the connection; the service is added
    // first so getState lists it.
    CatalystInstance.Call connect = app.call(MODULE, "connect", map("deviceUuid", ADDRESS));
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    String handle = (String) app.settled(connect).value;
    // getState lists known devices with their services, the UUID in the short lowercase form 180d.
    Map<?, ?> known = (Map<?, ?>) ((List<?>) ((Map<?, ?>) call("getState").value).get("devices")).get(0);
    assertEquals("180d", ((Map<?, ?>) ((List<?>) known.get("services")).get(0)).get("serviceUuid"));

    characteristic.setValue(new byte[] {1, 2, 3});
    // One target map is reused and changed between sends, so each send sees the behavior and value
    // left by the lines before it.
    Map<String, Object> target = map("deviceUuid", ADDRESS, "serviceUuid", "180d", "characteristicUuid", "2a37");
    target.put("behavior", "READ");
    // READ answers with the characteristic's value in Base64: bytes 1, 2, 3 give AQID.
    assertEquals(map("data", "AQID"), call("send", target).value);
    // WRITE takes Base64 bytes, here 9 and 8, resolves with succeeded true and puts exactly those
    // bytes on the GATT.
    target.put("behavior", "WRITE");
    target.put("value", Base64.getEncoder().encodeToString(new byte[] {9, 8}));
    assertEquals(map("succeeded", true), call("send", target).value);
    assertArrayEquals(new byte[] {9, 8}, shadowOf(gatt).getLatestWrittenBytes());
    // The same WRITE without a value rejects with 14.
    target.remove("value");
    assertEquals("14", call("send", target).code);

    shadowOf(gatt).allowCharacteristicNotification(characteristic);
    // On an open connection subscribe resolves at once with its channel; a change pushed through
    // the GATT callback reaches JS as NOTIFY_VALUE_CHANGE, byte 7 as Bw==.
    String channel = (String) call("subscribe", map("deviceUuid", ADDRESS, "serviceUuid", "180d", "characteristicUuid", "2a37")).value;
    characteristic.setValue(new byte[] {7});
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    app.idle();
    assertEquals("Bw==", payload(app.channelEvents(MODULE, channel, "NOTIFY_VALUE_CHANGE").get(0)).get("value"));
    // Both calls start before the disconnection is reported; once it is, both resolve without a
    // code and the subscription's channel gets one END.
    CatalystInstance.Call unsubscribe = app.call(MODULE, "unsubscribe", channel);
    CatalystInstance.Call disconnect = app.call(MODULE, "disconnect", handle);
    assertFalse(disconnect.settled); // until the device reports the disconnection
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    assertNull(app.settled(unsubscribe).code);
    assertNull(app.settled(disconnect).code);
    assertEquals(1, app.channelEvents(MODULE, channel, "END").size());
    // Afterwards channel and handle are unknown: unsubscribe rejects with 10, disconnect with 9.
    assertEquals("10", call("unsubscribe", channel).code);
    assertEquals("9", call("disconnect", handle).code);
  }
}
