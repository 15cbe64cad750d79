package com.nortarix.rn_peripherals.bluetoothLE

internal enum class BluetoothGattStatus(val value: Int) {
  SUCCESS(0),
  INVALID_OFFSET(7);

  companion object {
    @Suppress("unused")
    fun parseInt(value: Int): BluetoothGattStatus? {
      return values().find { it.value == value }
    }
  }
}
