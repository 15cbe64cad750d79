package com.nortarix.rn_peripherals.bluetoothLE

import java.util.UUID

private const val MAX_MTU_SIZE = 512

/**
 * Standard Client Characteristic Configuration descriptor (0x2902) on the Bluetooth base UUID.
 */
internal val CLIENT_CHARACTERISTIC_CONFIG =
  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
