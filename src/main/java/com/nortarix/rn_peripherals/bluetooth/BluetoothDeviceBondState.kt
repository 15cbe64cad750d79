/*
 * Maps Android bond-state integers to an enum that Jackson serializes as lowercase strings.
 */
package com.nortarix.rn_peripherals.bluetooth

import android.bluetooth.BluetoothDevice
import com.fasterxml.jackson.annotation.JsonValue

enum class BluetoothDeviceBondState(val intValue: Int) {
    NONE(BluetoothDevice.BOND_NONE),
    BONDED(BluetoothDevice.BOND_BONDED),
    BONDING(BluetoothDevice.BOND_BONDING);

    companion object {
        /**
         * Any integer that matches none of the three constants falls back to NONE rather than
         * throwing.
         */
        fun parseInt(value: Int): BluetoothDeviceBondState {
            return values().firstOrNull { it.intValue == value } ?: NONE
        }
    }

    @JsonValue
    override fun toString(): String {
        return when (this) {
            BONDED -> "bonded"
            BONDING -> "bonding"
            NONE -> "none"
        }
    }
}
