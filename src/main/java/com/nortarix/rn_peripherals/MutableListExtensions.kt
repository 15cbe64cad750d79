/*
 * Turns devices into maps through each device's toWritableMap; no devices gives an empty list.
 */
package com.nortarix.rn_peripherals

import com.nortarix.rn_peripherals.bluetoothLE.BluetoothLeDevice

internal fun List<BluetoothLeDevice>.toWritableArray(): List<Map<String, Any>> {
    return if (isEmpty()) ArrayList() else map { it.toWritableMap() }.toMutableList()
}
