/*
 * Shared helpers for the USB bridge: one-entry result maps, sending events to JavaScript, checking
 * that required input keys are present, and turning bytes into hex.
 */
package com.evtenex.universal.usb;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Formatter;

public class Utilities {

    public static WritableMap buildMap(String key, String value) {
        WritableMap map = new WritableNativeMap();
        map.putString(key, value);
        return map;
    }

    /**
     * Logs the channel and payload, then hands the map to the React device event emitter under the
     * channel name.
     */
    static void sendEvent(ReactContext context, String channel, WritableMap params) {
        Log.i("Event", channel);
        Log.i("Payload", params.toString());
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(channel, params);
    }

    /**
     * Stops at the first missing key, sends MISSING_PARAMETER on the channel and returns false.
     * For example, keys deviceId, interface, message and timeout with input {deviceId: 1} report
     * only "interface".
     */
    static Boolean inputCheck(ReactContext context, ReadableMap input, String[] parameters, String channel) {

        for (String param : parameters) {
            if (!input.hasKey(param)) {
                WritableMap resultParams = new WritableNativeMap();
                resultParams.putString("type", "MISSING_PARAMETER");
                resultParams.putMap("payload", buildMap("parameter", param));

                sendEvent(context, channel, resultParams);
                return false;
            }
        }
        return true;
    }

    /**
     * Without a channel argument, failures are reported on "USB".
     */
    static Boolean inputCheck(ReactContext context, ReadableMap input, String[] parameters) {
        return inputCheck(context, input, parameters, "USB");
    }

    /**
     * Method to convert a byte array to hex
     * @param bytes Array of bytes to convert to a hex string
     * @return The hex string
     */
    public static String convertBytesToHexString(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, and a negative byte is shown unsigned. For
        // example, {0x0A, -1} gives "0aff", and an empty array gives "".
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }
}
