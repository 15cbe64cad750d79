/*
 * Wraps one Zebra USB printer so the shared USB peripheral layer can report, connect, read and
 * write it; the printer comes either from a discovery result or from a raw Android UsbDevice. The
 * permission flag starts false and changes only through setPermission. The connection field
 * doubles as the connected state. attemptConnect must succeed before reads or writes, because
 * those dereference the stored connection; each read or write opens it and closes it again in a
 * finally block. toWritableMap serializes permission, connection and device details for the React
 * Native side.
 */
package com.evtenex.universal.usb.zebra;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.evtenex.universal.usb.UsbEventTypes;
import com.evtenex.universal.usb.UsbInterfaceType;
import com.evtenex.universal.usb.UsbPeripheralBase;
import com.evtenex.universal.usb.Utilities;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;

import java.util.List;

public class ZebraUsbPeripheral extends UsbPeripheralBase {
    /**
     * Supplies both the underlying UsbDevice, through its device field, and the Zebra connection;
     * it is fixed at construction.
     */
    final private DiscoveredPrinterUsb zebraDevice;

    /**
     * Null until attemptConnect succeeds, and null again after a successful attemptDisconnect; its
     * non-null state is what isConnected and toWritableMap report as connected.
     */
    private Connection connection;

    private final static String TAG = "ZebraUsbPeripheral";

    /**
     * Starts false in both constructors and only setPermission changes it, so hasPermission
     * returns whatever the caller last recorded.
     */
    private boolean permissionGranted;

    /**
     * The constant is on the left of equalsIgnoreCase, so a device that reports no manufacturer
     * name yields false rather than throwing.
     */
    public static boolean isZebraDevice(final UsbDevice dev) {
        // Filters connected devices to only those that this class can manage
        return "Zebra Technologies".equalsIgnoreCase(dev.getManufacturerName());
    }

    public ZebraUsbPeripheral(ReactContext reactContext, DiscoveredPrinterUsb zebraDevice) {
        super(reactContext);
        this.zebraDevice = zebraDevice;
        this.permissionGranted = false;
    }

    /**
     * Builds the discovery record itself, using the device's system path name as the printer
     * address.
     */
    public ZebraUsbPeripheral(ReactContext reactContext, UsbManager manager, UsbDevice dev) {
        super(reactContext);
        String address = dev.getDeviceName();
        this.zebraDevice = new DiscoveredPrinterUsb(address, manager, dev);
        this.permissionGranted = false;
        this.connection = null;
    }

    @Override
    public UsbDevice getDevice() {
        return this.zebraDevice.device;
    }

    @Override
    public boolean hasPermission() { return this.permissionGranted; }

    @Override
    public void setPermission(boolean granted) { this.permissionGranted = granted; }


    @Override
    public int getDeviceId() {
        return this.zebraDevice.device.getDeviceId();
    }

    @Override
    public String getName() {
        return this.zebraDevice.device.getDeviceName();
    }

    /**
     * The dialect, permission and connected keys are always present; the device-specific keys are
     * added only when the wrapped UsbDevice is non-null.
     */
    @Override
    public WritableMap toWritableMap() {
        WritableMap params = new WritableNativeMap();
        // Include the type of USB dialect
        params.putString("dialect", "ZEBRA");

        // Check if we have permission to use
        params.putBoolean("permission", hasPermission());

        // Check if we are connected
        params.putBoolean("connected", (this.connection != null));

        // Serialize USB device details
        if (this.zebraDevice.device != null) {
            params.putInt("id", this.getDeviceId());

            params.putString("name", this.getName());

            params.putInt("interfaceCount", this.zebraDevice.device.getInterfaceCount());

            WritableArray interfaceMaps = new WritableNativeArray();
            // Produces one map per interface description, in the order getInterfacesFor returns
            // them, each carrying its index and read and write flags.
            List<UsbInterfaceType> interfaceTypes = UsbInterfaceType.getInterfacesFor(this.zebraDevice.device);
            for (int i = 0; i < interfaceTypes.size(); ++i) {
                UsbInterfaceType ifType = interfaceTypes.get(i);
                WritableMap ifParams = new WritableNativeMap();
                ifParams.putInt("index", ifType.index);
                ifParams.putBoolean("hasRead", ifType.hasRead);
                ifParams.putBoolean("hasWrite", ifType.hasWrite);
                interfaceMaps.pushMap(ifParams);
            }
            params.putArray("interfaces", interfaceMaps);

            params.putString("manufacturer", this.zebraDevice.device.getManufacturerName());

            params.putString("productName", this.zebraDevice.device.getProductName());

            try {
                // May throw on some devices, so it is wrapped in try/catch
                params.putString("serial", this.zebraDevice.device.getSerialNumber());
            } catch (Exception e) {
                // When reading the serial fails, the serial key is left out and the exception text
                // goes under exc instead, so the rest of the map is still returned.
                params.putString("exc", e.toString());
                Log.e(TAG, e.toString());
            }
        }
        return params;
    }

    @Override
    public UsbEventTypes attemptConnect() {
        UsbEventTypes result;
        try {
            // No open call is made here; attemptRead and attemptWrite open and close the
            // connection for each operation.
            this.connection = this.zebraDevice.getConnection();
            result = UsbEventTypes.CONNECTED;
        } catch (Exception e) {
            Log.e(TAG, "Error opening Zebra USB connection to device " + this.getDeviceId(), e);
            result = UsbEventTypes.CONNECT_FAILED;
        }
        return result;
    }

    @Override
    public boolean isConnected() { return (this.connection != null); }

    @Override
    public void attemptDisconnect() {
        // Try to end the connection in any case
        try {
            // The field is cleared only after close returns, so a failed close leaves isConnected
            // reporting true.
            this.connection.close();
            this.connection = null;
        } catch (ConnectionException e) {
            Log.e(TAG, "Error closing Zebra USB connection to device " + this.getDeviceId(), e);
            // this.connection is kept since closing failed
        }
    }

    @Override
    public void attemptRead(int interfaceNum, int timeoutMs, ReadResultHandler read) {
        try {
            // timeoutMs is applied as the read timeout before opening. interfaceNum is not passed
            // to the connection.
            this.connection.setMaxTimeoutForRead(timeoutMs);
            this.connection.open();
            // The raw bytes are converted to a hex string by Utilities before being handed to the
            // result handler with an empty second argument.
            byte[] rawBuf = this.connection.read();
            String resultMsg = Utilities.convertBytesToHexString(rawBuf);
            read.respondWith(UsbEventTypes.READ_MESSAGE, resultMsg, "");
        } catch (ConnectionException e) {
            Log.e(TAG, "Error reading from Zebra USB device " + this.getDeviceId(), e);
            // A failed read reports READ_FAILED with empty strings; the exception detail goes only
            // to the log.
            read.respondWith(UsbEventTypes.READ_FAILED, "", "");
        } finally {
            // Runs after both success and failure; a close error is only logged, because the
            // handler has already been answered.
            try {
                this.connection.close();
            } catch (ConnectionException ce) {
                Log.e(TAG, "Error closing read connection from Zebra USB device " + this.getDeviceId(), ce);
            }
        }
    }

    @Override
    public void attemptWrite(String msg, int interfaceNum, int timeoutMs, WriteResultHandler write) {
        try {
            this.connection.open();
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // text becomes multi-byte sequences.
            this.connection.write(msg.getBytes());
            write.respondWith(UsbEventTypes.SEND_COMPLETE, "");
        } catch (ConnectionException e) {
            Log.e(TAG, "Error writing to Zebra USB device " + this.getDeviceId(), e);
            // Unlike a failed read, a failed write passes the exception message on to the handler.
            write.respondWith(UsbEventTypes.WRITE_FAILED, e.getMessage());
        } finally {
            try {
                this.connection.close();
            } catch (ConnectionException ce) {
                Log.e(TAG, "Error closing write connection from Zebra USB device " + this.getDeviceId(), ce);
            }
        }
    }
}
