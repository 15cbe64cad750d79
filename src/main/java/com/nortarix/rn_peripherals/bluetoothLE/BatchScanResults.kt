/*
 * Passes each result of a batch scan to the discovery manager, marking the scan start complete
 * first; errors are logged, not rethrown.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.le.ScanResult
import android.util.Log

suspend fun handleBatchScanResults(
    manager: BluetoothLeDelegate.DiscoveryManager,
    results: MutableList<ScanResult>
) {
    try {
        // Any delivered result shows the scan started, so the start is completed before the loop.
        manager.startComplete.complete(Unit)
        for (result in results) {
            manager.handleDeviceFound(result)
        }
    } catch (e: Throwable) {
        Log.i("BluetoothLeModule", "onBatchScanResults error: $e")
    }
}
