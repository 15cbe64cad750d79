/*
 * Maps two Android GATT status codes to named constants; parseInt returns null for any other code.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.BluetoothGatt

internal enum class BluetoothGattStatus(val value: Int) {
  SUCCESS(BluetoothGatt.GATT_SUCCESS),
  INVALID_OFFSET(BluetoothGatt.GATT_INVALID_OFFSET);

  companion object {
    @Suppress("unused")
    fun parseInt(value: Int): BluetoothGattStatus? {
      return values().find { it.value == value }
    }
  }
}
