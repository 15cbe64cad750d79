/*
 * Receives the outcome of setMtu: the negotiated size on success, or a failure.
 */
package com.nortarix.rn_peripherals.bluetoothLE

internal interface MtuCallback {
  fun onMtuChange(device: BluetoothLeDevice, mtu: Int)
  fun onMtuChangeFail(device: BluetoothLeDevice, mtu: Int)
}
