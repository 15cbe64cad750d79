/*
 * Event kinds sent on a channel: device found, notified value change.
 */
package com.nortarix.rn_peripherals

enum class EventType {
    DEVICE_FOUND,
    NOTIFY_VALUE_CHANGE
}
