/*
 * Maps a scan result to its device name, empty when null.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.le.ScanResult

object ScanResultNameMapper : (ScanResult) -> CharSequence {
  override fun invoke(result: ScanResult) = result.device.name ?: ""
}
