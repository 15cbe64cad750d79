/*
 * Pairs service and characteristic UUIDs; data-class equality makes them usable as map keys.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import java.util.UUID

internal data class CharacteristicKey(val serviceUuid: UUID, val characteristicUuid: UUID)
