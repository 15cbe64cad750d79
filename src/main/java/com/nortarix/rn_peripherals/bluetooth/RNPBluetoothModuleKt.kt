@file:JvmName("RNPBluetoothModuleKt")

package com.nortarix.rn_peripherals.bluetooth

import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.utilities.decodedAsBase64

/**
 * A missing or null key gives null. A present non-string value throws.
 */
@get:Throws(PeripheralException::class)
val Map<String, Any>.deviceUuid: String?
    get() = if (null != this["deviceUuid"]) ((this["deviceUuid"] as? String) ?: throw PeripheralException.invalidParameterType("deviceUuid", "string")) else null;

@get:Throws(PeripheralException::class)
val Map<String, Any>.behavior: Behavior?
    get() {
    // The name must match a Behavior constant exactly, case included. Anything else is a format
    // error.
    val n = (this["behavior"] ?: return null) as? String ?: throw PeripheralException.invalidParameterType("behavior", "String : READ|WRITE");
    return Behavior.values().find { it.name == n } ?: throw PeripheralException.invalidParameterFormat("behavior", "READ|WRITE")
}

@get:Throws(PeripheralException::class)
val Map<String, Any>.base64Value: String?
    get() {
    val v = (this["value"] ?: return null) as? String ?: throw PeripheralException.invalidParameterType("value", "String : {BASE64}");
    // Decoding only validates the format; the original string is returned.
    try {
        v.decodedAsBase64();
    }
    catch (_: Exception) {
        // Any decoding failure becomes a format error.
        throw PeripheralException.invalidParameterFormat("value", "{BASE64}");
    }
    return v;
}
