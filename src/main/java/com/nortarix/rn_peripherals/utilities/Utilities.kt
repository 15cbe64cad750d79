/*
 * Converts values between the React Native bridge and Kotlin maps and lists, turns Bluetooth
 * devices, GATT services and characteristics into plain maps, and reads checked options out of a
 * map that came from JavaScript. Incoming bridge data goes through toMap and toArray, and then
 * getDoubleValue, getRegularExpressionValue and getUUIDArray pull typed values out of it. Outgoing
 * maps built by deviceToMap or serviceToWritableMap pass through toReactWritableMap, which
 * sendEvent uses before emitting to JavaScript. trimUuidString shortens UUIDs built on the
 * Bluetooth base UUID to four hex digits.
 */
package com.nortarix.rn_peripherals.utilities

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.formatUuidString
import java.util.UUID
import java.util.regex.Pattern

/**
 * trimUuidString compares this against everything after the first eight characters of a UUID
 * string, so its 28 characters must stay lowercase like UUID.toString output.
 */
const val BASE_UUID_FORMAT = "-0000-1000-8000-00805f9b34fb";
const val SHORT_UUID_LENGTH = 4;
/**
 * Length of the canonical 8-4-4-4-12 hex form with its four hyphens.
 */
const val FULL_UUID_LENGTH = 36;
val pass: Unit = Unit;
/**
 * The payload goes through toReactWritableMap, so null values and types it does not handle never
 * reach JavaScript.
 */
fun sendEvent(context: ReactContext, eventKey: String, response: Map<String, Any?>) {
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventKey, toReactWritableMap(response))
}
/**
 * Every Number is read as a Double, so 3 arrives as 3.0. Null and unknown entries become null and
 * are then filtered out, which shifts indexes: [1, null, "a"] becomes [1.0, "a"].
 */
fun ReadableArray.toArray(): MutableList<Any> {
    return (0 until this.size()).map {
        when (this.getType(it)) {
            ReadableType.Array -> this.getArray(it)?.toArray()
            ReadableType.Boolean -> this.getBoolean(it)
            ReadableType.Map -> this.getMap(it)?.toMap()
            ReadableType.Number -> this.getDouble(it)
            ReadableType.String -> this.getString(it)
            else -> null
        }
    }.filterNotNull().toMutableList()
}
/**
 * Keys with null or unknown-typed values are left out rather than stored as null, and nested
 * arrays and maps are converted recursively.
 */
fun ReadableMap.toMap(): Map<String, Any> {
    val mapResult: MutableMap<String, Any> = mutableMapOf()
    val it = this.keySetIterator()
    while (it.hasNextKey()) {
        val keyString = it.nextKey()
        when (this.getType(keyString)) {
            ReadableType.Array -> this.getArray(keyString)?.let { array -> mapResult[keyString] = array.toArray() }
            ReadableType.Boolean -> mapResult[keyString] = this.getBoolean(keyString)
            ReadableType.Map -> this.getMap(keyString)?.let { map -> mapResult[keyString] = map.toMap() }
            ReadableType.Number -> mapResult[keyString] = this.getDouble(keyString)
            ReadableType.String -> this.getString(keyString)?.let { string -> mapResult[keyString] = string }
            else -> {}
        }
    }
    return mapResult
}
/**
 * The exception's first two destructured components are passed to reject as its code and message
 * arguments.
 */
fun Promise.failWith(e: PeripheralException) {
    this.reject(e.component1(), e.component2())
}
/**
 * A device with no name gets an empty string, so the map never holds null.
 */
fun deviceToMap(device: BluetoothDevice): Map<String, Any> {
    return mutableMapOf(
        "id" to device.address,
        "name" to (device.name ?: ""),
        "type" to device.type
    )
}
/**
 * Nulls are pushed as explicit nulls, but values of other types, such as Long or Float, are
 * skipped without error.
 */
fun toReactWritableArray(arr: Iterable<Any?>): WritableArray {
    val array = WritableNativeArray()
    for (value: Any? in arr) {
        when (value) {
            null -> array.pushNull()
            is Boolean -> array.pushBoolean(value)
            is Double -> array.pushDouble(value)
            is Int -> array.pushInt(value)
            is String -> array.pushString(value)
            is MutableMap<*, *> -> array.pushMap(toReactWritableMap(value as MutableMap<String, Any>))
            is Iterable<*> -> array.pushArray(toReactWritableArray(value as MutableIterable<Any>))
        }
    }
    return array
}
/**
 * Unlike the array version, null values are dropped here along with unhandled types, so the key is
 * simply absent in JavaScript.
 */
fun toReactWritableMap(obj: Map<String, Any?>): WritableMap {
    val map = WritableNativeMap()
    for (entry: Map.Entry<String, Any?> in obj) {
        when (entry.value) {
            is Boolean -> map.putBoolean(entry.key, (entry.value as Boolean))
            is Double -> map.putDouble(entry.key, (entry.value as Double))
            is Int -> map.putInt(entry.key, (entry.value as Int))
            is String -> map.putString(entry.key, (entry.value as String))
            is MutableMap<*, *> -> map.putMap(entry.key, toReactWritableMap(entry.value as MutableMap<String, Any>))
            is Iterable<*> -> map.putArray(entry.key, toReactWritableArray(entry.value as MutableIterable<Any>))
        }
    }
    return map
}
/**
 * Each property flag becomes 1 or 0 by masking properties. For example, READ or NOTIFY alone gives
 * isRead 1 and isNotify 1, and the other three flags 0.
 */
fun characteristicToWritableMap(characteristic: BluetoothGattCharacteristic):  Map<String, Any> {
    val properties = characteristic.properties
    val map =  mutableMapOf<String, Any>(
        "isRead" to if ((BluetoothGattCharacteristic.PROPERTY_READ and properties) != 0) 1 else 0,
        "isWrite" to if ((BluetoothGattCharacteristic.PROPERTY_WRITE and properties) != 0) 1 else 0,
        "isWriteNoResponse" to if ((BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE and properties) != 0) 1 else 0,
        "isNotify" to if ((BluetoothGattCharacteristic.PROPERTY_NOTIFY and properties) != 0) 1 else 0,
        "isIndicate" to if ((BluetoothGattCharacteristic.PROPERTY_INDICATE and properties) != 0) 1 else 0
    )
    map["characteristicUuid"] = trimUuidString(characteristic.uuid)
    map["serviceUuid"] = trimUuidString(characteristic.service.uuid)
    // The value key is only present when a cached value exists. It is encoded as single-line
    // Base64.
    characteristic.value?.let {
        map["value"] = it.toBase64String()
    }

    return map
}

fun ByteArray.toBase64String(): String {
    return Base64.encodeToString(this, Base64.NO_WRAP)
}
fun String.decodedAsBase64(): ByteArray {
    return Base64.decode(this, Base64.DEFAULT)
}
@Throws(Throwable::class)
fun getDoubleValue(param: String, jsObj: Map<String, Any?>, min: Double?, max: Double?, mustExist: Boolean = false): Double? {
    // The value is parsed from its toString form, so both 5 and "5" give 5.0. A present null or a
    // non-numeric string gives null rather than an error.
    var value = if(jsObj.containsKey(param)) {
        jsObj[param].toString().toDoubleOrNull();
    } else {
        null
    }
    // With min 0 and max 10, 12 throws the max error. A missing value returns null without any
    // range check unless mustExist is set.
    if(value == null && mustExist) throw Throwable("value does not exist")
    if(max != null && value != null && value > max) throw Throwable("value is greater than max")
    if(min != null && value != null && value < min) throw Throwable("value is less than min")
    return value;
}
/**
 * The string form is compiled directly, so bad syntax throws PatternSyntaxException to the caller.
 */
fun getRegularExpressionValue(param: String, jsObj: Map<String, Any?>): Pattern? {
    return if(jsObj.containsKey(param) && jsObj[param] != null) {
        Pattern.compile(jsObj[param].toString())
    } else {
        null
    }
}
@Throws(PeripheralException::class)
fun getUUIDArray(param: String, jsObj: Map<String, Any?>): MutableList<String>? {
    return if(jsObj.containsKey(param) && jsObj[param] != null) {
        val advertisementUuids = jsObj[param]
        Log.i("Utilities","getUUIDArray : advertisementUuids ${advertisementUuids}")
        val uuids : MutableList<String> = mutableListOf()
        // A lone string is not Iterable and is rejected here, not wrapped into a list.
        if (advertisementUuids !is Iterable<*>) {
            throw PeripheralException.invalidParameterType(param, "array UUID strings");
        }
        // Convert and verify each UUID string
        for (uuid in advertisementUuids) {
            Log.i("Utilities", "getUUIDArray : uuid ${uuid}")
            try {
                // The formatted string is kept, and UUID.fromString only validates it. A single
                // malformed entry rejects the whole list.
                val uuidStr = uuid.toString().formatUuidString()
                UUID.fromString(uuidStr)
                Log.i("Utilities", "getUUIDArray : adding ${uuidStr}")
                uuids.add(uuidStr);
            } catch (exception: IllegalArgumentException) {
                // The parameter is not a valid UUID string
                throw PeripheralException.invalidParameterType(param, "array UUID strings");
            }
        }
        uuids
    } else {
        // This parameter wasn't provided
        null;
    }
}
fun serviceToWritableMap(service: BluetoothGattService): Map<String, Any?> {
    val serviceMap: MutableMap<String, Any?> = mutableMapOf()
    serviceMap["serviceUuid"] = trimUuidString(service.uuid)
    // Each characteristic becomes its own map through characteristicToWritableMap.
    serviceMap["characteristics"] = service.characteristics.map { characteristicToWritableMap(it) }
    return serviceMap.filterValues { it != null }.toMutableMap()
}
/**
 * For example, 0000180d-0000-1000-8000-00805f9b34fb matches the base suffix from index 8, so
 * characters 4 to 8, "180d", are returned. Any other UUID is returned in full.
 */
fun trimUuidString(uuid: UUID): String {
    val fullUuidString = uuid.toString();
    if(fullUuidString.length != FULL_UUID_LENGTH) return fullUuidString;
    val suffix = fullUuidString.substring(8, fullUuidString.length);
    return if(suffix == BASE_UUID_FORMAT) fullUuidString.substring(4, 8) else fullUuidString;
}
