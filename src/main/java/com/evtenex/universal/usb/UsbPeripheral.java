/*
 * Wraps one Android USB device for a React Native bridge: it describes the device as a map, opens
 * and closes a connection, and runs bulk writes and reads, reporting results as events on the
 * "USB_<deviceId>" channel. The fields connected, connection, usbInterface, selectedInterface and
 * the two endpoints are shared state. connect() must succeed before sendMessage() or readMessage()
 * do any transfer; otherwise those methods only emit DEVICE_NOT_CONNECTED. Each transfer first
 * selects and claims an interface on the calling thread, then runs on a single worker thread, so
 * its result event arrives later and transfers run one at a time in submission order.
 */
package com.evtenex.universal.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbPeripheral {

    private static String TAG = "UsbModule";

    private ReactContext context;
    private UsbDevice device;

    private UsbManager manager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * Starts at 0 while usbInterface is still null; connect() selects interface 0 so the two
     * agree. sendMessage() and readMessage() reselect only when the requested number differs from
     * this one.
     */
    private int selectedInterface;

    /**
     * One worker thread, so a queued read waits for an earlier write to finish, and bulk transfers
     * never block the caller.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint readEndpoint;
    private Handler timeoutHandler;
    private boolean readActive = false;

    /**
     * Cached permission: false when no manager was given, otherwise taken from the manager at
     * construction and later changed only through setPermission(). connect() unboxes it and
     * refuses to open the device while it is false.
     */
    private Boolean permission;

    /**
     * Becomes true only after connect() opens the device and gets a usable file descriptor;
     * disconnect() sets it back to false.
     */
    private Boolean connected;

    UsbPeripheral(ReactContext reactContext, UsbManager usbManager, UsbDevice usbDevice) {
        context = reactContext;
        device = usbDevice;
        manager = usbManager;
        connected = false;
        selectedInterface = 0;
        permission = manager != null && manager.hasPermission(device);
        // new Handler() binds to the constructing thread's Looper, so this constructor must run on
        // a thread that has one.
        timeoutHandler = new Handler();
    }

    /**
     * Snapshot of one interface: its position in the device plus whether it has an IN (read) and
     * an OUT (write) endpoint; toWritableMap() turns each one into an entry of the "interfaces"
     * array.
     */
    public class UsbInterfaceType {

        int index;
        Boolean hasRead;
        Boolean hasWrite;

        UsbInterfaceType(int index, Boolean hasRead, Boolean hasWrite) {
            this.index = index;
            this.hasRead = hasRead;
            this.hasWrite = hasWrite;
        }
    }


    int getDeviceId() {
        return device.getDeviceId();
    }

    UsbDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getDeviceName();
    }

    /**
     * These three getters need API 21; they are only called from toWritableMap() inside its
     * SDK_INT >= LOLLIPOP check.
     */
    @SuppressLint("NewApi")
    private String getDeviceManufacturer() {
        return device.getManufacturerName();
    }

    @SuppressLint("NewApi")
    private String getProductName() {
        return device.getProductName();
    }

    @SuppressLint("NewApi")
    private String getSerialNumber() {
        return device.getSerialNumber();
    }

    void setPermission(Boolean newPermission) {
        permission = newPermission;
    }

    Boolean getPermission() {
        return permission;
    }

    private Boolean getConnected() {
        return connected;
    }

    private int interfaceCount() {
        return device.getInterfaceCount();
    }

    /**
     * Builds the device description sent to JavaScript; connect() and disconnect() attach it as
     * the event payload, so "connected" reflects the state at the moment of the call.
     */
    WritableMap toWritableMap() {

        WritableMap deviceMap = new WritableNativeMap();

        deviceMap.putInt("id", getDeviceId());
        deviceMap.putString("name", getName());
        deviceMap.putBoolean("permission", getPermission());
        deviceMap.putBoolean("connected", getConnected());
        deviceMap.putInt("interfaceCount", interfaceCount());

        WritableArray interfacesArray = new WritableNativeArray();

        // Raw List, hence the cast below; getInterfaces() only adds UsbInterfaceType items, so the
        // cast holds.
        List interfaceTypes = getInterfaces();
        Log.i(TAG, "interfaceTypes " + interfaceTypes);

        for (int i = 0; i < interfaceTypes.size(); i++) {

            UsbInterfaceType interfaceType = (UsbInterfaceType) interfaceTypes.get(i);

            WritableMap interfaceMap = new WritableNativeMap();

            interfaceMap.putInt("index", interfaceType.index);
            interfaceMap.putBoolean("hasRead", interfaceType.hasRead);
            interfaceMap.putBoolean("hasWrite", interfaceType.hasWrite);

            interfacesArray.pushMap(interfaceMap);

        }
        deviceMap.putArray("interfaces", interfacesArray);


        // Older releases lack these getters, so manufacturer, productName and serial are simply
        // absent from the map there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            deviceMap.putString("manufacturer", getDeviceManufacturer());
            deviceMap.putString("productName", getProductName());

            // getSerialNumber() can throw a SecurityException when the app lacks access to the
            // device; the error is logged and only the "serial" key is left out, so the rest of
            // the map is still returned.
            try {
                deviceMap.putString("serial", getSerialNumber());
            } catch (Exception e) {
                Log.e("UsbPeripheral", e.toString());
            }
        }

        return deviceMap;

    }

    /**
     * For each interface, scans its endpoints and records whether any direction is IN or OUT. For
     * example, an interface with endpoints [IN, OUT] gives hasRead true and hasWrite true, while
     * one with only an IN endpoint gives hasRead true and hasWrite false.
     */
    private List<UsbInterfaceType> getInterfaces() {
        List<UsbInterfaceType> interfaces = new ArrayList<>();

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);

            Boolean hasWrite = false;
            Boolean hasRead = false;

            for (int endpointNumber = 0; endpointNumber < usbInterface.getEndpointCount(); endpointNumber++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointNumber);

                // A null endpoint stops the scan of this interface only; flags found so far are
                // kept and the next interface is still examined.
                if (endpoint == null) break;

                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    hasWrite = true;
                } else {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        hasRead = true;
                    }
                }
            }

            interfaces.add(new UsbInterfaceType(i, hasRead, hasWrite));
        }

        return interfaces;
    }

    /**
     * Fills readEndpoint and writeEndpoint from the currently selected usbInterface, so
     * usbInterface must be set first. When an interface has two IN endpoints the later one wins,
     * because each match overwrites the field.
     */
    private void getEndpoints() {

        // Reset first so switching to an interface without, say, an OUT endpoint leaves
        // writeEndpoint null instead of keeping the previous interface's endpoint; callers rely on
        // null to emit READ_UNSUPPORTED or WRITE_UNSUPPORTED.
        readEndpoint = null;
        writeEndpoint = null;
        for (int endpointNumber = 0; endpointNumber < usbInterface.getEndpointCount(); endpointNumber++) {
            UsbEndpoint currentEndpoint = usbInterface.getEndpoint(endpointNumber);

            if (currentEndpoint == null) {
                // Bail out if there are no more endpoints
                // to continue looking for the ones we need
                return;
            }
            Log.i(TAG, "endpointType " + currentEndpoint.getType());
            Log.i(TAG, "currentEndpoint.getDirection() " + currentEndpoint.getDirection());

            if (currentEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = currentEndpoint;
            }
            if (currentEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                writeEndpoint = currentEndpoint;
            }
        }
    }

    /**
     * Only records the choice and finds its endpoints; claiming happens per transfer in
     * sendMessage() and readMessage().
     */
    private void selectInterface(int interfaceNumber) {

        selectedInterface = interfaceNumber;
        usbInterface = device.getInterface(selectedInterface);
        getEndpoints();

    }

    /**
     * Every branch emits exactly one event on the device channel: PERMISSION_NOT_GRANTED,
     * CONNECT_FAILED or CONNECTED.
     */
    void connect() {

        Log.i(TAG, getDeviceId() + " connect()--- isConnected? " + connected);

        if (!permission) {
            WritableMap map = Utilities.buildMap("type", UsbEventTypes.PERMISSION_NOT_GRANTED.name());
            Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
            return;
        }

        // An already connected device is not reopened; the CONNECTED event is simply sent again
        // with a fresh description.
        if (!connected) {

            connection = manager.openDevice(device);

            if (connection == null) {

                WritableMap map = Utilities.buildMap("type", UsbEventTypes.CONNECT_FAILED.name());
                Utilities.sendEvent(context, "USB_" + getDeviceId(), map);

            } else {

                int fileDescriptor = connection.getFileDescriptor();

                // A descriptor of -1 means the connection is not usable, so it is closed instead
                // of being kept with connected still false.
                if (fileDescriptor != -1) {

                    connected = true;

                    WritableMap map = new WritableNativeMap();
                    map.putString("type", UsbEventTypes.CONNECTED.name());
                    // The payload is built after connected is set, so it reports "connected":
                    // true.
                    map.putMap("payload", toWritableMap());

                    // Preselecting interface 0 matches the initial selectedInterface of 0; without
                    // it a later call asking for interface 0 would skip selection and find no
                    // endpoints. A device with no interfaces keeps both endpoints null, so
                    // transfers report unsupported.
                    if (device.getInterfaceCount() > 0) {
                        selectInterface(0);
                    }

                    Log.i(TAG, getDeviceId() + " CONNECTED");

                    Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
                } else {
                    connection.close();
                    WritableMap map = Utilities.buildMap("type", UsbEventTypes.CONNECT_FAILED.name());
                    Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
                }
            }

        } else {
            WritableMap map = new WritableNativeMap();
            map.putString("type", UsbEventTypes.CONNECTED.name());
            map.putMap("payload", toWritableMap());

            Log.i(TAG, getDeviceId() + "Already CONNECTED");

            Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
        }

    }

    void disconnect() {

        // Only the currently selected interface is released before the connection is closed.
        if(connected) {
            Log.i(TAG, getDeviceId() + " connected? " + connected);
            connection.releaseInterface(usbInterface);
            connection.close();
            connected = false;
        }

        Log.i(TAG, getDeviceId() + " DISCONNECTED");

        WritableMap map = new WritableNativeMap();
        map.putString("type", UsbEventTypes.DISCONNECTED.name());
        map.putMap("payload", toWritableMap());

        // Unlike the other events, this one goes to Channels.GENERAL instead of the per-device
        // "USB_<id>" channel, and it is sent even when nothing was connected.
        Utilities.sendEvent(context, Channels.GENERAL, map);

    }

    /**
     * Builds the job that sendMessage() queues on the worker thread after the interface has been
     * claimed.
     */
    private Runnable writeTask(final String message, final int timeout) {
        // Taken now, so a later call that selects another interface can't change it.
        final UsbEndpoint endpoint = writeEndpoint;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // String.getBytes() uses the platform default charset, which is UTF-8 on
                    // Android, so a non-ASCII character can take several bytes.
                    byte[] bytes = message.getBytes();

                    Log.i(TAG, getDeviceId() + " start of bulk write");

                    // bulkTransfer blocks up to timeout milliseconds and returns the number of
                    // bytes sent, or a negative value on failure.
                    int length = connection.bulkTransfer(endpoint, bytes,
                            bytes.length, timeout);

                    Log.i(TAG, getDeviceId() + " end of bulk write with length " + length);

                    // Only a negative result counts as failure; a partial transfer, such as 4 of
                    // 10 bytes, still reports SEND_COMPLETE without the length.
                    if (length < 0) {

                        WritableMap map = new WritableNativeMap();
                        map.putString("type", UsbEventTypes.WRITE_FAILED.name());
                        WritableMap messageObj = new WritableNativeMap();
                        messageObj.putInt("deviceId", getDeviceId());
                        map.putMap("payload", messageObj);

                        Utilities.sendEvent(context, "USB_" + getDeviceId(), map);

                    } else {

                        WritableMap map = new WritableNativeMap();
                        map.putString("type", UsbEventTypes.SEND_COMPLETE.name());

                        WritableMap messageObj = new WritableNativeMap();
                        messageObj.putInt("deviceId", getDeviceId());
                        map.putMap("payload", messageObj);

                        Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    WritableMap map = new WritableNativeMap();
                    map.putString("type", UsbEventTypes.WRITE_FAILED.name());
                    WritableMap messageObj = new WritableNativeMap();
                    messageObj.putInt("deviceId", getDeviceId());
                    map.putMap("payload", messageObj);

                    Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
                }
            }
        };
    }

    /**
     * Builds the job that readMessage() queues: one bulk read of at most 2048 bytes, reported as
     * READ_MESSAGE with the bytes as a hex string, or as READ_FAILED.
     */
    private Runnable readTask(final int timeout) {
        // Taken now, so a later call that selects another interface can't change it.
        final UsbEndpoint endpoint = readEndpoint;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    int totalLength = -1;
                    byte[] readBytes = new byte[2048];
                    Log.i(TAG, getDeviceId() + " start of bulk read");

                    // Bytes beyond 2048 in the device's response are not collected by this single
                    // call.
                    totalLength = connection.bulkTransfer(endpoint, readBytes, readBytes.length, timeout);

                    Log.i(TAG, getDeviceId() + " end of bulk read with length " + totalLength);

                    if (totalLength < 0) {

                        WritableMap receiveMessageEvent = new WritableNativeMap();
                        receiveMessageEvent.putString("type", UsbEventTypes.READ_FAILED.name());

                        WritableMap messageObj = new WritableNativeMap();
                        messageObj.putInt("deviceId", device.getDeviceId());
                        receiveMessageEvent.putMap("payload", messageObj);

                        Log.i(TAG, getDeviceId() + " readFinished() --- READ_FAILED ");

                        Utilities.sendEvent(context, "USB_" + device.getDeviceId(), receiveMessageEvent);

                    } else {

                        WritableMap receiveMessageEvent = new WritableNativeMap();
                        receiveMessageEvent.putString("type", UsbEventTypes.READ_MESSAGE.name());

                        WritableMap messageObj = new WritableNativeMap();
                        messageObj.putInt("deviceId", device.getDeviceId());
                        // Only the bytes actually received are encoded: a 3-byte reply copies
                        // readBytes[0..2], and a zero-length read yields an empty array but still
                        // emits READ_MESSAGE.
                        messageObj.putString("message",
                                Utilities.convertBytesToHexString(Arrays.copyOf(readBytes, totalLength)));

                        receiveMessageEvent.putMap("payload", messageObj);

                        Log.i(TAG, getDeviceId() + " readFinished() --- READ_MESSAGE ");

                        Utilities.sendEvent(context, "USB_" + device.getDeviceId(), receiveMessageEvent);

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    Log.i(TAG, getDeviceId() + " readTask() --- failed--- " + e.getMessage());
                    WritableMap receiveMessageEvent = new WritableNativeMap();
                    receiveMessageEvent.putString("type", UsbEventTypes.READ_FAILED.name());
                    WritableMap messageObj = new WritableNativeMap();
                    messageObj.putInt("deviceId", device.getDeviceId());
                    receiveMessageEvent.putMap("payload", messageObj);

                    Utilities.sendEvent(context, "USB_" + device.getDeviceId(), receiveMessageEvent);

                }
            }
        };
    }

    /**
     * Checks the connection, switches interface if asked, claims it and queues the write; only the
     * immediate failures are reported from here, while the write's own outcome comes later from
     * writeTask().
     */
    void sendMessage(String message, int interfaceNumber, int timeout) {

        Log.i(TAG, getDeviceId() + " start of sendMessage " + message);
        Log.i(TAG, getDeviceId() + " isConnected " + connected);

        if (!connected) {

            WritableMap receiveMessageEvent = new WritableNativeMap();
            receiveMessageEvent.putString("type", UsbEventTypes.DEVICE_NOT_CONNECTED.name());
            WritableMap messageObj = new WritableNativeMap();
            messageObj.putInt("deviceId", getDeviceId());
            receiveMessageEvent.putMap("payload", messageObj);

            Utilities.sendEvent(context, "USB_" + getDeviceId(), receiveMessageEvent);

            return;
        }

        if (selectedInterface != interfaceNumber)
            selectInterface(interfaceNumber);

        if (writeEndpoint != null) {

            // force=true lets the system detach a kernel driver bound to the interface; the claim
            // is made on every call and on the calling thread, before the write is queued.
            Boolean isClaimed = connection.claimInterface(usbInterface, true);

            if (isClaimed) {
                threadPool.submit(writeTask(message, timeout));
            } else {

                WritableMap map = new WritableNativeMap();
                map.putString("type", UsbEventTypes.WRITE_FAILED.name());
                WritableMap messageObj = new WritableNativeMap();
                messageObj.putInt("deviceId", getDeviceId());
                messageObj.putString("error", "claiming the interface failed.");

                map.putMap("payload", messageObj);

                Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
            }

        } else {

            WritableMap receiveMessageEvent = new WritableNativeMap();
            receiveMessageEvent.putString("type", UsbEventTypes.WRITE_UNSUPPORTED.name());

            WritableMap messageObj = new WritableNativeMap();
            messageObj.putInt("deviceId", getDeviceId());
            receiveMessageEvent.putMap("payload", messageObj);

            Utilities.sendEvent(context, "USB_" + getDeviceId(), receiveMessageEvent);
        }

    }

    /**
     * Mirrors sendMessage() for the IN direction: connection check, interface switch, claim, then
     * readTask() on the worker thread; the delay argument is not read here.
     */
    void readMessage(int interfaceNumber, int delay, int timeout) {

        // Check if the device is connected
        // If the device is not marked as connected
        // or if the connection has not been established successfully
        // trying to read will not generate a positive result

        if (!connected) {

            WritableMap map = new WritableNativeMap();
            map.putString("type", UsbEventTypes.DEVICE_NOT_CONNECTED.name());
            WritableMap messageObj = new WritableNativeMap();
            messageObj.putInt("deviceId", getDeviceId());
            map.putMap("payload", messageObj);

            Utilities.sendEvent(context, "USB_" + getDeviceId(), map);

            return;
        }

        Log.i(TAG, getDeviceId() + " readMessage()--- connected? " + connected);

        // Select the interface specified if the interface
        // isn't set already
        if (selectedInterface != interfaceNumber)
            selectInterface(interfaceNumber);

        // A null readEndpoint means the selected interface has no IN endpoint, which is reported
        // as READ_UNSUPPORTED instead of attempting a transfer.
        if (readEndpoint != null) {

            Boolean isClaimed = connection.claimInterface(usbInterface, true);

            Log.i(TAG, getDeviceId() + " readMessage()--- isClaimed? " + isClaimed);

            // If the interface is claimed
            if (isClaimed) {

                // Returns right away; the data or failure arrives later as an event from
                // readTask().
                threadPool.submit(readTask(timeout));
            } else {

                WritableMap map = new WritableNativeMap();
                map.putString("type", UsbEventTypes.READ_FAILED.name());
                WritableMap messageObj = new WritableNativeMap();
                messageObj.putInt("deviceId", getDeviceId());
                messageObj.putString("error", "interface claim failed");
                map.putMap("payload", messageObj);

                Log.i(TAG, getDeviceId() + " readMessage() --- READ_FAILED--- interface claim failed ");

                Utilities.sendEvent(context, "USB_" + getDeviceId(), map);
            }


        } else {

            WritableMap map = new WritableNativeMap();
            map.putString("type", UsbEventTypes.READ_UNSUPPORTED.name());
            WritableMap messageObj = new WritableNativeMap();
            messageObj.putInt("deviceId", getDeviceId());
            map.putMap("payload", messageObj);

            Log.i(TAG, "readMessage() --- READ_UNSUPPORTED");

            Utilities.sendEvent(context, "USB_" + getDeviceId(), map);

        }
    }

}
