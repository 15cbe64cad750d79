/*
 * Pairs an EventType with a map payload and sends it to an EventChannelDelegate, building
 * device-found events from a peripheral's writeable map.
 */
package com.nortarix.rn_peripherals.bluetooth

import com.nortarix.rn_peripherals.EventChannelDelegate
import com.nortarix.rn_peripherals.EventType
import com.nortarix.rn_peripherals.utilities.pass

class DiscoveryChannelEvent(private val type: EventType, private val payload: Map<String, Any?>? = null) {
    companion object {
        fun deviceFound(device: RNPBluetoothPeripheral): DiscoveryChannelEvent {
            return DiscoveryChannelEvent(EventType.DEVICE_FOUND, device.toWriteableMap())
        }
    }

    fun sendEvent(channel: EventChannelDelegate) {
        when (type) {
            // Only DEVICE_FOUND reaches the channel; every other type is dropped without sending
            // anything.
            EventType.DEVICE_FOUND -> channel.sendEvent(type, payload)
            EventType.NOTIFY_VALUE_CHANGE -> pass
            else -> {}
        }
    }

}
