/*
 * Completes the scan start and forwards one scan result to the discovery manager, logging any
 * exception.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.le.ScanResult
import android.util.Log

suspend fun handleScanResult(
    manager: BluetoothLeDelegate.DiscoveryManager,
    result: ScanResult
) {
    try {
        manager.startComplete.complete(Unit)
        manager.handleDeviceFound(result)
    } catch (e: Exception) {
        Log.i("BluetoothLeModule", "onScanFailed error: $e")
    }
}
