/*
 * Exposes Android classic Bluetooth to React Native JavaScript as a native module. Calls from JS
 * start or stop discovery, pair, connect, disconnect and send messages, and results mostly come
 * back as events rather than return values, on the BT_GLOBAL or BT_DEVICE_DISCOVER channel or a
 * per-device "BT_" + address channel. A broadcast receiver, registered while the host is resumed,
 * feeds adapter state, found devices, ACL links and bond changes into the shared devices set, the
 * registry of BTPeripheral wrappers looked up by address. init must pass its checks and set
 * initialized before startDiscovery will scan, and a Handler callback ends each scan by calling
 * stopDiscovery.
 */
package com.evtenex.universal.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Set;
import java.util.regex.Pattern;

public class RNBluetooth extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static String TAG = "RNBluetooth";
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Discovery timeouts in milliseconds; startDiscovery replaces any requested timeout outside
     * 1000..60000 with the 60000 maximum.
     */
    private int MAX_DISCOVERY_PERIOD = 60000;
    private int MIN_DISCOVERY_PERIOD = 1000;
    /**
     * Name filter applied to ACTION_FOUND results; null means every found device is reported. Each
     * startDiscovery call sets or clears it.
     */
    private Pattern deviceRegex;

    /**
     * Registry shared by the receiver and every JS method, searched by address through getDevice.
     * Entries are only added in this class, so getDiscoveredDevices reports every device seen
     * since the module was created, not just the latest scan.
     */
    private Set<BTPeripheral> devices;
    /**
     * Set by startDiscovery and cleared by stopDiscovery; while true, further startDiscovery calls
     * report BT_DISCOVERY_IN_PROGRESS instead of scanning again.
     */
    private Boolean discoveryInProgress = false;
    /**
     * Created for each scan by the no-argument Handler constructor, so it runs the timeout on the
     * looper of the thread that called startDiscovery.
     */
    private Handler discoveryHandler;
    /**
     * Set only when init passes every check and cleared by a STATE_OFF broadcast; startDiscovery
     * refuses to run while it is false.
     */
    private Boolean initialized = false;
    private ReactContext context;

    /**
     * Sent to JS as the "type" string of event maps via name().
     */
    public enum BluetoothEvents {
        BT_PERMISSION_DENIED,
        BT_UNAVAILABLE,
        BT_POWERED_OFF,
        BT_POWERED_ON,
        BT_UNINITIALIZED,
        BT_DISCOVERY_STARTED,
        BT_DISCOVERY_FINISHED,
        BT_DISCOVERY_IN_PROGRESS,
        BT_DEVICES,
        BT_PAIRED_DEVICES,
        BT_PAIRED_DEVICE,
        BT_DEVICE_NOT_FOUND,
        BT_CONNECTED,
        BT_DISCONNECTED,
        BT_CONNECT_FAILED,
        BT_DISCONNECT_FAILED,
        BT_DEVICE_NOT_CONNECTED,
        BT_DISAPPEARED,
        BT_SEND_COMPLETE,
        BT_SEND_FAILED,
        BT_READ_MESSAGE,
        BT_FOUND,
        BT_ADAPTER_PERMISSION_DENIED
    }

    /**
     * Shared channel names; per-device events use "BT_" + device address instead.
     */
    public enum EventKeys {
        BT_GLOBAL,
        BT_DEVICE_DISCOVER
    }

    /**
     * Registering as a lifecycle listener is what makes onHostResume and onHostPause add and
     * remove the broadcast receiver.
     */
    public RNBluetooth(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.devices = new ArraySet<>();

        context.addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        // One receiver is registered for all five filters, and the single unregisterReceiver in
        // onHostPause removes every one of them. Resume and pause must stay paired, or the
        // receiver is registered twice or unregistered while not registered.
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public void onHostPause() {
        context.unregisterReceiver(mReceiver);
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public String getName() {
        return "RNBluetooth";
    }

    // Handles adapter state, discovery, connection and bond broadcasts.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields ERROR, which matches no case; the TURNING_ON and
                // TURNING_OFF states are ignored as well.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // When the adapter comes back on, init reruns its permission and power
                        // checks and emits BT_POWERED_ON on success.
                        if (!initialized) {
                            init();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Clearing the flag blocks startDiscovery until a later STATE_ON broadcast
                        // reruns init.
                        initialized = false;
                        Utilities.sendEvent(getReactApplicationContext(), EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_POWERED_OFF.name()));
                        break;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Unnamed devices are dropped only while a filter is set. find() accepts a match
                // anywhere in the name, so the pattern "^EV" accepts "EV-100" but rejects "My
                // EV-100".
                if (deviceRegex != null) {
                    if (device.getName() == null) {
                        return;
                    }

                    if (!deviceRegex.matcher(device.getName()).find()) {
                        Log.i(TAG, "peripheral discovered doesn't match regex.");
                        return;
                    }
                }

                // Reusing an existing wrapper keeps its connection state; BT_FOUND is still
                // emitted each time the same device is reported again.
                BTPeripheral peripheral = getDevice(device.getAddress());

                if (peripheral == null) {
                    Log.i(TAG, "RNBluetooth Device found: " + device.getAddress());
                    peripheral = new BTPeripheral(getReactApplicationContext(), device);
                    devices.add(peripheral);
                }

                WritableMap params = new WritableNativeMap();
                params.putString("type", BluetoothEvents.BT_FOUND.name());
                params.putMap("payload", peripheral.toWriteableMap());

                Utilities.sendEvent(getReactApplicationContext(), EventKeys.BT_DEVICE_DISCOVER.name(), params);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // ACL events are acted on only for devices already in the registry; links to
                // unknown addresses are ignored.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BTPeripheral peripheral = getDevice(device.getAddress());
                if (peripheral == null) {
                    return;
                }

                // This flag is what sendMessage checks before sending.
                peripheral.setConnected(true);

                Utilities.sendEvent(getReactApplicationContext(), peripheral.getEventChannel(), Utilities.buildMap("type", BluetoothEvents.BT_CONNECTED.name()));
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BTPeripheral peripheral = getDevice(device.getAddress());
                if (peripheral == null) {
                    return;
                }

                // Disconnect handling, including any event it sends, is left to the peripheral.
                peripheral.disconnect();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    BTPeripheral peripheral = getDevice(device.getAddress());
                    if (peripheral == null) {
                        return;
                    }

                    // The state is read from the device object rather than from the intent's
                    // bond-state extra.
                    final int state = device.getBondState();

                    // The label is only used for logging; BOND_NONE or any other value logs as
                    // "None".
                    String bondState = "None";
                    if (state == BluetoothDevice.BOND_BONDED) bondState = "Bonded";
                    if (state == BluetoothDevice.BOND_BONDING) bondState = "Bonding";

                    Log.i(TAG, "BOND STATE CHANGED: " + bondState);

                    // Only reaching BOND_BONDED reaches JS, in the same shape pairDevice uses for
                    // an already bonded device; bonding progress and unbonding are only logged.
                    if (state == BluetoothDevice.BOND_BONDED) {
                        WritableMap params = new WritableNativeMap();
                        params.putString("type", BluetoothEvents.BT_PAIRED_DEVICE.name());
                        WritableMap payload = new WritableNativeMap();
                        payload.putMap("device", peripheral.toWriteableMap());
                        params.putMap("payload", payload);

                        Utilities.sendEvent(getReactApplicationContext(), EventKeys.BT_DEVICE_DISCOVER.name(), params);
                    }
                }
            }
        }
    };

    @ReactMethod
    private void init() {
        // Stored for the other methods; a null adapter means the device has no Bluetooth support.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Log.i(TAG, "RNBluetooth is unavailable for this device.");
            Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_UNAVAILABLE.name()));

            return;
        }

        // Checks run in order and the first failure emits one event and returns without setting
        // initialized. For example, on API 31 or later with location granted but BLUETOOTH_SCAN
        // denied, only BT_PERMISSION_DENIED is sent; below API 31 only the location permission is
        // checked.
        boolean locationPermissionGranted = ContextCompat.checkSelfPermission(
                getReactApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        if (!locationPermissionGranted) {
            Log.i(TAG, "RNBluetooth ACCESS_FINE_LOCATION permission denied");
            Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_PERMISSION_DENIED.name()));

            return;
        }

        boolean connectBluetoothPermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectBluetoothPermissionGranted = ContextCompat.checkSelfPermission(
                    getReactApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !connectBluetoothPermissionGranted) {
            Log.i(TAG, "RNBluetooth BLUETOOTH_CONNECT permission denied");
            Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_PERMISSION_DENIED.name()));

            return;
        }

        boolean scanBluetoothPermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            scanBluetoothPermissionGranted = ContextCompat.checkSelfPermission(
                    getReactApplicationContext(), Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !scanBluetoothPermissionGranted) {
            Log.i(TAG, "RNBluetooth BLUETOOTH_SCAN permission denied");
            Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_PERMISSION_DENIED.name()));

            return;
        }

        // With the adapter off, init stops here; the STATE_ON broadcast that follows a later
        // power-on calls init again.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "RNBluetooth adapter is powered off.");
            Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_POWERED_OFF.name()));

            return;
        }

        initialized = true;

        Log.i(TAG, "RNBluetooth adapter is on, permission is granted.");
        Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_POWERED_ON.name()));
    }

    /**
     * Turning the adapter on completes asynchronously, so success shows up later as a STATE_ON
     * broadcast, which calls init if not yet initialized.
     */
    private void enableBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            return;
        }

        try {
            mBluetoothAdapter.enable();
        } catch (SecurityException e) {
            Utilities.sendEvent(context, EventKeys.BT_GLOBAL.name(), Utilities.buildMap("type", BluetoothEvents.BT_ADAPTER_PERMISSION_DENIED.name()));
        }
    }

    @ReactMethod
    private void startDiscovery(ReadableMap params) {
        Log.i(TAG, "startDiscovery");

        // Check to make sure the object has all of the required fields.
        if (!Utilities.inputCheck(context, params, new String[] { "timeout" }, EventKeys.BT_DEVICE_DISCOVER.name())) {
            return;
        }

        if (!initialized) {
            Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), Utilities.buildMap("type", BluetoothEvents.BT_UNINITIALIZED.name()));
            return;
        }

        int timeout = params.getInt("timeout");

        // Out-of-range values fall back to the maximum rather than the nearest bound: 500 becomes
        // 60000, 70000 becomes 60000, while 5000 stays 5000.
        if (timeout < MIN_DISCOVERY_PERIOD || timeout > MAX_DISCOVERY_PERIOD) {
            timeout = MAX_DISCOVERY_PERIOD;
        }

        // A key present with a null value leaves the previous pattern in force; an absent key
        // clears the filter so every device is reported.
        if (params.hasKey("deviceNameRegex")) {
            String deviceNameRegex = params.getString("deviceNameRegex");

            Log.i(TAG, "DeviceNameRegex specified: " + deviceNameRegex);
            if (deviceNameRegex != null) {
                deviceRegex = Pattern.compile(deviceNameRegex);
            }
        } else {
            deviceRegex = null;
        }

        // A second call during a scan still updates the name filter above, but its timeout is
        // ignored and the original timer keeps running.
        if (!discoveryInProgress) {
            Log.i(TAG, "Starting Discovery...");
            mBluetoothAdapter.startDiscovery();
            discoveryHandler = new Handler();

            // The timer ends the scan through stopDiscovery, which also cancels this callback if
            // JS stops the scan first.
            discoveryHandler.postDelayed(discoveryFinishedRunnable, timeout);
            discoveryInProgress = true;

            Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), Utilities.buildMap("type", BluetoothEvents.BT_DISCOVERY_STARTED.name()));
        } else {
            Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), Utilities.buildMap("type", BluetoothEvents.BT_DISCOVERY_IN_PROGRESS.name()));
        }
    }

    /**
     * Kept in a field so stopDiscovery can remove the same instance from the handler.
     */
    private Runnable discoveryFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
        }
    };

    @ReactMethod
    private void getDiscoveredDevices() {
        // Reports a snapshot of the whole registry, including devices added by getPairedDevices
        // and earlier scans.
        WritableMap map = new WritableNativeMap();
        map.putString("type", BluetoothEvents.BT_DEVICES.name());

        WritableArray array = new WritableNativeArray();

        for (BTPeripheral device : devices) {
            array.pushMap(device.toWriteableMap());
        }

        WritableMap payload = new WritableNativeMap();
        payload.putArray("devices", array);

        map.putMap("payload", payload);

        Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), map);
    }

    @ReactMethod
    private void pairDevice(ReadableMap params) {
        Log.i(TAG, "pairDevice called with: " + params.toString());

        if (!Utilities.inputCheck(context, params, new String[] { "deviceUuid" }, EventKeys.BT_DEVICE_DISCOVER.name())) {
            return;
        }

        // Only devices already in the registry can be paired, so JS must discover them or list
        // paired devices first.
        BTPeripheral btPeripheral = getDevice(params.getString("deviceUuid"));

        if (btPeripheral != null) {
            BluetoothDevice device = btPeripheral.getDevice();

            // An already bonded device is reported at once; otherwise createBond starts pairing
            // and the receiver's bond-state branch emits BT_PAIRED_DEVICE when bonding completes.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                WritableMap map = new WritableNativeMap();
                map.putString("type", BluetoothEvents.BT_PAIRED_DEVICE.name());
                WritableMap payload = new WritableNativeMap();
                payload.putMap("device", btPeripheral.toWriteableMap());
                map.putMap("payload", payload);

                Utilities.sendEvent(getReactApplicationContext(), EventKeys.BT_DEVICE_DISCOVER.name(), map);
            } else {
                Log.i(TAG, "createBond called");
                device.createBond();
            }
        } else {
            Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), Utilities.buildMap("type", BluetoothEvents.BT_DEVICE_NOT_FOUND.name()));
        }
    }

    @ReactMethod
    private void getPairedDevices(ReadableMap params) {
        // The deviceRegex key is required; it filters the bonded list the same way discovery
        // filters found devices.
        if (!Utilities.inputCheck(context, params, new String[] { "deviceRegex" }, EventKeys.BT_DEVICE_DISCOVER.name())) {
            return;
        }

        WritableMap map = new WritableNativeMap();
        map.putString("type", BluetoothEvents.BT_PAIRED_DEVICES.name());

        WritableArray array = new WritableNativeArray();

        // Fetches the adapter directly rather than using the field, so this path does not depend
        // on init having run.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        // Matched as in discovery: find() accepts a partial match, and unnamed devices are left out.
        Pattern regex = Pattern.compile(params.getString("deviceRegex"));

        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() == null || !regex.matcher(device.getName()).find()) {
                continue;
            }
            // BTPeripheral requires a ReactContext object, this allows us to map devices that have
            // already been bonded with this phone.
            BTPeripheral peripheral = getDevice(device.getAddress());
            if (peripheral == null) {
                peripheral = new BTPeripheral(context, device);
                devices.add(peripheral);
            }

            array.pushMap(peripheral.toWriteableMap());
        }

        WritableMap payload = new WritableNativeMap();
        payload.putArray("devices", array);
        map.putMap("payload", payload);

        Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), map);
    }

    /**
     * Linear search with exact, case-sensitive string equality, so "aa:bb:cc:dd:ee:ff" does not
     * find a device whose address is "AA:BB:CC:DD:EE:FF".
     */
    private BTPeripheral getDevice(String address) {
        for (BTPeripheral device : devices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }

        return null;
    }

    /**
     * JS-visible overload that answers through a promise instead of an event, rejecting with the
     * code "Bad Uuid" when no device matches.
     */
    @ReactMethod
    private void getDevice(String address, Promise promise) {
        for (BTPeripheral device : devices) {
            if (device.getAddress().equals(address)) {
                promise.resolve(device.toWriteableMap());
                return;
            }
        }

        promise.reject("Bad Uuid", "Could not find device");
    }

    @ReactMethod
    private void stopDiscovery() {
        Log.i(TAG, "stopDiscovery");

        // Removing the callback stops the timer from calling stopDiscovery a second time after JS
        // stops the scan early.
        if (discoveryInProgress) {
            discoveryHandler.removeCallbacks(discoveryFinishedRunnable);
            discoveryInProgress = false;

            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }

        // BT_DISCOVERY_FINISHED is sent on every call, even when no scan was running.
        Utilities.sendEvent(context, EventKeys.BT_DEVICE_DISCOVER.name(), Utilities.buildMap("type", BluetoothEvents.BT_DISCOVERY_FINISHED.name()));
    }

    @ReactMethod
    public void connectToDevice(ReadableMap params) {
        Log.i(TAG, "connectToDevice");

        // The channel is worked out before validation so error events go to the device channel
        // when a deviceUuid key exists, and to BT_GLOBAL otherwise.
        String channel = EventKeys.BT_GLOBAL.name();
        if (params.hasKey("deviceUuid")) {
            channel = "BT_" + params.getString("deviceUuid");
        }

        // Check to make sure the object has all of the required fields.
        if (!Utilities.inputCheck(context, params, new String[] { "deviceUuid", "timeout" }, channel)) {
            return;
        }

        String deviceUuid = params.getString("deviceUuid");
        // hasKey is true for a key holding null, so a null value gets past inputCheck and is
        // dropped here without any event.
        if (deviceUuid == null) {
            return;
        }

        // Rejects wrongly sized addresses with BT_INVALID_PARAMETER before the registry search.
        if (!Utilities.checkDeviceUuid(context, channel, deviceUuid)) {
            return;
        }

        BTPeripheral peripheral = getDevice(deviceUuid);

        if (peripheral == null) {
            Utilities.sendEvent(context, channel, Utilities.buildMap("type", BluetoothEvents.BT_DEVICE_NOT_FOUND.name()));
            return;
        }

        Log.i(TAG, "call connect method");
        // Connecting completes asynchronously; the receiver's ACL_CONNECTED branch marks the
        // peripheral connected and emits BT_CONNECTED.
        peripheral.connect();
    }

    @ReactMethod
    public void disconnectFromDevice(ReadableMap params) {
        String channel = EventKeys.BT_GLOBAL.name();
        if (params.hasKey("deviceUuid")) {
            channel = "BT_" + params.getString("deviceUuid");
        }

        // Check to make sure the object has all of the required fields.
        if (!Utilities.inputCheck(context, params, new String[] { "deviceUuid" }, channel)) {
            return;
        }

        String deviceUuid = params.getString("deviceUuid");
        if (deviceUuid == null) {
            return;
        }

        if (!Utilities.checkDeviceUuid(context, channel, deviceUuid)) {
            return;
        }

        BTPeripheral peripheral = getDevice(deviceUuid);

        if (peripheral == null) {
            Utilities.sendEvent(context, channel, Utilities.buildMap("type", BluetoothEvents.BT_DEVICE_NOT_FOUND.name()));
            return;
        }

        peripheral.disconnect();
    }

    @ReactMethod
    public void sendMessage(ReadableMap params) {
        String channel = EventKeys.BT_GLOBAL.name();
        if (params.hasKey("deviceUuid")) {
            channel = "BT_" + params.getString("deviceUuid");
        }

        if (!Utilities.inputCheck(context, params, new String[] { "deviceUuid", "message" }, channel)) {
            return;
        }

        String deviceUuid = params.getString("deviceUuid");
        if (deviceUuid == null) {
            return;
        }

        if (!Utilities.checkDeviceUuid(context, channel, deviceUuid)) {
            return;
        }

        BTPeripheral peripheral = getDevice(deviceUuid);

        if (peripheral == null) {
            Utilities.sendEvent(context, channel, Utilities.buildMap("type", BluetoothEvents.BT_DEVICE_NOT_FOUND.name()));
            return;
        }

        // The connected flag is set by the receiver's ACL_CONNECTED branch, so a message sent
        // before that link event is refused with BT_DEVICE_NOT_CONNECTED.
        if (!peripheral.isConnected()) {
            Utilities.sendEvent(context, channel, Utilities.buildMap("type", BluetoothEvents.BT_DEVICE_NOT_CONNECTED.name()));
            return;
        }

        String message = params.getString("message");
        Log.i(TAG, "sending message: " + message);
        peripheral.sendMessage(message);
    }

    // Listener bookkeeping for the JS event emitter; nothing to do natively.
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
