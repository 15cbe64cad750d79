/*
 * Exposes Android Bluetooth Low Energy to JavaScript: adapter and permission checks, scanning,
 * bonding, connecting, service and characteristic discovery, reads, writes, notifications, RSSI
 * and MTU requests. No bridge method returns a value; each outcome is sent as an event on one of
 * three kinds of channel: BLE_GLOBAL for adapter state, BLE_DEVICE_DISCOVER for scan output, and
 * "BLE_" plus the device address for per-device results. The peripherals list is the shared state
 * that ties these together: the scan callback fills it, and every device operation looks its
 * target up there by address. So a device must have been seen by discoverDevices before it can be
 * bonded, connected or used, and init must succeed (setting initialized) before discoverDevices
 * will start a scan. Host resume registers the broadcast receiver and reruns init, and host pause
 * unregisters it.
 */
package com.evtenex.universal.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as a lifecycle listener so that foreground and background changes of the host
 * activity drive receiver registration and initialisation.
 */
public class RNBluetoothLowEnergyModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  //region Variables
  private Handler discoveryHandler;
  /**
   * Fetched again at each discoverDevices call and kept so that cancelDiscovery stops the scan on
   * the same scanner that started it.
   */
  private BluetoothLeScanner mBluetoothLeScanner;
  /**
   * Created lazily and then reused, so that stopScan receives the very callback object that
   * startScan was given; a fresh callback would not match the running scan.
   */
  private ScanCallback bleScanCallback;
  /**
   * A null value means scan results are not filtered by name. It is reset at each discoverDevices
   * call and set only if the supplied pattern compiles.
   */
  private Pattern deviceRegex;
  /**
   * Blocks a second concurrent scan and makes the scan callback drop results once cancelDiscovery
   * has cleared it.
   */
  private Boolean discoveryInProgress = false;
  private BluetoothManager mBluetoothManager;
  /**
   * Set to true only in init, when the location permission is granted and the adapter is enabled.
   * Scans are refused while it is false.
   */
  private Boolean initialized = false;
  /**
   * Copied as "groupId" into every BLE_FOUND payload of the current scan; it is cleared when a
   * scan request arrives without one.
   */
  private String discoverGroupId;
  /**
   * Every device reported by a scan, matched by address case-insensitively. An entry is removed
   * when the system reports that its ACL link dropped, after which device calls report it as not
   * found until it is scanned again.
   */
  private ArrayList<BlePeripheral> peripherals;
  private final String TAG = "RNBluetoothLowEnergy";
  /**
   * Scan timeouts are in milliseconds. A value outside 1000..60000 is replaced by this maximum and
   * not clamped to the nearer bound, so 500 becomes 60000, not 1000.
   */
  private final int MAX_DISCOVERY_PERIOD = 60000;
  private final int MIN_DISCOVERY_PERIOD = 1000;
  /**
   * Channel for scan start, finish, in-progress and found events, and for parameter errors of
   * discoverDevices.
   */
  private final String BLE_DISCOVER_EVENT = "BLE_DEVICE_DISCOVER";
  /**
   * Channel for adapter, permission and location state, and the fallback for device calls whose
   * arguments lack "deviceUuid".
   */
  private final String BLE_GLOBAL_EVENT = "BLE_GLOBAL";
  private final ReactContext mReactContext;
  /**
   * 23 is the smallest ATT MTU in Bluetooth LE, and setMtu rejects anything below it.
   */
  private static final int DEFAULT_MTU_SIZE = 23;
  /**
   * Upper bound for setMtu; writeCharacteristic also uses it as the payload size above which a
   * write is split into chunks.
   */
  private static final int MAX_MTU_SIZE = 512;
  /**
   * Standard Client Characteristic Configuration descriptor. Writing it on the remote side turns
   * notifications or indications on or off.
   */
  private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
          UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  //endregion

  private final Runnable discoveryRunnable = new Runnable() {
    // Posted with the scan timeout in discoverDevices, so an unattended scan ends through the same
    // cancelDiscovery path as a manual stop.
    public void run() {
      cancelDiscovery();
    }
  };

  /**
   * One receiver serves three actions: adapter on/off, bond-state changes and ACL disconnects.
   * onHostResume registers it for each action separately.
   */
  private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          // Intermediate states such as turning on or off, and the ERROR default for a missing
          // extra, match no case and are ignored.
          final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
          switch (state) {
            case BluetoothAdapter.STATE_OFF:
              Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_POWERED_OFF.name()));
              break;
            case BluetoothAdapter.STATE_ON:
              // If the adapter comes on before init ever succeeded, init runs now and sends
              // BLE_POWERED_ON itself. Sending the event here as well would deliver it twice.
              if (!initialized) {
                init();
              }
              else {
                Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_POWERED_ON.name()));
              }
              break;
          }
        }
        else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          // Bond changes for devices that were never scanned find no peripheral and send no event.
          final BlePeripheral peripheral = getPeripheral(device.getAddress());
          // Bonding is still under way while the state is BOND_BONDING; a return to BOND_NONE
          // means pairing was rejected or cancelled.
          final int bondState = device.getBondState();
          if (peripheral != null && bondState != BluetoothDevice.BOND_BONDING) {
            WritableMap responseMap = new WritableNativeMap();
            // Only BOND_BONDED counts as success. Any other final state, in practice a return to
            // BOND_NONE, is reported as a failure.
            responseMap.putString("type", bondState == BluetoothDevice.BOND_BONDED ?
                    BleConnect.BLE_BOND_SUCCESS.name() : BleConnect.BLE_BOND_FAILED.name());

            WritableMap payload = new WritableNativeMap();
            payload.putMap("device", peripheral.toWritableMap());
            responseMap.putMap("payload", payload);

            // Sent on the device channel, the same one bondDevice uses. bondDevice sends nothing
            // after a successful createBond, so this is where that outcome arrives.
            Utilities.sendEvent(getReactApplicationContext(), "BLE_" + peripheral.getAddress(), responseMap);
          }
        }
        else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          Log.i(TAG, "ACTION_ACL_DISCONNECTED: " + device.getAddress());
          BlePeripheral peripheral = getPeripheral(device.getAddress());
          if (peripheral!= null){
            // The peripheral is closed and dropped from the list. Later calls for this address
            // then get DEVICE_NOT_FOUND rather than acting on a stale entry.
            peripheral.disconnect();
            peripherals.remove(peripheral);
          }
        }
      }
    }
  };

  //region EnumDefs
  public enum BleServices {
    /**
     * In every enum here, the constant names are sent verbatim as the event "type" string, so
     * renaming one changes what JavaScript receives. BLE_DEVICE_NOT_FOUND also exists in
     * BleConnect and produces the same string.
     */
    BLE_DEVICE_NOT_FOUND,
    BLE_DEVICE_NOT_CONNECTED,
    BLE_SERVICE_DISCOVERY_STARTED,
    BLE_SERVICE_DISCOVERY_FINISHED,
    BLE_SERVICE_DISCOVERY_FAILED,
    BLE_SERVICE_NOT_FOUND
  }

  /**
   * Types for setCharacteristicNotification outcomes; the failure type is sent through
   * Utilities.sendSetCharacteristicNotifyFailed.
   */
  public enum BleNotify {
    BLE_SET_CHARACTERISTIC_NOTIFY,
    BLE_SET_CHARACTERISTIC_NOTIFY_FAILED
  }

  /**
   * Types for setMtu; only BLE_INVALID_MTU_SIZE_SPECIFIED is sent from this class.
   */
  public enum BleMtu {
    BLE_SET_MTU,
    BLE_SET_MTU_FAILED,
    BLE_INVALID_MTU_SIZE_SPECIFIED
  }

  /**
   * Adapter-level states, always sent on BLE_GLOBAL except when isBleInitialized reports them on a
   * caller's channel.
   */
  public enum BleEvents {
    BLE_POWERED_ON,
    BLE_POWERED_OFF,
    BLE_UNAVAILABLE,
    BLE_UNSUPPORTED,
    BLE_PERMISSION_DENIED,
    BLE_LOCATION_UNAVAILABLE,
    BLE_ADAPTER_PERMISSION_DENIED
  }

  /**
   * Scan lifecycle types sent on BLE_DEVICE_DISCOVER. BLE_UNINITIALIZED comes from
   * isBleInitialized when init has not succeeded.
   */
  public enum BleDiscovery {
    BLE_DISCOVERY_STARTED,
    BLE_DISCOVERY_FINISHED,
    BLE_SCAN_IN_PROGRESS,
    BLE_UNINITIALIZED,
    BLE_FOUND
  }

  /**
   * Connection and bonding outcomes, sent on the per-device channel or on the caller's event
   * channel.
   */
  public enum BleConnect {
    BLE_CONNECTED,
    BLE_CONNECT_FAILED,
    BLE_DISCONNECTED,
    BLE_DISCONNECT_FAILED,
    BLE_DEVICE_NOT_FOUND,
    BLE_DEVICE_NOT_CONNECTED,
    BLE_BOND_FAILED,
    BLE_BOND_SUCCESS
  }

  /**
   * Characteristic operation types. The read and write failure variants are produced inside
   * Utilities helpers.
   */
  public enum BleCharacteristics {
    BLE_CHARACTERISTIC_DISCOVERY_STARTED,
    BLE_CHARACTERISTIC_DISCOVERY_FINISHED,
    BLE_CHARACTERISTIC_DISCOVERY_FAILED,
    BLE_CHARACTERISTIC_NOT_FOUND,
    BLE_READ_CHARACTERISTIC,
    BLE_READ_CHARACTERISTIC_FAILED,
    BLE_WRITE_CHARACTERISTIC,
    BLE_WRITE_CHARACTERISTIC_FAILED
  }
  //endregion

  //region Module setup
  public RNBluetoothLowEnergyModule(ReactApplicationContext reactContext) {
    // The peripheral list is created here so that lookups work before the first scan, and the
    // context is cached for every sendEvent call.
    super(reactContext);
    peripherals = new ArrayList<>();
    mReactContext = getReactApplicationContext();
    // Without this registration, onHostResume would never run, so neither the receiver nor init
    // would be set up automatically.
    getReactApplicationContext().addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    // Name under which JavaScript finds this module in the native modules table.
    return "RNBluetoothLowEnergy";
  }

  /**
   * Callable from JavaScript, and also from onHostResume and the adapter-on broadcast. It reports
   * its outcome only as one or more BLE_GLOBAL events and sets initialized when BLE is usable.
   */
  @ReactMethod
  private void init() {
    Log.i(TAG, "init");

    // Without any adapter, none of the later checks can apply; initialized stays false.
    if (BluetoothAdapter.getDefaultAdapter() == null) {
      Log.i(TAG, "BLE is unavailable");
      Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_UNAVAILABLE.name()));
      return;
    }

    // Runs before the permission check so that mBluetoothManager is assigned even when permission
    // is denied; the final else branch relies on it to tell a missing manager from a powered-off
    // adapter.
    Boolean isAdapterReady = initBluetoothManager();
    int result = ContextCompat.checkSelfPermission(getReactApplicationContext(),
            Manifest.permission.ACCESS_FINE_LOCATION);
    if (result != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Bluetooth ACCESS_FINE_LOCATION permission denied");
      Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_PERMISSION_DENIED.name()));
    }
    else if (isAdapterReady) {
      // A disabled GPS provider is reported but does not block initialisation. JavaScript then
      // receives BLE_LOCATION_UNAVAILABLE followed by BLE_POWERED_ON.
      if (!checkLocationAvailability()) {
        Log.i(TAG, "Location unavailable");
        Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_LOCATION_UNAVAILABLE.name()));
      }
      Log.i(TAG, "Bluetooth permission granted and adapter is powered on");
      Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_POWERED_ON.name()));
      initialized = true;
    }
    else {
      // Reached with permission granted but the adapter not ready: a null manager means BLE is
      // unavailable, otherwise the adapter is simply off.
      if (mBluetoothManager == null) {
        Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_UNAVAILABLE.name()));
      }
      else
      {
        Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_POWERED_OFF.name()));
      }
    }
  }

  /**
   * Returns true only when the system Bluetooth manager exists and its adapter is enabled. It
   * assigns mBluetoothManager as a side effect, which later methods depend on.
   */
  private Boolean initBluetoothManager() {
    Log.i(TAG, "initBluetoothManager");
    mBluetoothManager = (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    if (mBluetoothManager == null)
      return false;
    if (mBluetoothManager.getAdapter().isEnabled()) {
      Log.i(TAG, "Bluetooth is powered on");
      return true;
    }
    return false;
  }

  /**
   * Asks the adapter to turn on. A permission refusal becomes BLE_ADAPTER_PERMISSION_DENIED
   * instead of an exception reaching the bridge.
   */
  private void enableBluetoothAdapter() {
    if (mBluetoothManager == null) return;
    try {
      // The boolean result is ignored. A successful power-on is seen later through the
      // ACTION_STATE_CHANGED broadcast.
      mBluetoothManager.getAdapter().enable();
    } catch (SecurityException e) {
      Utilities.sendEvent(mReactContext, BLE_GLOBAL_EVENT, Utilities.buildMap("type", BleEvents.BLE_ADAPTER_PERMISSION_DENIED.name()));
    }
  }

  /**
   * Only the GPS provider is consulted. A missing LocationManager counts as unavailable.
   */
  private Boolean checkLocationAvailability() {
    LocationManager lm = (LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    // When the network provider is enabled but GPS is off, this still reports location as
    // unavailable.
    if (lm != null)
      return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

    return false;
  }

  /**
   * Gate before scanning. It checks, in order, permission, successful init and adapter power, and
   * reports the first failing reason on the caller's event channel.
   */
  private Boolean isBleInitialized(String event) {
    int result = ContextCompat.checkSelfPermission(getReactApplicationContext(),
            Manifest.permission.ACCESS_FINE_LOCATION);
    // The runtime permission is rechecked here because the user may revoke it after init
    // succeeded.
    if (result != PackageManager.PERMISSION_GRANTED) {
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleEvents.BLE_PERMISSION_DENIED.name()));
      return false;
    }
    else if (!initialized) {
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleDiscovery.BLE_UNINITIALIZED.name()));
      return false;
    }
    else if (!mBluetoothManager.getAdapter().isEnabled()) {
      // The adapter is asked to turn on, but the method still returns false. The caller must retry
      // after BLE_POWERED_ON arrives on BLE_GLOBAL.
      enableBluetoothAdapter();
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleEvents.BLE_POWERED_OFF.name()));
      return false;
    }
    else {
      return true;
    }
  }

  //endregion

  //region Discovery
  @ReactMethod
  public void getDiscoveredDevices()
  {
    // Replays the cached peripherals as BLE_FOUND events without scanning. Unlike live scan
    // results, these payloads carry no groupId, and an empty list sends nothing at all.
    Log.i(TAG, "getDiscoveredDevices");
    if (peripherals == null) {
      Log.i(TAG, "no existing devices");
      return;
    }

    // One event is sent per peripheral, in the order the devices were first seen.
    for (BlePeripheral peripheral : peripherals) {
      WritableMap peripheralMap = peripheral.toWritableMap();

      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleDiscovery.BLE_FOUND.name());
      responseMap.putMap("payload", peripheralMap);

      Log.i(TAG, "existing BLE_FOUND: " + peripheral.getAddress());
      Utilities.sendEvent(mReactContext, BLE_DISCOVER_EVENT, responseMap);
    }
  }

  /**
   * Starts a scan whose results stream back as BLE_FOUND events until the timeout or
   * cancelDiscovery. The steps run in order: argument check, group id, readiness gate, in-progress
   * guard, timeout, UUID filters, scan start, name regex, and finally scheduling the stop.
   */
  @ReactMethod
  public void discoverDevices(ReadableMap args) {
    Log.i(TAG, "discoverDevices");
    // The "timeout" key is required; a missing key is reported on the discovery channel.
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"timeout"}, BLE_DISCOVER_EVENT))
      return;

    // Check to see if there is a group id in here
    if (args.hasKey("groupId"))
      discoverGroupId = args.getString("groupId");
    else
      discoverGroupId = null;

    // The group id has already been stored even if this gate fails, so it carries into the next
    // successful scan only if that call sets it again.
    if (!isBleInitialized(BLE_DISCOVER_EVENT)) {
      return;
    }

    // A second request while scanning does not restart or extend the running scan; its timeout and
    // filters are ignored.
    if (discoveryInProgress) {
      Utilities.sendEvent(mReactContext, BLE_DISCOVER_EVENT, Utilities.buildMap("type", BleDiscovery.BLE_SCAN_IN_PROGRESS.name()));
      return;
    }

    // check timeout validity
    int timeout;
    try {
      // A non-integer or unreadable timeout is reported as an invalid parameter and no scan
      // starts.
      timeout = args.getInt("timeout");
    } catch (Exception e) {
      Utilities.sendInvalidParameter(mReactContext, BLE_DISCOVER_EVENT, "timeout", "invalid timeout specified.");
      return;
    }

    // For example, 5000 stays 5000, while 0 or 120000 both become 60000.
    if (timeout < MIN_DISCOVERY_PERIOD || timeout > MAX_DISCOVERY_PERIOD) {
      timeout = MAX_DISCOVERY_PERIOD;
    }

    // A Handler built without arguments binds to the calling thread's Looper, so the delayed stop
    // runs on that thread.
    discoveryHandler = new Handler();

    mBluetoothLeScanner = mBluetoothManager.getAdapter().getBluetoothLeScanner();

    if (peripherals == null) {
      peripherals = new ArrayList<>();
    }

    ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

    ArrayList<ScanFilter> filters = new ArrayList<>();
    ReadableArray filterUuids = null;

    if (args.hasKey("advertisementUuids")) {
      filterUuids = args.getArray("advertisementUuids");
    }

    // Each non-null entry must format to a full-length UUID. One bad entry aborts the whole
    // request before any scan starts, and null entries are skipped.
    if (filterUuids != null) {
      // Build the filter data
      for (int i = 0; i < filterUuids.size(); i++) {
        String uuidStr = filterUuids.getString(i);
        if (uuidStr != null) {
          uuidStr = Utilities.formatUuidString(uuidStr);
          if (uuidStr.length() != Utilities.FULL_UUID_LENGTH) {
            Utilities.sendInvalidParameter(mReactContext, BLE_DISCOVER_EVENT, "advertisementUuids", "invalid UUID specified.");
            return;
          }
          // Each filter matches devices advertising that service UUID. Android delivers a result
          // when it matches any filter in the list.
          ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(uuidStr))).build();
          filters.add(filter);
          Log.i(TAG, "Filter added with UUID: " + uuidStr);
        }
      }
    }

    // An empty filter list asks the scanner for every advertising device.
    if (filters.size() == 0)
      Log.i(TAG, "Scan with no filters requested");
    else
      Log.i(TAG, "Scan with filters requested");

    // The scan starts before the name regex is parsed. A malformed regex therefore sends an
    // invalid-parameter event but leaves deviceRegex null, and the scan runs without name
    // filtering.
    mBluetoothLeScanner.startScan(filters, scanSettingsBuilder.build(), getBleScanCallback());

    deviceRegex = null;
    String regex = null;
    if (args.hasKey("deviceNameRegex"))
      regex = args.getString("deviceNameRegex");

    if (regex != null) {
      try {
        deviceRegex = Pattern.compile(regex);
      } catch (Exception e) {
        deviceRegex = null;
        Utilities.sendInvalidParameter(mReactContext, BLE_DISCOVER_EVENT, "deviceNameRegex", "malformed regex specified");
      }
    }
    // Set after startScan. Any result delivered before this line is dropped by the check at the
    // top of onScanResult.
    discoveryInProgress = true;
    Log.i(TAG, "DISCOVERY STARTED");
    Utilities.sendEvent(mReactContext, BLE_DISCOVER_EVENT, Utilities.buildMap("type", BleDiscovery.BLE_DISCOVERY_STARTED.name()));
    // After the timeout, discoveryRunnable calls cancelDiscovery, which sends
    // BLE_DISCOVERY_FINISHED and stops the scan.
    discoveryHandler.postDelayed(discoveryRunnable, timeout);
  }

  /**
   * Builds the single scan callback on first use. Each accepted result is added to or updated in
   * peripherals and then sent as BLE_FOUND.
   */
  private ScanCallback getBleScanCallback() {
    if (bleScanCallback == null) {
      bleScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          super.onScanResult(callbackType, result);

          // Results that arrive after cancelDiscovery cleared the flag are ignored.
          if (!discoveryInProgress) return;
          // Locks on the callback object so that adding to and updating the peripheral list does
          // not interleave between results.
          synchronized (this) {

            // Discard peripherals that don't match regex
            if (deviceRegex != null) {
              // With a regex set, devices that advertise no name are skipped. find() accepts a
              // match anywhere in the name, so "Sens" matches "MySensor".
              if (result.getDevice().getName() == null) return;
              Matcher m = deviceRegex.matcher(result.getDevice().getName());
              if (!m.find()) {
                Log.i(TAG, "peripheral discovered doesn't match regex.");
                return;
              }
            }

            // A new address creates a peripheral with an empty name if none is advertised. A known
            // address only refreshes its RSSI.
            BlePeripheral peripheral;
            // If this device is already in the list, pull it out
            if (!isPeripheralDiscovered(result.getDevice().getAddress())) {
              BluetoothDevice device = result.getDevice();
              peripheral = new BlePeripheral(device.getName() != null ? device.getName() : "",
                      device.getAddress(),
                      result.getScanRecord(),
                      result.getRssi(),
                      device,
                      getReactApplicationContext());
              peripherals.add(peripheral);
              Log.i(TAG, "Device added to peripherals: " + peripheral.getAddress());
            } else {
              // A null result here would mean the list changed between the two lookups; the result
              // is then dropped.
              peripheral = getPeripheral(result.getDevice().getAddress());
              if (peripheral == null) return;
              // Repeated advertisements update the RSSI and still send BLE_FOUND, so JavaScript
              // sees the same device many times during a scan.
              peripheral.setRssi(result.getRssi()); // Update rssi
              Log.i(TAG,"Peripheral: " + peripheral.getAddress() + " already discovered");
            }

            WritableMap peripheralMap = peripheral.toWritableMap();

            // Only the outgoing map gets the group id. The stored peripheral is unchanged, so
            // getDiscoveredDevices omits it.
            if (discoverGroupId != null)
              peripheralMap.putString("groupId", discoverGroupId);

            WritableMap responseMap = new WritableNativeMap();
            responseMap.putString("type", BleDiscovery.BLE_FOUND.name());
            responseMap.putMap("payload", peripheralMap);
            Utilities.sendEvent(mReactContext, BLE_DISCOVER_EVENT, responseMap);
          }
        }

        @Override
        public void onScanFailed(int errorCode) {
          // A failed scan is reported with the same BLE_DISCOVERY_FINISHED type as a normal end,
          // and the error code is not included.
          Utilities.sendEvent(mReactContext, BLE_DISCOVER_EVENT, Utilities.buildMap("type", BleDiscovery.BLE_DISCOVERY_FINISHED.name()));
          Log.i(TAG, "DISCOVERY FAILED");
        }
      };
    }
    return bleScanCallback;
  }

  /**
   * Uses the same case-insensitive address comparison as getPeripheral, so both agree on what
   * counts as already discovered.
   */
  private Boolean isPeripheralDiscovered(String address) {
    if (peripherals == null) {
      Log.i(TAG, "Peripherals array was empty");
      return false;
    }
    for (BlePeripheral p : peripherals) {
      if (p.getAddress().equalsIgnoreCase(address))
        return true;
    }
    return false;
  }

  /**
   * Ends a scan, whether called by JavaScript or by the timeout runnable. It does nothing when no
   * scan is running, so a second call is harmless.
   */
  @ReactMethod
  private void cancelDiscovery() {
    Log.i(TAG, "cancelDiscovery");
    if (!discoveryInProgress) {
      return;
    }

    // Check if we're powered on. A scan ends with the adapter, so none is in progress any more.
    if (!mBluetoothManager.getAdapter().isEnabled()) {
      // No FINISHED event is sent on this path; JavaScript has already had BLE_POWERED_OFF from
      // the receiver.
      discoveryInProgress = false;
      return;
    }

    Log.i(TAG, "DISCOVERY FINISHED");
    Utilities.sendEvent(mReactContext, BLE_DISCOVER_EVENT, Utilities.buildMap("type", BleDiscovery.BLE_DISCOVERY_FINISHED.name()));

    // Removes the pending timeout so that a manual stop is not followed by a second, late call.
    discoveryHandler.removeCallbacks(discoveryRunnable);
    // Must be the same callback instance that startScan received, which the lazy field guarantees.
    mBluetoothLeScanner.stopScan(getBleScanCallback());
    discoveryInProgress = false;

    for (BlePeripheral p : peripherals) {
      Log.i(TAG, "Peripheral: " + p.toString());
    }
  }

  //endregion

  //region Connection
  @ReactMethod
  public void bondDevice(ReadableMap args) {
    // Starts pairing with a scanned device. Immediate outcomes are sent on "BLE_" plus the
    // address, and the final result comes from the bond-state broadcast handled by the receiver.
    Log.i(TAG, "bondToDevice");
    // Without "deviceUuid" there is no device channel yet, so argument errors go to BLE_GLOBAL.
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      // Format errors for the address are reported on the device channel.
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_" + deviceUuid, deviceUuid)) return;
    }
    else {
      return;
    }

    Log.i(TAG, "Attempting to connect to: " + deviceUuid);

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      // _DEVICE_NOT_FOUND
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleConnect.BLE_DEVICE_NOT_FOUND.name());

      WritableMap payloadMap = Utilities.buildMap("deviceUuid", deviceUuid);
      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, responseMap);
      return;
    }

    // A device that is already bonded, or still bonding, is reported as BOND_SUCCESS at once
    // without calling createBond again.
    int previousBondState = peripheral.getDevice().getBondState();
    if (previousBondState == BluetoothDevice.BOND_BONDED || previousBondState == BluetoothDevice.BOND_BONDING) {
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleConnect.BLE_BOND_SUCCESS.name());

      WritableMap payloadMap = Utilities.buildMap("deviceUuid", deviceUuid);
      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, responseMap);
      return;
    }

    // Request a bonding with the device
    boolean result = peripheral.getDevice().createBond();
    // A false result means the request was not even started. When it does start, no event is sent
    // here; the receiver sends success or failure once bonding ends.
    if (!result) {
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleConnect.BLE_BOND_FAILED.name());

      WritableMap payloadMap = Utilities.buildMap("deviceUuid", deviceUuid);
      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, responseMap);
    }
  }

  /**
   * Opens a GATT connection to a scanned device. It acts according to the peripheral's current
   * state, so repeated calls do not open parallel connections.
   */
  @ReactMethod
  public void connectToDevice(ReadableMap args) {
    Log.i(TAG, "connectToDevice");

    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_" + deviceUuid, deviceUuid)) return;
    }
    else {
      return;
    }

    Log.i(TAG, "Attempting to connect to: " + deviceUuid);

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      Log.i(TAG, "Attempting to connect to device that hasn't been discovered.");
      // _DEVICE_NOT_FOUND
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleConnect.BLE_DEVICE_NOT_FOUND.name());

      WritableMap payloadMap = Utilities.buildMap("deviceUuid", deviceUuid);
      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, responseMap);
      return;
    }

    Log.i(TAG, "Connecting to peripheral: " + deviceUuid);

    // Only the disconnected state starts a connection. Connecting and disconnecting states return
    // silently, and an already connected device gets BLE_CONNECTED at once.
    switch (peripheral.getDeviceState()) {
      case BluetoothGatt.STATE_CONNECTED:
        // Device already connected
        Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, Utilities.buildMap("type", BleConnect.BLE_CONNECTED.name()));
        break;
      // The peripheral itself is passed to connectGatt as the GATT callback, so later connection
      // and GATT events are delivered to it rather than to this module.
      case BluetoothGatt.STATE_DISCONNECTED:
        // Connect to the device
        bleConnectWithTransport(peripheral);
        break;
      case BluetoothGatt.STATE_CONNECTING:
        // Already connecting - nothing to do.
        return;
      case BluetoothGatt.STATE_DISCONNECTING:
        // disconnect initiated. nothing to do.
        return;
    }
  }

  /**
   * Variant without a transport argument, which leaves the transport choice to the platform.
   */
  private void bleConnectNoTransport(BlePeripheral peripheral) {
    peripheral.getDevice().connectGatt(getReactApplicationContext(), false, peripheral);
  }

  /**
   * TRANSPORT_LE forces an LE link, which matters for dual-mode devices that could otherwise be
   * reached over classic Bluetooth.
   */
  private void bleConnectWithTransport(BlePeripheral peripheral) {
    peripheral.getDevice().connectGatt(getReactApplicationContext(), false, peripheral, BluetoothDevice.TRANSPORT_LE);
  }

  /**
   * Closes a connection. Not-found and already-disconnected cases answer at once; a connected
   * device is handed to BlePeripheral.disconnect with no event sent here.
   */
  @ReactMethod
  public void disconnectFromDevice(ReadableMap args) {
    Log.i(TAG, "disconnectFromDevice");

    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      // Unlike most methods here, address format errors go to the device channel.
      if (!Utilities.checkDeviceUuid(mReactContext, event, deviceUuid)) return;
    }
    else {
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      // _DEVICE_NOT_FOUND
      Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_FOUND.name()));
      return;
    }

    // A device that is not connected is answered with BLE_DISCONNECTED, so JavaScript can treat
    // the call as complete.
    if (!peripheral.isConnected()) {
      // Already disconnected
      Utilities.sendEvent(mReactContext, "BLE_" + deviceUuid, Utilities.buildMap("type", BleConnect.BLE_DISCONNECTED.name()));
      return;
    }

    peripheral.disconnect();
  }

  //endregion

  //region Services
  @ReactMethod
  public void discoverServices(ReadableMap args) {
    // Asks a connected device for its GATT services. This must finish before
    // discoverCharacteristics or any read, write or notify call can find a service.
    Log.i(TAG, "discoverServices");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;

    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid"}, event))
      return;
    String deviceUuid = args.getString("deviceUuid");

    if (deviceUuid != null) {
      // Address format errors go to BLE_GLOBAL, while later errors use the device channel.
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      Log.i(TAG, "BLE_DEVICE_NOT_FOUND");
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleServices.BLE_DEVICE_NOT_FOUND.name()));
      return;
    }

    if (!peripheral.isConnected()) {
      Log.i(TAG, "BLE_DEVICE_NOT_CONNECTED");
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleServices.BLE_DEVICE_NOT_CONNECTED.name()));
      return;
    }

    Log.i(TAG, "Discovering services for: " + peripheral.getAddress());
    // True only means discovery started. Completion is delivered to the peripheral as GATT
    // callback, and this method sends only STARTED or FAILED.
    if (peripheral.getGatt().discoverServices()) {
      Log.i(TAG, "BLE_SERVICE_DISCOVERY_STARTED");
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleServices.BLE_SERVICE_DISCOVERY_STARTED.name()));
      // We will wait for the callback to respond
    }
    else {
      Log.i(TAG, "BLE_SERVICE_DISCOVERY_FAILED");
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleServices.BLE_SERVICE_DISCOVERY_FAILED.name()));
    }
  }
  //endregion

  //region Characteristics
  @ReactMethod
  public void discoverCharacteristics(ReadableMap args) {
    // Lists the characteristics of one service from the peripheral's already discovered services.
    // Nothing is queried over the air, and STARTED and FINISHED are both sent before the method
    // returns.
    Log.i(TAG, "discoverCharacteristics");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid", "serviceUuid"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    // An address that was never scanned returns without any event, unlike the other device
    // methods.
    if (peripheral == null)
      return;

    if (!peripheral.isConnected()) {
      // Not connected
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_CONNECTED.name()));
      return;
    }

    String serviceUuidString = args.getString("serviceUuid");
    if (serviceUuidString == null)
      return;
    serviceUuidString = Utilities.formatUuidString(serviceUuidString);

    List<BluetoothGattCharacteristic> vals = null;
    // The formatted input is compared with each service's UUID string, ignoring case. With no
    // match, vals stays null.
    for (BluetoothGattService service : peripheral.getServices()) {
      if (service.getUuid().toString().equalsIgnoreCase(serviceUuidString)) {
        vals = service.getCharacteristics();
        break;
      }
    }

    // An unknown service still yields STARTED then FINISHED, with an empty characteristics array
    // instead of BLE_SERVICE_NOT_FOUND.
    Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleCharacteristics.BLE_CHARACTERISTIC_DISCOVERY_STARTED.name()));

    // Compile the characteristic data in the correct fashion
    WritableMap responseMap = new WritableNativeMap();
    WritableArray characteristics = new WritableNativeArray();

    if (vals != null) {
      for (BluetoothGattCharacteristic c : vals) {
        WritableMap item = Utilities.characteristicToWritableMap(c);
        characteristics.pushMap(item);
      }
    }

    responseMap.putArray("characteristics", characteristics);

    // Create an overall response to send
    WritableMap response = new WritableNativeMap();
    response.putString("type", BleCharacteristics.BLE_CHARACTERISTIC_DISCOVERY_FINISHED.name());
    response.putMap("payload", responseMap);

    Utilities.sendEvent(mReactContext, event, response);

  }

  /**
   * Reads a characteristic value. The checks run in order: arguments, address, UUID lengths,
   * peripheral, connection, service, characteristic, read property. The value itself comes back
   * later through the GATT callback.
   */
  @ReactMethod
  public void readCharacteristic(ReadableMap args) {
    Log.i(TAG, "readCharacteristic");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid", "serviceUuid", "characteristicUuid"}, event))
      return;
    String deviceUuid = args.getString("deviceUuid");

    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    String serviceUuid = args.getString("serviceUuid");
    if (serviceUuid == null)
      return;
    serviceUuid = Utilities.formatUuidString(serviceUuid);

    String characteristicUuid = args.getString("characteristicUuid");
    if (characteristicUuid == null)
      return;
    characteristicUuid = Utilities.formatUuidString(characteristicUuid);

    // Both short and full formatted lengths pass this check; any other length is rejected before
    // the peripheral is looked up.
    if (serviceUuid.length() != Utilities.SHORT_UUID_LENGTH && serviceUuid.length() != Utilities.FULL_UUID_LENGTH) {
      Utilities.sendInvalidParameter(mReactContext, event, "serviceUuid", "invalid UUID length.");
      return;
    }

    if (characteristicUuid.length() != Utilities.SHORT_UUID_LENGTH && characteristicUuid.length() != Utilities.FULL_UUID_LENGTH) {
      Utilities.sendInvalidParameter(mReactContext, event, "characteristicUuid", "invalid UUID length.");
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      // _DEVICE_NOT_FOUND
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_FOUND.name()));
      return;
    }

    if (!peripheral.isConnected()) {
      // Not connected
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_CONNECTED.name()));
      return;
    }

    // Find the serviceUuid
    BluetoothGattService service = peripheral.getService(serviceUuid);
    // The payload echoes the formatted service UUID so that JavaScript can match the error to its
    // request.
    if (service == null) {
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleServices.BLE_SERVICE_NOT_FOUND.name());

      WritableMap payloadMap = new WritableNativeMap();
      payloadMap.putString("serviceUuid", serviceUuid);

      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, event, responseMap);
      return;
    }

    // Find the characteristicUuid
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
    // Reported with the formatted characteristic UUID, mirroring the service case above.
    if (characteristic == null) {
      // No characteristic
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleCharacteristics.BLE_CHARACTERISTIC_NOT_FOUND.name());

      WritableMap payloadMap = new WritableNativeMap();
      payloadMap.putString("characteristicUuid", characteristicUuid);

      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, event, responseMap);
      return;
    }

    // Confirm that the specified characteristic can be read
    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
      // Perform the read
      boolean success = peripheral.getGatt().readCharacteristic(characteristic);
      // The GATT call returns false when the read could not be queued. On success the value
      // arrives asynchronously, so no event is sent here.
      if (!success) {
        Utilities.sendReadCharacteristicFailed(mReactContext, event, characteristic, "characteristic read failed for unknown reason.");
      }
    } else {
      Utilities.sendReadCharacteristicFailed(mReactContext, event, characteristic, "characteristic is not readable.");
    }
  }

  /**
   * Writes a value to a characteristic. It sets the write type to match the requested behavior and
   * splits payloads longer than MAX_MTU_SIZE into chunks handled by the peripheral.
   */
  @ReactMethod
  public void writeCharacteristic(ReadableMap args) {
    Log.i(TAG, "writeCharacteristic");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid", "serviceUuid", "characteristicUuid", "behavior", "value"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    // As in readCharacteristic, short UUIDs are formatted to the full form.
    String serviceUuid = args.getString("serviceUuid");
    if (serviceUuid == null)
      return;
    serviceUuid = Utilities.formatUuidString(serviceUuid);

    String characteristicUuid = args.getString("characteristicUuid");
    if (characteristicUuid == null)
      return;
    characteristicUuid = Utilities.formatUuidString(characteristicUuid);

    String behavior = args.getString("behavior");
    if (behavior == null)
      return;

    String value = args.getString("value");

    // Only the exact string "hex" selects hex decoding. Any other format, or none, sends the
    // string's bytes in the platform default charset.
    boolean isHex = false;
    if (args.hasKey("format")) {
      String format = args.getString("format");
      if (format != null) {
        if (format.equals("hex")) {
          isHex = true;
        }
      }
    }

    if (serviceUuid.length() != Utilities.SHORT_UUID_LENGTH && serviceUuid.length() != Utilities.FULL_UUID_LENGTH) {
      Utilities.sendInvalidParameter(mReactContext, event, "serviceUuid", "invalid UUID length.");
      return;
    }

    if (characteristicUuid.length() != Utilities.SHORT_UUID_LENGTH && characteristicUuid.length() != Utilities.FULL_UUID_LENGTH) {
      Utilities.sendInvalidParameter(mReactContext, event, "characteristicUuid", "invalid UUID length.");
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      // _DEVICE_NOT_FOUND
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_FOUND.name()));
      return;
    }

    if (!peripheral.isConnected()) {
      // Not connected
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_CONNECTED.name()));
      return;
    }

    // Find the serviceUuid
    BluetoothGattService service = peripheral.getService(serviceUuid);
    if (service == null) {
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleServices.BLE_SERVICE_NOT_FOUND.name());

      WritableMap payloadMap = new WritableNativeMap();
      payloadMap.putString("serviceUuid", serviceUuid);

      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, event, responseMap);
      return;
    }

    // Find the characteristicUuid
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
    if (characteristic == null) {
      // No characteristic
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleCharacteristics.BLE_CHARACTERISTIC_NOT_FOUND.name());

      WritableMap payloadMap = new WritableNativeMap();
      payloadMap.putString("characteristicUuid", characteristicUuid);

      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, event, responseMap);
      return;
    }

    // Confirm that the specified characteristic can be written
    int writeProperty = (behavior.equals("WRITE_NO_RESPONSE") ?
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE :
            BluetoothGattCharacteristic.PROPERTY_WRITE);

    // "WRITE_NO_RESPONSE" selects both the no-response property check and write type. Any other
    // behavior string, such as "WRITE", means an acknowledged write.
    int writeType = (behavior.equals("WRITE_NO_RESPONSE") ?
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE :
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

    // The characteristic must advertise the property matching the chosen behavior. A
    // characteristic with only PROPERTY_WRITE rejects a WRITE_NO_RESPONSE request as not writable.
    if ((characteristic.getProperties() & writeProperty) != 0) {
      // Set the write type if it doesn't match
      if (characteristic.getWriteType() != writeType) {
        characteristic.setWriteType(writeType);
      }

      // Write the value to the characteristic
      byte[] bytes = value == null ? null : isHex ? Utilities.hexStringToByteArray(value) : value.getBytes();
      // The byte array decides the path. For example, 600 bytes go to beginChunkedWrite with chunk
      // size 512, while 512 bytes or fewer take the single write below.
      if (bytes != null && bytes.length > MAX_MTU_SIZE) {
        peripheral.beginChunkedWrite(bytes, characteristic, MAX_MTU_SIZE);
      } else {
        // The single-write path sets the value again from the source string rather than from the
        // byte array built above.
        boolean success = isHex ? characteristic.setValue(Utilities.hexStringToByteArray(value)) :
                characteristic.setValue(value);

        // A successful GATT write only means it was queued. The completion is delivered to the
        // peripheral's callback, so no success event is sent here.
        if (success) {
          // Perform the write
          success = peripheral.getGatt().writeCharacteristic(characteristic);
          if (!success) {
            Utilities.sendWriteCharacteristicFailed(mReactContext, event, characteristic, "characteristic write failed for unknown reason.");
          }
        } else {
          Utilities.sendWriteCharacteristicFailed(mReactContext, event, characteristic, "set characteristic failed.");
        }
      }
    } else {
      Utilities.sendWriteCharacteristicFailed(mReactContext, event, characteristic, "characteristic not writable");
    }
  }

  /**
   * Turns notifications or indications for a characteristic on or off. This takes two steps:
   * enabling local delivery in the GATT client, then writing the remote configuration descriptor.
   */
  @ReactMethod
  public void setCharacteristicNotification(ReadableMap args) {
    Log.i(TAG, "setCharacteristicNotification");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid", "serviceUuid", "characteristicUuid", "enable"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    String serviceUuid = args.getString("serviceUuid");
    if (serviceUuid == null)
      return;
    serviceUuid = Utilities.formatUuidString(serviceUuid);

    String characteristicUuid = args.getString("characteristicUuid");
    if (characteristicUuid == null)
      return;
    characteristicUuid = Utilities.formatUuidString(characteristicUuid);

    // "enable" is read as a number and truncated, and only exactly 1 enables. For example, 1.7
    // becomes 1 and enables, while 0 or 2 disables.
    int enableStatus = (int)(args.getDouble("enable"));
    boolean enableBool = (enableStatus == 1);

    if (serviceUuid.length() != Utilities.SHORT_UUID_LENGTH && serviceUuid.length() != Utilities.FULL_UUID_LENGTH) {
      Utilities.sendInvalidParameter(mReactContext, event, "serviceUuid", "invalid UUID length.");
      return;
    }

    if (characteristicUuid.length() != Utilities.SHORT_UUID_LENGTH && characteristicUuid.length() != Utilities.FULL_UUID_LENGTH) {
      Utilities.sendInvalidParameter(mReactContext, event, "characteristicUuid", "invalid UUID length.");
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral == null) {
      // _DEVICE_NOT_FOUND
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleServices.BLE_DEVICE_NOT_FOUND.name()));
      return;
    }

    if (!peripheral.isConnected()) {
      // Not connected
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_CONNECTED.name()));
      return;
    }

    // Find the serviceUuid
    BluetoothGattService service = peripheral.getService(serviceUuid);
    if (service == null) {
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleServices.BLE_SERVICE_NOT_FOUND.name());

      WritableMap payloadMap = new WritableNativeMap();
      payloadMap.putString("serviceUuid", serviceUuid);

      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, event, responseMap);
      return;
    }

    // Find the characteristicUuid
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

    // Enabling a characteristic already in the peripheral's subscribed set answers success on the
    // device channel without any GATT call. Disable requests continue to the steps below.
    if (enableBool && peripheral.getSubscribedCharacteristics().contains(characteristic)) {
      // Already enabled. Nothing to do. just respond.
      WritableMap payloadMap = new WritableNativeMap();

      payloadMap.putString("enable", "1");
      payloadMap.putString("serviceUuid", serviceUuid);
      payloadMap.putString("characteristicUuid", characteristicUuid);

      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleNotify.BLE_SET_CHARACTERISTIC_NOTIFY.name());
      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, "BLE_" + peripheral.getAddress(), responseMap);
      return;
    }

    if (characteristic == null) {
      // No characteristic
      WritableMap responseMap = new WritableNativeMap();
      responseMap.putString("type", BleCharacteristics.BLE_CHARACTERISTIC_NOT_FOUND.name());

      WritableMap payloadMap = new WritableNativeMap();
      payloadMap.putString("characteristicUuid", characteristicUuid);

      responseMap.putMap("payload", payloadMap);

      Utilities.sendEvent(mReactContext, event, responseMap);
      return;
    }

    // Confirm characteristic allows notifications
    int properties = characteristic.getProperties();
    boolean hasNotify = ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
    boolean hasIndicate = ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
    // A characteristic needs at least one of NOTIFY or INDICATE. Otherwise the request fails
    // before any local state changes.
    if (!hasNotify && !hasIndicate) {
      Utilities.sendSetCharacteristicNotifyFailed(mReactContext, event, enableBool, serviceUuid, characteristicUuid, "Characteristic is not NOTIFY or INDICATE capable.");
      return;
    }

    // Enable notifications for this characteristic locally.
    boolean success = peripheral.getGatt().setCharacteristicNotification(characteristic, enableBool);
    // Local enabling only routes incoming values to the callback; the remote device sends them
    // only after the descriptor below is written.
    if (!success) {
      Utilities.sendSetCharacteristicNotifyFailed(mReactContext, event, enableBool, serviceUuid, characteristicUuid, "Characteristic notify failed for unknown reason");
      return;
    }

    // Set the descriptor locally
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
    // When both properties are present, notification is chosen over indication. Disabling writes
    // the same disable value in both branches, which clears the descriptor and turns off either
    // kind.
    if (hasNotify) {
      success = descriptor.setValue(enableBool ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
              BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      if (!success) {
        Utilities.sendSetCharacteristicNotifyFailed(mReactContext, event, enableBool, serviceUuid, characteristicUuid, "Setting the descriptor failed.");
        return;
      }
    } else {
      success = descriptor.setValue(enableBool ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
              BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      if (!success) {
        Utilities.sendSetCharacteristicNotifyFailed(mReactContext, event, enableBool, serviceUuid, characteristicUuid, "Setting the descriptor failed.");
        return;
      }
    }

    // Write the descriptor to the peripheral
    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    // The descriptor write completes asynchronously through the GATT callback, so this method
    // sends no success event itself.
    peripheral.getGatt().writeDescriptor(descriptor);
  }
  //endregion

  //region Rssi
  @ReactMethod
  public void updateRssi(ReadableMap args) {
    // Requests a fresh signal strength reading from a connected device. The reading is delivered
    // to the peripheral's GATT callback, not returned here.
    Log.i(TAG, "updateRssi");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral != null) {
      Log.i(TAG, "Reading remote RSSI for device: " + peripheral.getAddress());
      if (!peripheral.isConnected()) {
        Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_CONNECTED.name()));
        return;
      }

      // Success or failure of the request is not checked here; only not-connected and not-found
      // are answered directly.
      peripheral.getGatt().readRemoteRssi();
    } else {
      // _DEVICE_NOT_FOUND
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_FOUND.name()));
    }
  }
  //endregion

  //region MTU
  @ReactMethod
  public void setMtu(ReadableMap args) {
    // Asks a connected device for a larger MTU. The size is checked against the local bounds
    // before the peripheral is looked up.
    Log.i(TAG, "setMtu");
    String event = args.hasKey("deviceUuid") ? "BLE_" + args.getString("deviceUuid") : BLE_GLOBAL_EVENT;
    if (!Utilities.inputCheck(mReactContext, args, new String[]{"deviceUuid", "size"}, event))
      return;

    String deviceUuid = args.getString("deviceUuid");
    if (deviceUuid != null) {
      if (!Utilities.checkDeviceUuid(mReactContext, "BLE_GLOBAL", deviceUuid)) return;
    }
    else {
      return;
    }

    int mtuSize = args.getInt("size");
    // The range is inclusive: 23 and 512 pass, while 20 or 600 are rejected with
    // BLE_INVALID_MTU_SIZE_SPECIFIED.
    if (mtuSize < DEFAULT_MTU_SIZE || mtuSize > MAX_MTU_SIZE) {
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleMtu.BLE_INVALID_MTU_SIZE_SPECIFIED.name()));
      return;
    }

    BlePeripheral peripheral = getPeripheral(deviceUuid);
    if (peripheral != null) {
      Log.i(TAG, "Requesting new MTU size: " + mtuSize);
      if (!peripheral.isConnected()) {
        Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_CONNECTED.name()));
        return;
      }

      // The negotiated value is handled by BlePeripheral; this method sends no event on success.
      peripheral.requestMtu(mtuSize);
    } else {
      // _DEVICE_NOT_FOUND
      Utilities.sendEvent(mReactContext, event, Utilities.buildMap("type", BleConnect.BLE_DEVICE_NOT_FOUND.name()));
    }
  }
  //endregion

  //region Helpers
  private BlePeripheral getPeripheral(String uuid) {
    // Linear search for the first peripheral whose address matches, ignoring case, so
    // "aa:bb:cc:dd:ee:ff" finds "AA:BB:CC:DD:EE:FF". Returns null when none matches.
    if (peripherals == null)
      return null;

    for (BlePeripheral p : peripherals) {
      if (p.getAddress().equalsIgnoreCase(uuid))
        return p;
    }
    return null;
  }

  //endregion

  //region Lifecycle Events
  @Override
  public void onHostResume() {
    // Each resume registers the receiver for three actions and reruns init, so the adapter state
    // events are sent again every time the app returns to the foreground.
    try {
      // A missing activity is turned into an exception to skip registration and init; the catch
      // only prints it.
      if (getCurrentActivity() == null)
        throw new Exception();
      getCurrentActivity().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      getCurrentActivity().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
      getCurrentActivity().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
      init();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * One unregisterReceiver call removes all three registrations of the receiver. An error such as
   * unregistering a receiver that was never registered is caught and printed.
   */
  @Override
  public void onHostPause() {
    try {
      if (getCurrentActivity() == null)
        throw new Exception();
      getCurrentActivity().unregisterReceiver(mBluetoothStateReceiver);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the lifecycle listener is removed; receiver cleanup is left to onHostPause.
   */
  @Override
  public void onHostDestroy() {
    getReactApplicationContext().removeLifecycleEventListener(this);
  }
  //endregion

  //region Empty Events
  @ReactMethod
  public void addListener(String eventName) {
  }

  /**
   * addListener and this method are empty stubs so that the JavaScript event emitter can call
   * them. Events are sent whether or not any listener is counted.
   */
  @ReactMethod
  public void removeListeners(Integer count) {
  }
  //endregion

}
