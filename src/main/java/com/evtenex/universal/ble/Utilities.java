package com.evtenex.universal.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleCharacteristics;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleNotify;

import java.util.Formatter;
import java.util.List;

/**
 * Static helpers that build the event maps sent to JS and convert between bytes, hex strings and
 * UUID strings.
 */
class Utilities {
  /**
   * Suffix of the Bluetooth base UUID. A 16-bit short UUID xxxx expands to 0000xxxx followed by
   * this suffix.
   */
  private static final String BASE_UUID_FORMAT = "-0000-1000-8000-00805f9b34fb";
  /**
   * 36 characters are 32 hex digits plus 4 hyphens. A short form has 4 hex digits.
   */
  static final int FULL_UUID_LENGTH = 36;
  static final int SHORT_UUID_LENGTH = 4;
  /**
   * Shared by every peripheral and every event. It is post-incremented, so the first event carries
   * 1.
   */
  static int eventNumber = 1;

  /*
   * Returns a Map to be passed to the front end.
   *
   * @param key a string, this is the index of the value
   * @param value a string, this is the data that corresponds to the key
   */
  public static WritableMap buildMap(String key, String value){
    WritableMap map = new WritableNativeMap();
    map.putString(key, value);
    return map;
  }

  /*
   * Performs input checking on paramaters that are being sent to RNBluetoothLowEnergy
   * and sends appropriate responses to the front end.
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param inputParams ReadableMap, a ReadableMap object containing the required input parameters
   * @param neededParams String[], a string array that contains the list of needed parameters
   * @param responseEvent String, a string that specifies the intended response event to be sent to the front end
   */
  static Boolean inputCheck(ReactContext reactContext, ReadableMap inputParams, String[] neededParams, String responseEvent) {
    // Stops at the first missing key, so exactly one MISSING_PARAMETER event is sent per failed
    // check. An empty neededParams array always passes.
    for (String neededParam: neededParams) {
      if (!inputParams.hasKey(neededParam)) {
        WritableMap event = new WritableNativeMap();
        event.putString("type", "MISSING_PARAMETER");
        event.putMap("payload", buildMap("parameter", neededParam));
        sendEvent(reactContext, responseEvent, event);
        return false;
      }
    }
    return true;
  }

  /*
   * Checks that the address/deviceUuid (it isn't really a uuid) length matches
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param responseEvent String, a string that specifies the intended response event to be sent to the front end
   * @param deviceUuid String, a string representing a MAC address of the BLE peripheral
  */
  static Boolean checkDeviceUuid(ReactContext reactContext, String responseEvent, String deviceUuid) {
    // 17 is the length of "AA:BB:CC:DD:EE:FF": six hex pairs and five colons. Only the length is
    // checked, not the characters.
    if (deviceUuid.length() != 17) {
      sendInvalidParameter(reactContext, responseEvent, "deviceUuid", "length is incorrect.");
      return false;
    }
    return true;
  }

  /*
   * Function takes in an invalid parameter and error and sends it to the front end as an INVALID_PARAMETER event
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param responseEvent String, a string that specifies the intended response event to be sent to the front end
   * @param param String, a string that we use to let the front end know which parameter was invalid
   * @param error String, a string of the error that occurred for the invalid parameter
  */
  static void sendInvalidParameter(ReactContext reactContext, String responseEvent, String param, String error) {
    WritableMap payload = new WritableNativeMap();
    payload.putString("parameter", param);
    payload.putString("error", error);
    WritableMap event = new WritableNativeMap();
    event.putString("type", "INVALID_PARAMETER");
    event.putMap("payload", payload);
    sendEvent(reactContext, responseEvent, event);
  }

  /*
   * Function sends a provided event and payload to the front end
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param eventName String, the name under which the event is emitted to the front end
   * @param event WritableMap, a Map or object containing the event state to be sent to the frontend.
  */
  static void sendEvent(ReactContext reactContext, String eventName, WritableMap event) {
    // This mutates the caller's map. Both numbers go out as doubles because bridge maps have no
    // long type, and millisecond times stay exact well below 2^53.
    event.putDouble("timestamp", System.currentTimeMillis());
    event.putDouble("eventNumber", eventNumber++);
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
  }

  /*
   * Overly simple function converts a byte array into a hex string
   *
   * @param bytes byte[], a byte array containing the data that we want to convert to a hex string
  */
  static String convertBytesToHexString(byte[] bytes) {
    Formatter formatter = new Formatter();
    for (byte b : bytes) {
      // When formatted with %x, a byte is shown as its unsigned value. For example, {0x0a, (byte)
      // 0xff} gives "0aff". An empty array gives "".
      formatter.format("%02x", b);
    }
    return formatter.toString();
  }

  /*
   * Overly simple function for splitting a string into substrings of a given size
   *
   * @param str String, string to be split
   * @param size int, maximum length of each substring
  */
  static String[] splitString(String str, int size) {
    // Ceiling division. For example, "abcdefg" with size 3 gives {"abc", "def", "g"}. An empty
    // string gives an empty array. size must be positive.
    String[] split = new String[(str.length() + size - 1) / size];
    for (int i = 0; i < str.length(); i+=size) {
      split[i / size] = str.substring(i, Math.min(str.length(), i + size));
    }
    return split;
  }

  /*
   * Overly simple function for converting Hex strings to byte arrays
   *
   * @param str String of data to convert to a byte Array
  */
  static byte[] hexStringToByteArray(String str) {
    if (str.length() % 2 != 0) {
      // A leading zero is added to odd-length input. For example, "abc" becomes "0abc", which
      // gives {0x0a, 0xbc}.
      str = "0" + str;
    }
    int length = str.length() / 2;
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
        int start = i * 2;
        // Parsed as 0 to 255 and then narrowed, so "ff" becomes (byte) -1. Either case of hex
        // digit is accepted, and any non-hex character throws NumberFormatException.
        data[i] = (byte) Integer.parseInt(str.substring(start, start + 2), 16);
    }
    return data;
  }

  /*
   * Function used to convert UUID strings from short form (1236)
   * to 128 bit format (00001236-0000-1000-8000-00805f9b34fb)
   *
   * @param uuid String, UUID string of the service or characteristic
   */
  static String formatUuidString(String uuid) {
  // The result is always lowercase, even when it is not expanded.
  uuid = uuid.toLowerCase();
    // Only the 4-character short form is expanded. For example, "180D" becomes
    // "0000180d-0000-1000-8000-00805f9b34fb". Any other length is returned lowercased but
    // otherwise unchanged.
    if (uuid.length() == SHORT_UUID_LENGTH) {
      uuid = "0000" + uuid + BASE_UUID_FORMAT ;
    }
    return uuid;
  }

  /*
   * Function used to convert UUID strings from 128 bit format to short form format
   *
   * @param uuid String, UUID string of the service or characteristic
   */
  private static String trimUuidString(String uuid) {
    // Null and strings of any other length are returned unchanged.
    if (uuid != null && uuid.length() == FULL_UUID_LENGTH && uuid.substring(8).equals(BASE_UUID_FORMAT)) {
      uuid = uuid.substring(4,8);
    }
    return uuid;
  }

  /*
   * Used to convert the BluetoothGattService object to a WritableMap
   * so that it can be passed to the front end.
   *
   * @param service BluetoothGattService object returned by the gatt client
   */
  static WritableMap serviceToWritableMap(BluetoothGattService service) {
    WritableMap map = Arguments.createMap();
    String serviceUuid = service.getUuid().toString();
    serviceUuid = trimUuidString(serviceUuid);
    map.putString("serviceUuid", serviceUuid);

    List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

    WritableArray array = new WritableNativeArray();

    // Each nested characteristic map repeats its serviceUuid.
    for (BluetoothGattCharacteristic c : characteristicList) {
      array.pushMap(characteristicToWritableMap(c));
    }
    map.putArray("characteristics", array);
    return map;
  }

  /*
   * Used to convert the BluetoothGattCharacteristic object to a WritableMap
   * so that it can be passed to the front end.
   *
   * @param characteristic BluetoothGattCharacteristic object returned by the gatt client
   */
  static WritableMap characteristicToWritableMap(BluetoothGattCharacteristic characteristic) {
    int properties = characteristic.getProperties();
    WritableMap map = new WritableNativeMap();
    String characteristicUuid = characteristic.getUuid().toString();
    characteristicUuid = trimUuidString(characteristicUuid);
    map.putString("characteristicUuid", characteristicUuid);

    String serviceUUID = characteristic.getService().getUuid().toString();
    serviceUUID = trimUuidString(serviceUUID);
    map.putString("serviceUuid", serviceUUID);

    // Each property bit is sent as an int, 1 or 0, rather than a boolean.
    int isRead = (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? 1 : 0; // readable
    map.putInt("isRead", isRead);
    int isWrite = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? 1 : 0; // writeable
    map.putInt("isWrite", isWrite);
    int isWriteNoResponse = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ? 1 : 0;
    map.putInt("isWriteNoResponse", isWriteNoResponse);
    int isNotify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? 1 : 0;
    map.putInt("isNotify", isNotify);
    int isIndicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ? 1 : 0;
    map.putInt("isIndicate", isIndicate);

    // The "value" key is present only once the characteristic holds a value, and it is encoded as
    // lowercase hex.
    if (characteristic.getValue() != null) {
      map.putString("value", Utilities.convertBytesToHexString(characteristic.getValue()));
    }
    return map;
  }

  /*
   * Function sends a read characteristic failed event to the front end
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param responseEvent String, a string that specifies the intended response event to be sent to the front end
   * @param characteristic BluetoothGattCharacteristic, the characteristic that we tried to read
   * @param error String, a string describing the error that occurred during the read attempt.
  */
  static void sendReadCharacteristicFailed(ReactContext reactContext, String responseEvent, BluetoothGattCharacteristic characteristic, String error) {
    WritableMap payload = Utilities.characteristicToWritableMap(characteristic);
    payload.putString("error", error);
    WritableMap event = new WritableNativeMap();
    event.putString("type", BleCharacteristics.BLE_READ_CHARACTERISTIC_FAILED.name());
    event.putMap("payload", payload);
    Utilities.sendEvent(reactContext, responseEvent, event);
  }

  /*
   * Function sends a write characteristic failed event to the front end
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param responseEvent String, a string that specifies the intended response event to be sent to the front end
   * @param characteristic BluetoothGattCharacteristic, the characteristic that we tried to write
   * @param error String, a string describing the error that occurred during the write attempt.
  */
  static void sendWriteCharacteristicFailed(ReactContext reactContext, String responseEvent, BluetoothGattCharacteristic characteristic, String error) {
    WritableMap payload = Utilities.characteristicToWritableMap(characteristic);
    payload.putString("error", error);
    WritableMap event = new WritableNativeMap();
    event.putString("type", BleCharacteristics.BLE_WRITE_CHARACTERISTIC_FAILED.name());
    event.putMap("payload", payload);
    Utilities.sendEvent(reactContext, responseEvent, event);
  }

  /*
   * Function sends a set characteristic notify failed event to the front end
   *
   * @param reactContext ReactContext, this is the context from the calling place in the code
   * @param responseEvent String, a string that specifies the intended response event to be sent to the front end
   * @param enable boolean, state of attempted notify request
   * @param serviceUuid String, UUID of the service of the characteristic
   * @param characteristicUuid String, UUID of the characteristic we tried to set notify on
   * @param error String, a string describing the error that occurred during the notify request.
  */
  static void sendSetCharacteristicNotifyFailed(ReactContext reactContext, String responseEvent, boolean enable, String serviceUuid,  String characteristicUuid, String error) {
  WritableMap payload  = new WritableNativeMap();
  // Sent as the string "1" or "0", the same form onDescriptorWrite uses.
  payload.putString("enable", enable ? "1" : "0");
  payload.putString("serviceUuid", serviceUuid);
  payload.putString("characteristicUuid", characteristicUuid);
  payload.putString("error", error);
  WritableMap event = new WritableNativeMap();
  event.putString("type", BleNotify.BLE_SET_CHARACTERISTIC_NOTIFY_FAILED.name());
  event.putMap("payload", payload);
  sendEvent(reactContext, responseEvent, event);
  }
}
