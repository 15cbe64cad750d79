/*
 * Turns a platform scan error code into a failure reason and fails the discovery manager's pending
 * start with it, so whatever awaits the scan start gets an exception instead of success.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.le.ScanCallback
import android.util.Log

suspend fun reportScanFailure(
    errorCode: Int,
    manager: BluetoothLeDelegate.DiscoveryManager
) {
    try {
        // Unknown codes are reported as internal errors.
        val reason = when (errorCode) {
            ScanCallback.SCAN_FAILED_ALREADY_STARTED -> ScanFailReason.ALREADY_STARTED
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> ScanFailReason.APPLICATION_REGISTRATION_FAILED
            ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> ScanFailReason.INTERNAL_ERROR
            ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> ScanFailReason.FEATURE_UNSUPPORTED
            else -> ScanFailReason.INTERNAL_ERROR
        }
        // The start signal fails with a scan exception carrying the mapped reason; an exception
        // thrown here is logged and swallowed.
        manager.startComplete.completeExceptionally(
            BluetoothLeException.scanFailed(reason)
        )
    } catch (e: Exception) {
        Log.i("BluetoothLeModule", "onScanFailed error: $e")
    }
}
