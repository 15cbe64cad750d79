/*
 * Helpers shared by the module for building event maps, validating JS parameters and emitting
 * events; each failed check emits an error event on the caller's channel and returns false so the
 * caller can simply return.
 */
package com.evtenex.universal.bluetooth;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Formatter;

class Utilities {
    public static WritableMap buildMap(String key, String value) {
        WritableMap map = new WritableNativeMap();
        map.putString(key, value);

        return map;
    }

    /**
     * Only presence is checked and only the first missing field is reported: with fields
     * {"deviceUuid", "timeout"} and neither present, one event names deviceUuid.
     */
    static Boolean inputCheck(ReactContext context, ReadableMap map, String[] fields, String channel) {
        for (String field: fields) {
            if (!map.hasKey(field)) {
                WritableMap params = new WritableNativeMap();
                params.putString("type", "BT_MISSING_PARAMETER");
                WritableMap payload = Utilities.buildMap("parameter", field);
                params.putMap("payload", payload);

                sendEvent(context, channel, params);

                return false;
            }
        }

        return true;
    }

    static Boolean checkDeviceUuid(ReactContext context, String channel, String deviceUuid) {
        // 17 is the length of the colon-separated address form returned by
        // BluetoothDevice.getAddress, such as "00:11:22:33:44:55".
        if (deviceUuid.length() != 17) {
            sendInvalidParameter(context, channel, "deviceUuid", "length is incorrect.");
            return false;
        }

        return true;
    }

    private static void sendInvalidParameter(ReactContext context, String channel, String paramName, String paramError) {
        WritableMap invalidParameter = new WritableNativeMap();
        invalidParameter.putString("parameter", paramName);
        invalidParameter.putString("error", paramError);
        WritableMap map = new WritableNativeMap();
        map.putString("type", "BT_INVALID_PARAMETER");
        map.putMap("payload", invalidParameter);

        sendEvent(context, channel, map);
    }

    /**
     * The channel string becomes the JS event name.
     */
    static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    static String convertBytesToHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        // Negative bytes print as their unsigned value, so {0x0A, -1} yields "0aff".
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }
}
