/*
 * Splits a byte value for a GATT characteristic into chunks, and finished is available to complete
 * with a ByteArray result.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.min

class WriteReadJob(
		var characteristic: BluetoothGattCharacteristic,
		var value: ByteArray,
		var chunkSize: Int,
		var pointer: Int = 0
) {
	val finished = CompletableDeferred<ByteArray>()

	/**
	 * Slices from pointer and advances pointer, both clamped to value.size. For example, 10 bytes
	 * with chunkSize 4 yield bytes 0–3, then 4–7, then 8–9, after which done() is true.
	 */
	fun next(): ByteArray = value.sliceArray(pointer until min(pointer + chunkSize, value.size)).also { pointer = min( pointer + chunkSize, value.size )  }
	fun done() = pointer >= value.size
}
