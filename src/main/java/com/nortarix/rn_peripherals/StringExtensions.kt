package com.nortarix.rn_peripherals

// The four characters of the short uuid inside a full uuid string, uppercased
fun String.getShortUuidString(): String {
    // Needs at least eight characters, otherwise it throws StringIndexOutOfBoundsException.
    return substring(4, 8).toUpperCase()
}

// Always format uuid strings to lowercase, expanding 4 character short uuids to the full form
fun String.formatUuidString(): String {
    val uuidString = toLowerCase()
    // "180D" becomes "0000180d-0000-1000-8000-00805f9b34fb", the Bluetooth base UUID form.
    return if (uuidString.length == 4) {
        "0000${uuidString}-0000-1000-8000-00805f9b34fb"
    } else {
        uuidString
    }
}
