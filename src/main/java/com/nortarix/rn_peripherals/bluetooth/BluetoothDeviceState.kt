package com.nortarix.rn_peripherals.bluetooth

/**
 * Connection lifecycle states with no platform int mapping, unlike the bond and type enums.
 */
enum class BluetoothDeviceState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
