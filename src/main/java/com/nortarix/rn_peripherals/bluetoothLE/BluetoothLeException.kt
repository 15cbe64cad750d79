/*
 * Holds BLE-specific PeripheralException values with fixed codes; scanFailed builds its message
 * from the reason's enum name, so a reason named X reads "discovery devices failed because X".
 */
package com.nortarix.rn_peripherals.bluetoothLE

import com.nortarix.rn_peripherals.PeripheralException

internal class BluetoothLeException {
  companion object {
    val BAD_STATE = PeripheralException(
      "101",
      "BLE is in the unexpected state"
    )

    val PERMISSION_DENIED = PeripheralException(
      "108",
      "Permission for BLE not granted"
    )

    fun scanFailed(reason: ScanFailReason): PeripheralException {
      return PeripheralException(
        "109",
        "discovery devices failed because ${reason.name}"
      )
    }
  }
}
