package com.evtenex.universal.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;

/**
 * Base class for generic USB peripherals
 */
public abstract class UsbPeripheralBase implements IUsbPeripheral {

    private static final String TAG = "UsbPeripheralBase";

    protected final ReactContext context;
    protected final SerialSocket serialSocket;
    protected SerialInputOutputManager serialIoManager;
    private UsbSerialPort serialPort;
    private final UsbManager manager;

    public UsbPeripheralBase(ReactContext context) {
        this.context = context;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.serialSocket = new SerialSocket(context, 100);
    }

    /**
     * Determine whether this peripheral is currently connected and ready to be communicated with
     * @return True if connected and ready to communicate
     */
    public abstract boolean isConnected();

    /**
     * Test if an endpoint has been correctly set up to communicate on, and if so connect to it
     * @return The status of the connection attempt
     */
    public abstract UsbEventTypes attemptConnect();

    /**
     * Disconnect from this peripheral for communication purposes
     */
    public abstract void attemptDisconnect();

    /**
     * Called by attemptWrite with the outcome. An empty or null error is left out of the event
     * payload.
     */
    public interface WriteResultHandler {
        void respondWith(UsbEventTypes status, String error);
    }

    /**
     * Write data to the connected interface
     * @param message The data to write to the interface
     * @param interfaceNum The ID of the interface to write to
     * @param timeoutMs The maximum time to try writing for before giving up
     * @param resultHandler Handler to apply the result information to depending on what kind of peripheral it is
     */
    public abstract void attemptWrite(String message, int interfaceNum, int timeoutMs,
                                      WriteResultHandler resultHandler);

    public interface ReadResultHandler {
        void respondWith(UsbEventTypes status, String data, String error);
    }

    /**
     * Read data from the connected interface
     * @param interfaceNum The ID of the interface to read from
     * @param timeoutMs The maximum time to try reading for before giving up
     * @param resultHandler Handler to apply the result information to depending on what kind of peripheral it is
     */
    public abstract void attemptRead(int interfaceNum, int timeoutMs,
                                     ReadResultHandler resultHandler);

    /**
     * Connect to this peripheral for communication purposes
     */
    @Override
    public void connect() {
        // Without permission, attemptConnect is never called and PERMISSION_NOT_GRANTED is
        // reported. Only a CONNECTED result carries the device payload.
        UsbEventTypes result = hasPermission()
                ? attemptConnect()
                : UsbEventTypes.PERMISSION_NOT_GRANTED;
        WritableMap resultParams = Utilities.buildMap("type", result.name());
        if (result == UsbEventTypes.CONNECTED) {
            resultParams.putMap("payload", this.toWritableMap());
        }
        Utilities.sendEvent(context, Channels.deviceSpecific(getDeviceId()), resultParams);
    }

    /**
     * Disconnect from this peripheral for communication purposes
     */
    @Override
    public void disconnect() {
        // DISCONNECTED is emitted even when the peripheral was not connected. It goes to the "USB"
        // channel, not the device channel.
        if (isConnected()) {
            attemptDisconnect();
        }
        WritableMap resultParams = new WritableNativeMap();
        resultParams.putString("type", UsbEventTypes.DISCONNECTED.name());
        resultParams.putMap("payload", this.toWritableMap());
        Utilities.sendEvent(context, "USB", resultParams);
    }

    /**
     * Read data from this peripheral
     * @param interfaceNum The interface ID to read from
     * @param timeoutMs Time in milliseconds to try reading data before timing out
     */
    @Override
    public void readMessage(int interfaceNum, int timeoutMs) {
        // deviceId is always in the payload. The error and message keys appear only when they are
        // non-null and non-empty.
        attemptRead(interfaceNum, timeoutMs, (statusCode, data, error) -> {
            WritableMap resultParams = new WritableNativeMap();
            resultParams.putString("type", statusCode.name());

            WritableMap payload = new WritableNativeMap();
            payload.putInt("deviceId", getDeviceId());

            if (error != null && !error.isEmpty()) {
                payload.putString("error", error);
            }

            if (data != null && !data.isEmpty()) {
                payload.putString("message", data);
            }

            resultParams.putMap("payload", payload);

            Utilities.sendEvent(context, Channels.deviceSpecific(getDeviceId()), resultParams);
        });
    }

    /**
     * Write data to this peripheral
     * @param data Data to send to the peripheral
     * @param interfaceNum The interface ID to write to
     * @param timeoutMs Time in milliseconds to try writing data before timing out
     */
    @Override
    public void sendMessage(String data, int interfaceNum, int timeoutMs) {
        // Same event shape as readMessage, minus the message key.
        attemptWrite(data, interfaceNum, timeoutMs, (statusCode, error) -> {
            WritableMap resultParams = new WritableNativeMap();
            resultParams.putString("type", statusCode.name());

            WritableMap payload = new WritableNativeMap();
            payload.putInt("deviceId", getDeviceId());

            if (error != null && !error.isEmpty()) {
                payload.putString("error", error);
            }

            resultParams.putMap("payload", payload);

            Utilities.sendEvent(context, Channels.deviceSpecific(getDeviceId()), resultParams);
        });
    }

    @Override
    public void startSerialStream(int baudRate) {
        // The serial driver is matched by device name against the drivers from the default prober.
        // A device with no supported serial driver throws DRIVER_NOT_FOUND, and no event is sent.
        String deviceName = getDevice().getDeviceName();

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        UsbSerialDriver matchingDriver = null;
        for (UsbSerialDriver driver : drivers) {
            if (driver.getDevice().getDeviceName().equals(deviceName)) {
                matchingDriver = driver;
                break;
            }
        }

        if (matchingDriver == null) {
            throw new RuntimeException(UsbEventTypes.DRIVER_NOT_FOUND.name());
        }

        UsbDeviceConnection connection = manager.openDevice(matchingDriver.getDevice());
        if (connection == null) {
            throw new RuntimeException(UsbEventTypes.CONNECT_FAILED.name());
        }

        // Only the first port of a multi-port adapter is used.
        UsbSerialPort port = matchingDriver.getPorts().get(0);

        // A failure while opening or configuring the port closes the connection and is reported
        // as CONNECT_FAILED on the device's channel, as a failed connect is.
        try {
            port.open(connection);
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // Bytes read from the port are delivered to serialSocket.
            serialIoManager = new SerialInputOutputManager(port, serialSocket);
            serialIoManager.start();
            serialPort = port;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            connection.close();
            Utilities.sendEvent(context, Channels.deviceSpecific(getDeviceId()), Utilities.buildMap("type", UsbEventTypes.CONNECT_FAILED.name()));
        }
    }

    @Override
    public void stopSerialStream() {
        // Clearing the field makes a second call a no-op.
        if (serialIoManager != null) {
            serialIoManager.stop();
            serialIoManager = null;
            // Closing the port closes its device connection too, so the stream can start again.
            try {
                serialPort.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
