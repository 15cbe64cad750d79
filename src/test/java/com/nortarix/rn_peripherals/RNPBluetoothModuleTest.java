package com.nortarix.rn_peripherals;

import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.ReactTestApp.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;
import com.nortarix.rn_peripherals.bluetooth.BluetoothClassicDelegate;
import com.nortarix.rn_peripherals.bluetooth.RNPBluetoothModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNPBluetoothModuleTest {
  private static final String MODULE = "RNPBluetooth";
  private ReactTestApp app;
  private BluetoothAdapter adapter;
  private BluetoothDevice bonded;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    bonded = device("00:11:22:33:44:55", "Scale");
    shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
    // Only this device is returned as bonded, so getState lists it and discovery reports it before
    // any broadcast device.
    shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
    app = ReactTestApp.start();
  }

  private BluetoothDevice device(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    return device;
  }

  /**
   * Sends a system broadcast, adding the device extra only when a device is given (discovery start
   * and finish carry none), then calls app.idle before the test checks results.
   */
  private void broadcast(String action, BluetoothDevice device) {
    Intent intent = new Intent(action);
    if (device != null) intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    app.idle();
  }

  /**
   * Returns a Call only after app.settled, so it fits methods that need no broadcast to finish.
   */
  private CatalystInstance.Call call(String method, Object... args) {
    return app.settled(app.call(MODULE, method, args));
  }

  @Test
  public void everyMethodButGetStateRejectsBeforeInit() {
    // Before init getState resolves with a bare string, and other methods reject with 6 whatever
    // their arguments, as the made-up handle shows.
    assertEquals("UNINITIALIZED", call("getState").value);
    CatalystInstance.Call discover = call("discoverDevices", map());
    assertEquals("6", discover.code);
    assertEquals("6", call("disconnect", "handle").code);
  }

  @Test
  public void initReportsTheAdapterStateAndGetStateListsBondedDevices() {
    assertEquals("ON", call("init").value);
    Map<?, ?> state = (Map<?, ?>) call("getState").value;
    assertEquals("ON", state.get("state"));
    Map<?, ?> device = (Map<?, ?>) ((List<?>) state.get("devices")).get(0);
    assertEquals("00:11:22:33:44:55", device.get("deviceUuid"));
    // isPaired comes as the string 1, not a boolean.
    assertEquals("1", device.get("isPaired"));
  }

  @Test
  public void adapterStateChangesAreSentAsStateChange() {
    call("init");
    // A change to STATE_OFF reaches JS as a STATE_CHANGE event with state OFF; unlike discovery
    // events it carries no channel key.
    Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
    RuntimeEnvironment.getApplication().sendBroadcast(off);
    CatalystInstance.Event event = app.awaitEvent(MODULE, e -> "STATE_CHANGE".equals(((Map<?, ?>) e.data).get("type"))
        && "OFF".equals(payload(e).get("state")));
    assertFalse(((Map<?, ?>) event.data).containsKey("channel"));
  }

  @Test
  public void discoveryReportsBondedDevicesFirstThenMatchingFoundDevicesUntilCancelled() {
    call("init");
    CatalystInstance.Call discover = app.call(MODULE, "discoverDevices", map("deviceNameRegex", "Scale|Thermo"));
    assertFalse(discover.settled); // waits for the system to report the start
    broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
    // The channel exists only after the start broadcast; the bonded Scale, which matches the
    // regex, is its first DEVICE_FOUND.
    String channel = (String) app.settled(discover).value;

    assertEquals("00:11:22:33:44:55", payload(app.channelEvents(MODULE, channel, "DEVICE_FOUND").get(0)).get("deviceUuid"));
    // Thermo matches Scale|Thermo and Phone does not, so the channel holds two DEVICE_FOUND
    // events, Scale then Thermo.
    broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:01", "Thermo"));
    broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:02", "Phone"));
    List<CatalystInstance.Event> found = app.channelEvents(MODULE, channel, "DEVICE_FOUND");
    assertEquals(2, found.size());
    assertEquals("Thermo", payload(found.get(1)).get("name"));
    assertEquals("SCANNING", ((Map<?, ?>) call("getState").value).get("state"));

    // The cancel is read after the finished broadcast; it resolves without a code, the channel
    // gets one END, and a second cancel rejects with 8.
    CatalystInstance.Call cancel = app.call(MODULE, "cancelDiscovery", channel);
    broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    assertTrue(app.settled(cancel).code == null);
    assertEquals(1, app.channelEvents(MODULE, channel, "END").size());
    assertEquals("8", call("cancelDiscovery", channel).code);
  }

  @Test
  public void discoveryFiltersByServiceUuidAndEndsAtItsTimeout() {
    call("init");
    // Giving the bonded device the full 180D service UUID makes it match the short filter, so it
    // is the single DEVICE_FOUND.
    shadowOf(bonded).setUuids(new android.os.ParcelUuid[] {android.os.ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb")});
    CatalystInstance.Call discover = app.call(MODULE, "discoverDevices", map("advertisementUuids", List.of("180D"), "timeout", 5000));
    broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
    String channel = (String) app.settled(discover).value;
    assertEquals(1, app.channelEvents(MODULE, channel, "DEVICE_FOUND").size());

    // After the 5000 timeout and the finished broadcast the channel holds one END; a filter UUID
    // that does not parse rejects with 15.
    app.advance(5000);
    broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    assertEquals(1, app.channelEvents(MODULE, channel, "END").size());
    assertEquals("15", call("discoverDevices", map("advertisementUuids", List.of("not-a-uuid"))).code);
  }

  @Test
  public void connectThenSendWriteReachesTheSocketAndDisconnectEndsTheHandle() throws Exception {
    call("init");
    // connect resolves at once with a handle; no broadcast is needed.
    String handle = (String) call("connect", map("deviceUuid", "00:11:22:33:44:55")).value;
    // The shadow socket's sink reads back what the module wrote to the socket.
    InputStream sink = shadowOf(socketOf("00:11:22:33:44:55")).getOutputStreamSink();

    String hello = Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
    // WRITE resolves with empty data, and the socket received exactly the five UTF-8 bytes of
    // hello.
    CatalystInstance.Call write = call("send", map("deviceUuid", "00:11:22:33:44:55", "behavior", "WRITE", "value", hello));
    assertEquals(map("data", ""), write.value);
    byte[] written = new byte[5];
    assertEquals(5, sink.read(written));
    assertEquals("hello", new String(written, StandardCharsets.UTF_8));

    // A handle works once: the first disconnect resolves without a code, the second rejects with
    // 9.
    assertTrue(call("disconnect", handle).code == null);
    assertEquals("9", call("disconnect", handle).code);
  }

  @Test
  public void sendReadAnswersWithTheDeviceReplyInBase64() throws Exception {
    call("init");
    // READ is started with no earlier connect; once the socket exists, the reply fed into its
    // input comes back as Base64 data.
    CatalystInstance.Call read = app.call(MODULE, "send", map("deviceUuid", "00:11:22:33:44:55", "behavior", "READ"));
    app.waitFor(() -> socketOf("00:11:22:33:44:55") != null, 5000);
    shadowOf(socketOf("00:11:22:33:44:55")).getInputStreamFeeder().write("pong".getBytes(StandardCharsets.UTF_8));
    assertEquals(Base64.getEncoder().encodeToString("pong".getBytes(StandardCharsets.UTF_8)),
        ((Map<?, ?>) app.settled(read).value).get("data"));
  }

  @Test
  public void sendChecksItsParameters() {
    call("init");
    // Code 14 comes both for a missing deviceUuid and for a WRITE with no value; a number as
    // deviceUuid gives 15, an unknown behavior 16, and subscribe on this module 11.
    assertEquals("14", call("send", map("behavior", "WRITE")).code);
    assertEquals("15", call("send", map("deviceUuid", 5)).code);
    assertEquals("16", call("send", map("deviceUuid", "00:11:22:33:44:55", "behavior", "SHOUT")).code);
    assertEquals("14", call("send", map("deviceUuid", "00:11:22:33:44:55", "behavior", "WRITE")).code);
    assertEquals("11", call("subscribe", map("deviceUuid", "00:11:22:33:44:55")).code);
  }

  @Test
  public void aDeviceConnectedOverAclCanBeConnected() {
    call("init");
    // A device neither bonded nor discovered becomes connectable once the system reports an ACL
    // connection for it.
    broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("AA:BB:CC:DD:EE:03", "Headset"));
    assertNull(call("connect", map("deviceUuid", "AA:BB:CC:DD:EE:03")).code);
  }

  @Test
  public void aServiceFilterMatchesNoDeviceWithoutCachedUuids() {
    call("init"); // the bonded device has no UUIDs
    // Here discovery resolves on the start broadcast even when nothing matches; a device without
    // cached UUIDs never matches a service filter, so neither Scale nor Printer is reported.
    CatalystInstance.Call discover = app.call(MODULE, "discoverDevices", map("advertisementUuids", List.of("1101")));
    broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
    assertNull(app.settled(discover).code);
    String channel = (String) discover.value;
    broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:04", "Printer"));
    assertEquals(0, app.channelEvents(MODULE, channel, "DEVICE_FOUND").size());
  }

  /** The socket of a connected device, as the module holds it. */
  private BluetoothSocket socketOf(String address) {
    try {
      RNPBluetoothModule module = (RNPBluetoothModule) app.bridge.getNativeModule(MODULE);
      // Reflection ties this helper to the module's private field peripheralInterface and the
      // peripheral's field socket; renaming either turns every caller into an AssertionError.
      Field peripheralInterface = RNPBluetoothModule.class.getDeclaredField("peripheralInterface");
      peripheralInterface.setAccessible(true);
      BluetoothClassicDelegate delegate = (BluetoothClassicDelegate) ((PeripheralInterface) peripheralInterface.get(module)).getDelegate();
      // Discovered devices are keyed by address; getDeclaredField searches only the peripheral's
      // own class, not its superclasses.
      Object peripheral = delegate.getDiscoveredDevices().get(address);
      Field socket = peripheral.getClass().getDeclaredField("socket");
      socket.setAccessible(true);
      return (BluetoothSocket) socket.get(peripheral);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
