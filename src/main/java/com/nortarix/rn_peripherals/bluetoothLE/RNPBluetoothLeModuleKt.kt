@file:JvmName("RNPBluetoothLeModuleKt")

package com.nortarix.rn_peripherals.bluetoothLE

import com.nortarix.rn_peripherals.PeripheralException

/**
 * A missing key throws, or returns null when mustExist is false. A value that is not a string
 * always throws.
 */
fun getDeviceUuid(jsObj: Map<String, Any?>, mustExist: Boolean = true): String? {
	return (jsObj["deviceUuid"]
		?: if (mustExist) throw PeripheralException.missingParameter("deviceUuid") else return null) as? String
		?: throw PeripheralException.invalidParameterType("deviceUuid", "string")
}
