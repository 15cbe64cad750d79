/*
 * Bridges Android USB host access to JavaScript. React calls look up peripherals by device id in
 * one shared list and pass connect, disconnect, read, write, permission and serial-stream requests
 * on to them. A broadcast receiver keeps that list in step with attach, detach and permission
 * broadcasts. Results go back to JavaScript as events on the "USB" channel or on a per-device
 * channel. The receiver is registered on the first host resume, so broadcasts sent before then are
 * not seen. A dialect flag decides whether Zebra devices become Zebra-specific peripherals or
 * generic ones, and changing the flag swaps existing entries in place.
 */
package com.evtenex.universal.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.evtenex.universal.usb.zebra.ZebraUsbPeripheral;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String TAG = "UsbModule";
    private final ReactApplicationContext reactContext;
    private final UsbManager manager;
    private final UsbDialects allDialects;
    /**
     * Read by React-method calls and changed by broadcast callbacks. As a CopyOnWriteArrayList,
     * each loop walks a snapshot, so an attach or detach during a loop cannot throw
     * ConcurrentModificationException. Entries are matched by device id.
     */
    private final List<IUsbPeripheral> peripherals;
    private final IntentFilter usbAttachedFilter;
    private final IntentFilter usbDetachedFilter;
    private final IntentFilter usbPermissionFilter;
    private final boolean isHostModeSupported;
    /**
     * Guards against registering the receiver a second time when the host resumes again.
     */
    private boolean usbReceiverRegistered;
    private final SerialSocket serialSocket;
    private static final String ACTION_USB_PERMISSION = "com.evtenex.universal.usb.USB_PERMISSION";
    /**
     * Read by constructPeripheral for newly attached devices. It is changed only at the end of
     * updateDialectsSetting, after the existing entries have been swapped to match.
     */
    private boolean useDialects;

    public UsbModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        manager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
        allDialects = new UsbDialects(context, manager);
        peripherals = new CopyOnWriteArrayList<>();
        usbAttachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDetachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbPermissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        isHostModeSupported = reactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        usbReceiverRegistered = false;
        useDialects = false;
        serialSocket = new SerialSocket(reactContext);

        // Receiver registration waits for onHostResume, so this listener hookup is what starts
        // attach, detach and permission tracking.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        // The JavaScript side finds this module under the name "UsbModule".
        return TAG;
    }

    @Override
    public void onHostResume() {
        if (!usbReceiverRegistered) {
            usbReceiverRegistered = true;
            // One receiver is registered under three filters, and onReceive tells the actions
            // apart.
            reactContext.registerReceiver(mUsbReceiver, usbPermissionFilter);
            reactContext.registerReceiver(mUsbReceiver, usbAttachedFilter);
            reactContext.registerReceiver(mUsbReceiver, usbDetachedFilter);
        }
    }

    /**
     * Left empty so the receiver stays registered while the app is paused and attach or detach is
     * still tracked.
     */
    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        if (usbReceiverRegistered) {
            usbReceiverRegistered = false;
            // A single unregisterReceiver call removes all three filter registrations of the
            // receiver.
            reactContext.unregisterReceiver(mUsbReceiver);
        }
    }

    // Method to create the right Peripheral type depending on which vendor it is
    private IUsbPeripheral constructPeripheral(UsbDevice device) {
        // Zebra peripherals are chosen only when dialects are on. Otherwise every device, Zebra or
        // not, gets a generic peripheral.
        if (useDialects && ZebraUsbPeripheral.isZebraDevice(device)) {
            return new ZebraUsbPeripheral(reactContext, manager, device);
        } else {
            return new GenericUsbPeripheral(reactContext, manager, device);
        }
    }

    // Method to replace peripherals with the matching type when the consumer requests a change in dialect usage
    private void updateDialectsSetting(boolean setting) {
        // Changes are collected first and applied after the loops. The replacement peripherals
        // share device ids with the ones they replace.
        List<Integer> deviceIdsToReplace = new LinkedList<>();
        List<IUsbPeripheral> peripheralsToAdd = new LinkedList<>();
        // Turning dialects on replaces only generic entries whose device is a Zebra device. The
        // granted-permission flag is copied, so a new permission prompt is not needed.
        if (setting && !useDialects) {
            for (IUsbPeripheral peripheral : peripherals) {
                if (peripheral instanceof GenericUsbPeripheral &&
                        ZebraUsbPeripheral.isZebraDevice(peripheral.getDevice()))
                {
                    deviceIdsToReplace.add(peripheral.getDeviceId());
                    IUsbPeripheral newPeripheral = new ZebraUsbPeripheral(reactContext, manager, peripheral.getDevice());
                    newPeripheral.setPermission(peripheral.hasPermission());
                    peripheralsToAdd.add(newPeripheral);
                }
            }
        } else if (!setting && useDialects) {
            for (IUsbPeripheral peripheral : peripherals) {
                if (!(peripheral instanceof GenericUsbPeripheral))
                {
                    deviceIdsToReplace.add(peripheral.getDeviceId());
                    peripheralsToAdd.add(new GenericUsbPeripheral(reactContext, manager, peripheral.getDevice()));
                }
            }
        }

        for (int deviceId : deviceIdsToReplace) {
            // Removal must come before addAll. getPeripheral returns the first id match, so the
            // old and new entries must not both be in the list at once.
            peripherals.remove(getPeripheral(deviceId));
        }

        peripherals.addAll(peripheralsToAdd);
        useDialects = setting;
    }

    ///////////////////////////
    // Events received from React
    ///////////////////////////

    @ReactMethod
    private void init() {
        WritableMap result;
        // Fails when there is no USB service or the device lacks the USB host feature.
        if (manager == null || !isHostModeSupported) {
            result = Utilities.buildMap("type", UsbEventTypes.INIT_FAILED.name());
        } else {
            result = Utilities.buildMap("type", UsbEventTypes.INIT.name());
        }
        // The result is sent as an event rather than returned, so JavaScript has to listen on
        // "USB".
        Utilities.sendEvent(reactContext, "USB", result);
    }

    @ReactMethod
    public void getPeripherals(Promise promise) {
        // Resolves with whatever the list holds now. No discovery is run and no dialect setting is
        // applied here.
        WritableArray array = new WritableNativeArray();
        for (IUsbPeripheral peripheral : peripherals) {
            array.pushMap(peripheral.toWritableMap());
        }

        promise.resolve(array);
    }

    @ReactMethod
    private void getAttachedDevices(ReadableMap input) {
        String[] param = { "useDialects" };
        if (!Utilities.inputCheck(reactContext, input, param)) {
            return;
        }

        // This local hides the field of the same name. The requested value is applied through
        // updateDialectsSetting before the host-mode check, so it takes effect even when
        // UNINITIALIZED is sent.
        boolean useDialects = input.getBoolean("useDialects");
        updateDialectsSetting(useDialects);

        if (manager == null || !isHostModeSupported) {
            Utilities.sendEvent(reactContext, "USB", Utilities.buildMap("type", UsbEventTypes.UNINITIALIZED.name()));
            return;
        }

        // addUniquePeripheral skips ids already in the list, so existing entries keep their type
        // and permission state. Only devices not yet known are added.
        allDialects.discoverAll(useDialects, this::addUniquePeripheral);

        WritableMap resultParams = new WritableNativeMap();
        resultParams.putString("type", UsbEventTypes.DEVICES.name());

        WritableMap payload = new WritableNativeMap();
        WritableArray array = new WritableNativeArray();
        // The DEVICES event lists every known peripheral, not just those found by this discovery.
        for (IUsbPeripheral peripheral : peripherals) {
            if (peripheral != null) {
                array.pushMap(peripheral.toWritableMap());
            }
        }
        payload.putArray("devices", array);
        resultParams.putMap("payload", payload);

        Utilities.sendEvent(reactContext, "USB", resultParams);
    }

    @ReactMethod
    private void connectToDevice(ReadableMap input) {
        String[] param = { "deviceId" };
        // A missing key sends MISSING_PARAMETER on the "USB" channel and stops. An unknown device
        // id sends DEVICE_NOT_FOUND on that device's own channel.
        if (!Utilities.inputCheck(reactContext, input, param)) {
            return;
        }

        int deviceId = input.getInt("deviceId");
        IUsbPeripheral peripheral = getPeripheral(deviceId);
        if (peripheral != null) {
            peripheral.connect();
        } else {
            Utilities.sendEvent(reactContext, Channels.deviceSpecific(deviceId), Utilities.buildMap("type", UsbEventTypes.DEVICE_NOT_FOUND.name()));
        }
    }

    @ReactMethod
    private void disconnectFromDevice(ReadableMap input) {
        String[] param = { "deviceId" };
        if (!Utilities.inputCheck(reactContext, input, param)) {
            return;
        }

        int deviceId = input.getInt("deviceId");
        IUsbPeripheral peripheral = getPeripheral(deviceId);
        if (peripheral != null) {
            peripheral.disconnect();
        } else {
            Utilities.sendEvent(reactContext, Channels.deviceSpecific(deviceId), Utilities.buildMap("type", UsbEventTypes.DEVICE_NOT_FOUND.name()));
        }
    }

    @ReactMethod
    private void sendMessage(ReadableMap input) {
        String[] param = { "deviceId", "interface", "message", "timeout" };
        if (!Utilities.inputCheck(reactContext, input, param)) {
            return;
        }

        int deviceId = input.getInt("deviceId");
        String message = input.getString("message");
        int interfaceNumber = input.getInt("interface");
        int timeout = input.getInt("timeout");

        IUsbPeripheral peripheral = getPeripheral(deviceId);
        if (peripheral != null) {
            // The peripheral reports success or failure through its own event on the device
            // channel. This method returns nothing.
            peripheral.sendMessage(message, interfaceNumber, timeout);
        } else {
            Utilities.sendEvent(reactContext, Channels.deviceSpecific(deviceId), Utilities.buildMap("type", UsbEventTypes.DEVICE_NOT_FOUND.name()));
        }
    }

    @ReactMethod
    private void readMessage(ReadableMap input) {
        String[] param = { "deviceId", "interface", "length", "timeout" };
        if (!Utilities.inputCheck(reactContext, input, param)) {
            return;
        }

        int deviceId = input.getInt("deviceId");
        int interfaceNumber = input.getInt("interface");
        int timeout = input.getInt("timeout");

        IUsbPeripheral peripheral = getPeripheral(deviceId);
        if (peripheral != null) {
            Log.i(TAG, deviceId + " readMessage()");
            peripheral.readMessage(interfaceNumber, timeout);
        } else {
            Utilities.sendEvent(reactContext, Channels.deviceSpecific(deviceId), Utilities.buildMap("type", UsbEventTypes.DEVICE_NOT_FOUND.name()));
        }
    }

    @ReactMethod
    private void obtainPermission(ReadableMap input) {
        String[] param = { "deviceId" };
        if (!Utilities.inputCheck(reactContext, input, param)) {
            return;
        }

        int deviceId = input.getInt("deviceId");
        IUsbPeripheral result = getPeripheral(deviceId);

        // There are three outcomes: an unknown id sends DEVICE_NOT_FOUND; permission already held
        // sends PERMISSION_GRANTED at once; otherwise the system prompt is shown and the answer
        // comes later through the receiver.
        if (result == null) {
            Utilities.sendEvent(reactContext, Channels.deviceSpecific(deviceId), Utilities.buildMap("type", UsbEventTypes.DEVICE_NOT_FOUND.name()));
        }
        else if (result.hasPermission()) {
            WritableMap resultParams = new WritableNativeMap();
            resultParams.putString("type", UsbEventTypes.PERMISSION_GRANTED.name());
            resultParams.putMap("payload", result.toWritableMap());

            Utilities.sendEvent(reactContext, Channels.deviceSpecific(result.getDeviceId()), resultParams);
        }
        else {
            if (manager != null) {
                usbReceiverRegistered = true;
                // setPackage makes the broadcast explicit, so only this app receives it.
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(reactContext.getPackageName());
                int intentFlags = 0;
                // From Android 12 a PendingIntent must state whether it is mutable. FLAG_MUTABLE
                // lets the system add the device and granted extras that
                // handleUsbPermissionRequest reads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intentFlags = PendingIntent.FLAG_MUTABLE;
                }
                // With request code 0 and the same intent, each request reuses one PendingIntent.
                manager.requestPermission(result.getDevice(), PendingIntent.getBroadcast(reactContext, 0, intent, intentFlags));
            } else {
                Utilities.sendEvent(reactContext, "USB", Utilities.buildMap("type", UsbEventTypes.UNINITIALIZED.name()));
            }
        }
    }

    @ReactMethod
    private void stream(ReadableMap input) {
        int id = input.getInt("deviceId");
        // Used when baudRate is absent. For example, input {deviceId: 3} opens device 3's first
        // serial port at 9600 baud.
        int baudRate = 9600;
        if (input.hasKey("baudRate")) {
            baudRate = input.getInt("baudRate");
        }

        IUsbPeripheral peripheral = getPeripheral(id);
        // An unknown id is ignored here, with no DEVICE_NOT_FOUND event, unlike the other device
        // calls.
        if (peripheral != null) {
            peripheral.startSerialStream(baudRate);
        }
    }

    @ReactMethod
    private void stopStream(ReadableMap input) {
        int id = input.getInt("deviceId");

        IUsbPeripheral peripheral = getPeripheral(id);
        if (peripheral != null) {
            peripheral.stopSerialStream();
        }
    }

    ///////////////////////////
    // Event handler for USB Broadcasts
    ///////////////////////////
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action or any action other than the three below is ignored.
            if (action == null) return;

            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    handleUsbDeviceAttached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    handleUsbDeviceDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                    break;
                case ACTION_USB_PERMISSION:
                    handleUsbPermissionRequest(intent);
                    break;
            }
        }

        private void handleUsbPermissionRequest(Intent intent) {
            // The result arrives through this receiver, so it is still registered.
            usbReceiverRegistered = true;

            // Locks on the receiver object itself, so permission results are handled one at a
            // time.
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                IUsbPeripheral peripheral = getPeripheral(device);

                // A result for a device not in the list is dropped and no event is sent.
                if (peripheral == null) return;

                // The granted flag defaults to false when missing, so such a result is reported as
                // PERMISSION_DENIED.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Permission granted
                    peripheral.setPermission(true);
                    WritableMap resultParams = new WritableNativeMap();
                    resultParams.putString("type", UsbEventTypes.PERMISSION_GRANTED.name());
                    resultParams.putMap("payload", peripheral.toWritableMap());

                    Utilities.sendEvent(reactContext, Channels.deviceSpecific(peripheral.getDeviceId()), resultParams);
                } else {
                    // Permission denied
                    peripheral.setPermission(false);
                    WritableMap resultParams = new WritableNativeMap();
                    resultParams.putString("type", UsbEventTypes.PERMISSION_DENIED.name());
                    resultParams.putMap("payload", peripheral.toWritableMap());

                    Utilities.sendEvent(reactContext, Channels.deviceSpecific(peripheral.getDeviceId()), resultParams);
                }
            }
        }

        private void handleUsbDeviceAttached(UsbDevice device) {
            if (device != null) {
                // Call method to set up device communication
                IUsbPeripheral newPeripheral = constructPeripheral(device);
                peripherals.add(newPeripheral);

                WritableMap resultParams = new WritableNativeMap();
                WritableMap payload = new WritableNativeMap();
                payload.putMap("device", newPeripheral.toWritableMap());
                resultParams.putString("type", UsbEventTypes.DEVICE_ATTACHED.name());
                resultParams.putMap("payload", payload);

                // Logs before the event goes out. Both happen after the peripheral is already in
                // the list.
                Log.i(TAG,"device attached " + device);

                Utilities.sendEvent(reactContext, "USB", resultParams);
            }
        }

        private void handleUsbDeviceDetached(UsbDevice device) {
            if (device != null) {
                // Look up the known peripheral for the detached device
                IUsbPeripheral detachedPeripheral = getPeripheral(device);
                // A detach for an unknown device returns early and sends no DEVICE_DETACHED event.
                if (detachedPeripheral != null) {
                    // Disconnecting first closes any open connection while the peripheral can
                    // still be found by id.
                    detachedPeripheral.disconnect(); // Disconnect
                } else {
                    return;
                }

                peripherals.remove(detachedPeripheral);

                WritableMap resultParams = new WritableNativeMap();
                WritableMap payload = new WritableNativeMap();
                // The payload is built from the removed peripheral, so JavaScript still gets its
                // last known details.
                payload.putMap("device", detachedPeripheral.toWritableMap());
                resultParams.putString("type", UsbEventTypes.DEVICE_DETACHED.name());
                resultParams.putMap("payload", payload);

                Utilities.sendEvent(reactContext, "USB", resultParams);
            }
        }
    };

    ///////////////////////////
    // Helper methods
    ///////////////////////////

    private void addUniquePeripheral(IUsbPeripheral peripheral) {
        // Keeps the list free of duplicate device ids during discovery. The first entry with an id
        // wins.
        if (peripheral == null) return;

        // add if not present
        for (IUsbPeripheral p : peripherals) {
            if (p.getDeviceId() == peripheral.getDeviceId()) {
                return;
            }
        }
        peripherals.add(peripheral);
    }

    private IUsbPeripheral getPeripheral(UsbDevice device) {
        for (IUsbPeripheral peripheral : peripherals) {
            // Compares by device id rather than by object, so the fresh UsbDevice carried by a
            // broadcast finds the stored peripheral.
            if (peripheral.getDeviceId() == device.getDeviceId()) {
                return peripheral;
            }
        }
        return null;
    }

    private IUsbPeripheral getPeripheral(int deviceId) {
        for (IUsbPeripheral peripheral : peripherals) {
            if (peripheral.getDeviceId() == deviceId) {
                return peripheral;
            }
        }
        return null;
    }

    ///////////////////////////
    // No-op event emitter methods
    ///////////////////////////
    @ReactMethod
    public void addListener(String eventName) {

    }

    /**
     * Paired with addListener. There is no listener count here to reduce.
     */
    @ReactMethod
    public void removeListeners(Integer count) {

    }
}
