/*
 * Lists the four connection states of a device, and Jackson writes each one as the lowercase name
 * that the @JsonValue toString returns.
 */
package com.nortarix.rn_peripherals.bluetooth

import com.fasterxml.jackson.annotation.JsonValue

enum class BluetoothDeviceState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING;

    @JsonValue
    override fun toString(): String {
        return when (this) {
            DISCONNECTED -> "disconnected"
            CONNECTING -> "connecting"
            CONNECTED -> "connected"
            DISCONNECTING -> "disconnecting"
        }
    }
}
