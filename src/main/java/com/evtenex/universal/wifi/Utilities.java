package com.evtenex.universal.wifi;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Formatter;

/**
 * Utilities is a static class for utility functions.
 */
public class Utilities {

  /**
   * Builds a map holding the given key and value.
   * @param key The key to store.
   * @param value The value stored under the key.
   * @return The new map.
   */
  public static WritableMap buildMap(String key, String value) {
    WritableMap map = new WritableNativeMap();
    map.putString(key, value);
    return map;
  }

  /**
   * Helper method to ensure that all the required fields in the packet are present in the
   * payload. If one of the required payloads is missing, an error event is sent on the channel.
   *
   * @param requiredFields The fields required in the payload.
   * @param channel The channel to send out the error.
   * @param reactContext The react context to send the error on.
   * @param packet The packet being checked.
   * @return True if all the fields are present, else false if one is missing.
   */
  static Boolean inputCheck(ReactContext reactContext, ReadableMap packet, String[] requiredFields, String channel) {
    // The loop stops at the first missing field, so at most one MISSING_PARAMETER event is sent
    // and the order of requiredFields decides which field is reported. For example, {type: "UDP"}
    // checked against {"socketId", "type"} reports socketId. An empty requiredFields returns true.
    for(String field : requiredFields) {
      if (!packet.hasKey(field)) {
        WritableMap payload = Utilities.buildMap("parameter", field);
        WritableMap errorMap = new WritableNativeMap();
        // MISSING_PARAMETER is a plain string, not a WifiEvents member.
        errorMap.putString("type", "MISSING_PARAMETER");
        errorMap.putMap("payload", payload);
        sendEvent(reactContext, channel, errorMap);
        return false;
      }
    }
    return true;
  }

  /**
   * Helper method to send an event on the provided channel.
   * This method assumes the front end is implementing the helper functions
   * to raise events on the provided channel.
   *
   * @param reactContext context to pass the event to.
   * @param channel The channel to use when sending the designated event.
   * @param params The params to send with the event.
   */
  static void sendEvent(ReactContext reactContext,
                        String channel,
                        WritableMap params) {
    // The channel is the event name JS subscribes to, either a socket ID or GLOBAL_EVENT.
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(channel, params);
  }

  /**
   * Converts bytes to hex representation.
   *
   * @param data The data to be converted.
   * @return The string version of the bytes.
   */
  static String convertBytesToHexString(byte[] data) {
    Formatter formatter = new Formatter();
    for (byte b : data) {
      // Each byte prints as two unsigned hex digits, so {10, -1} gives "0aff". An empty array
      // gives an empty string.
      formatter.format("%02x", b);
    }
    return formatter.toString();
  }

  /**
   * Trims a byte array to the specified length.
   *
   * @param array The byte array being trimmed.
   * @param length The length to trim the byte array to.
   * @return A properly sized byte array.
   */
  static byte[] trimByteArray(byte[] array, int length) {
    // length must be between 0 and array.length. A negative length throws
    // NegativeArraySizeException, and a larger one makes arraycopy throw
    // IndexOutOfBoundsException.
    byte[] newArray = new byte[length];
    System.arraycopy(array, 0, newArray, 0, newArray.length);
    return newArray;
  }

}
