/*
 * Reads a map entry as a UUID, expanding four-character short forms; absent keys give null.
 */
package com.nortarix.rn_peripherals

import java.util.UUID

fun Map<String, Any>.getUuidOrNull(key: String) =
    if (!containsKey(key)) {
        null
    } else {
        UUID.fromString(this[key].toString().formatUuidString())
    }
