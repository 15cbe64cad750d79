/*
 * Maps Android device-type integers to an enum, with integer lookups going through parseInt.
 */
package com.nortarix.rn_peripherals.bluetooth

import android.bluetooth.BluetoothDevice

enum class BluetoothDeviceType(val intValue: Int) {
    CLASSIC(BluetoothDevice.DEVICE_TYPE_CLASSIC),
    DUEL(BluetoothDevice.DEVICE_TYPE_DUAL),
    LE(BluetoothDevice.DEVICE_TYPE_LE),
    UNKNOWN(BluetoothDevice.DEVICE_TYPE_UNKNOWN);

    companion object {
        /**
         * An integer that matches no constant yields UNKNOWN instead of an exception.
         */
        fun parseInt(value: Int): BluetoothDeviceType {
            return values().firstOrNull { it.intValue == value } ?: UNKNOWN
        }
    }
}
