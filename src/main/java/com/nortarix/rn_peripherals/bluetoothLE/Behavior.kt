/*
 * Enum with two values, READ and WRITE, marking an operation's direction.
 */
package com.nortarix.rn_peripherals.bluetoothLE

internal enum class Behavior {
    READ,
    WRITE
}
