/*
 * Wraps one Bluetooth device as an RFCOMM serial link and reports its connection state, send
 * results and received data to JavaScript as events on a channel named after the device address.
 * connect opens the socket on a background thread, keeps its streams, and starts a read thread
 * that polls for available bytes and forwards them as hex strings. disconnect interrupts that
 * thread and closes the socket and streams. sendMessage writes on a writer thread that also drains
 * messages queued meanwhile, and writes only once connect has set the output stream. The connected
 * flag is shared between the caller and these threads.
 */
package com.evtenex.universal.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BTPeripheral {
    private static String TAG = "BTPeripheral";
    private ReactContext context;
    private BluetoothDevice device;
    private String name;
    private String address;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Fixed service record UUID passed to both the secure and the insecure socket factory.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private Thread readThread;
    /**
     * Written by the connect and read threads and read by the caller, so it is volatile for
     * cross-thread visibility.
     */
    private volatile Boolean connected = false;
    /**
     * Set before the connect thread starts and cleared when it ends, on success or failure.
     */
    private volatile boolean connectInProgress;
    /**
     * Guarded by this object's lock, together with messages.
     */
    private boolean writeInProgress = false;
    /**
     * Messages waiting for the running writer thread, in arrival order.
     */
    private Queue<String> messages;

    BTPeripheral(ReactContext context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        this.name = device.getName();
        this.address = device.getAddress();
        messages = new LinkedList<>();
    }

    public String getName() {
        return name;
    }

    /**
     * Each peripheral gets its own event channel, so JavaScript listeners can tell devices apart.
     */
    String getEventChannel() {
        return "BT_" + address;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    void setConnected(boolean value) {
        connected = value;
    }

    Boolean isConnected() {
        return connected;
    }

    /**
     * isPaired is sent as the string "1" or "0", not a boolean, and deviceUuid carries the device
     * address.
     */
    WritableMap toWriteableMap() {
        WritableMap result = new WritableNativeMap();
        result.putString("name", name);
        result.putString("deviceUuid", address);
        result.putString("isPaired", device.getBondState() == BluetoothDevice.BOND_BONDED ? "1" : "0");
        result.putBoolean("connected", connected);
        return result;
    }

    void connect() {
        Log.i(TAG, "connect method in peripheral");
        // Re-emits BT_CONNECTED so a caller waiting for that event still receives it.
        if (connected) {
            Log.i(TAG, "already connected");
            Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_CONNECTED.name()));
            return;
        } else if (connectInProgress) {
            Log.i(TAG, "connection in progress");
            return;
        } else {
            connectInProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A bonded device gets a secure socket; otherwise the insecure variant is
                        // used, which does not require an authenticated link.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Log.i(TAG, "calling secure connect method");
                            socket = device.createRfcommSocketToServiceRecord(sppUuid);
                        } else {
                            Log.i(TAG, "calling insecure connect method");
                            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        }
                        Log.i(TAG, "RNBluetooth Socket created");

                        try {
                            // Blocks until the link is up or fails, which is why all of this runs
                            // off the caller's thread.
                            socket.connect();
                            Log.i(TAG, "Connected to RNBluetooth Socket");
                            // The streams must be set before the read thread starts, since its
                            // loop stops as soon as inputStream is null.
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                            beginReceivingMessages();
                            connected = true;
                            Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_CONNECTED.name()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Connection failed");
                            connected = false;
                            // Only this path closes the socket; the outer catch handles a failure
                            // to create one, where there is nothing to close.
                            closeSocketAfterFailure();
                            WritableMap error = new WritableNativeMap();
                            error.putString("type", RNBluetooth.BluetoothEvents.BT_CONNECT_FAILED.name());
                            WritableMap payload = new WritableNativeMap();
                            payload.putString("error", "Connection failed.");
                            error.putMap("payload", payload);
                            Utilities.sendEvent(context, getEventChannel(), error);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Socket creation failed");
                        connected = false;
                        WritableMap error = new WritableNativeMap();
                        error.putString("type", RNBluetooth.BluetoothEvents.BT_CONNECT_FAILED.name());
                        WritableMap payload = new WritableNativeMap();
                        payload.putString("error", "Socket creation failed.");
                        error.putMap("payload", payload);
                        Utilities.sendEvent(context, getEventChannel(), error);
                    }

                    // Cleared after both outcomes so that a later connect call can try again.
                    connectInProgress = false;
                }
            }).start();
        }
    }

    void disconnect() {
        // Still emits BT_DISCONNECTED, so JavaScript receives the same event whether or not a link
        // existed.
        if (!connected) {
            Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_DISCONNECTED.name()));
            return;
        }
        try {
            if (readThread != null) {
                // Interrupting only sets a flag that the read loop checks at the top of each pass;
                // closing the socket next ends the link itself.
                readThread.interrupt();
            }
            if (socket != null) {
                socket.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            connected = false;
            Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_DISCONNECTED.name()));
        } catch (IOException e) {
            Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_DISCONNECT_FAILED.name()));
        }
    }

    /**
     * Only one writer thread runs at a time. Messages that arrive while it runs are queued, and
     * that thread sends them in arrival order after its own message. The queue and the flag are
     * guarded by this peripheral's lock.
     */
    synchronized void sendMessage(String message) {
        if (writeInProgress) {
            messages.add(message);
        } else {
            writeInProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no output stream nothing is written and no event is sent; control
                        // falls through to the cleanup below.
                        if (outputStream != null) {
                            // getBytes with no argument encodes with the platform default charset.
                            outputStream.write(message.getBytes());
                            outputStream.flush();

                            String next;
                            while ((next = nextMessage()) != null) {
                                outputStream.write(next.getBytes());
                                outputStream.flush();
                            }

                            // One BT_SEND_COMPLETE covers the whole batch; three messages written
                            // by one writer give a single event.
                            Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_SEND_COMPLETE.name()));
                            // Skips the cleanup block, because nextMessage already cleared
                            // writeInProgress when the queue ran empty.
                            return;
                        }
                    } catch (Exception e) {
                        // The log names the first message even when a later queued one is the
                        // write that failed.
                        Log.i(TAG, "Failed to write: " + message);
                        WritableMap error = new WritableNativeMap();
                        error.putString("type", RNBluetooth.BluetoothEvents.BT_SEND_FAILED.name());
                        WritableMap payload = new WritableNativeMap();
                        payload.putString("error", e.getMessage());
                        error.putMap("payload", payload);
                        Utilities.sendEvent(context, getEventChannel(), error);
                    }

                    // After a failure or a missing stream, queued messages are dropped and the
                    // flag is reset so the next sendMessage starts a new writer.
                    synchronized (BTPeripheral.this) {
                        messages.clear();
                        writeInProgress = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Releases the socket of a connect or read that failed; a failure to close is only logged.
     */
    private void closeSocketAfterFailure() {
        try {
            socket.close();
        } catch (IOException closeError) {
            Log.i(TAG, "Close failed with exception: " + closeError.getMessage());
        }
    }

    /**
     * Takes the next queued message. When none is left the writer ends, under the same lock as
     * sendMessage, so a message queued meanwhile starts a new writer.
     */
    private synchronized String nextMessage() {
        String next = messages.poll();
        if (next == null) {
            writeInProgress = false;
        }
        return next;
    }

    private void beginReceivingMessages() {
        // Interrupts an earlier read thread so that only one thread polls the stream.
        if (readThread != null && !readThread.isInterrupted()) {
            readThread.interrupt();
        }

        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (inputStream != null) {
                            if (Thread.currentThread().isInterrupted()) {
                                continue;
                            }
                            // available() does not block, so with zero bytes the loop immediately
                            // polls again.
                            int bytesAvailable = inputStream.available();

                            if (bytesAvailable > 0) {
                                // The buffer is sized to the count available() reported.
                                byte[] packetBytes = new byte[bytesAvailable];
                                int bytesRead = (inputStream != null) ? inputStream.read(packetBytes) : 0;
                                Log.i(TAG, "Read: " + bytesRead + " bytes.");
                                Log.i(TAG, "Bytes: " + new String(packetBytes, StandardCharsets.UTF_8));

                                WritableMap msg = new WritableNativeMap();
                                msg.putString("type", RNBluetooth.BluetoothEvents.BT_READ_MESSAGE.name());
                                WritableMap payload = new WritableNativeMap();
                                // The raw bytes are sent hex-encoded by Utilities rather than as
                                // text, so binary data survives the bridge.
                                payload.putString("message", Utilities.convertBytesToHexString(packetBytes));
                                msg.putMap("payload", payload);
                                Utilities.sendEvent(context, getEventChannel(), msg);
                            }
                        } else {
                            // Without a stream there is nothing to poll, so the thread stops.
                            readThread.interrupt();
                            break;
                        }
                    } catch (IOException | NullPointerException e) {
                        Log.i(TAG, "Read failed with exception: " + e.getMessage());
                        readThread.interrupt();
                        connected = false;
                        closeSocketAfterFailure();
                        Utilities.sendEvent(context, getEventChannel(), Utilities.buildMap("type", RNBluetooth.BluetoothEvents.BT_DISCONNECTED.name()));
                    }
                }
            }
        });

        readThread.start();
    }
}
