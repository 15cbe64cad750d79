/*
 * Kinds of channel-less events: discovery, errors, name, RSSI, state, MTU.
 */
package com.nortarix.rn_peripherals

enum class GlobalEventType {
    DEVICE_DISCOVERY_FINISHED,
    DEVICE_DISCOVERY_STARTED,
    ERROR,
    NAME_CHANGE,
    RSSI_CHANGE,
    STATE_CHANGE,
    UNEXPECTED,
    MTU_CHANGE,
}
