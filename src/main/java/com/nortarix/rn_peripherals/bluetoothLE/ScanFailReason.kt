/*
 * Names four reasons a scan can fail; the constants carry no values or behavior.
 */
package com.nortarix.rn_peripherals.bluetoothLE

enum class ScanFailReason {
	ALREADY_STARTED,
	APPLICATION_REGISTRATION_FAILED,
	FEATURE_UNSUPPORTED,
	INTERNAL_ERROR
}
