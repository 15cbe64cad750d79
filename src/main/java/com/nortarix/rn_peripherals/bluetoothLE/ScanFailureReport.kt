package com.nortarix.rn_peripherals.bluetoothLE

import android.util.Log

suspend fun reportScanFailure(
    errorCode: Int,
    manager: BluetoothLeDelegate.DiscoveryManager
) {
    try {
        // Codes 1 to 4 follow ScanCallback's failure constants; unknown codes are reported as
        // internal errors.
        val reason = when (errorCode) {
            1 -> ScanFailReason.ALREADY_STARTED
            2 -> ScanFailReason.APPLICATION_REGISTRATION_FAILED
            3 -> ScanFailReason.INTERNAL_ERROR
            4 -> ScanFailReason.FEATURE_UNSUPPORTED
            else -> ScanFailReason.INTERNAL_ERROR
        }
        // Whoever awaits the scan start receives this failure.
        manager.startComplete.completeExceptionally(
            BluetoothLeException.scanFailed(reason)
        )
    } catch (e: Exception) {
        Log.i("BluetoothLeModule", "onScanFailed error: $e")
    }
}
