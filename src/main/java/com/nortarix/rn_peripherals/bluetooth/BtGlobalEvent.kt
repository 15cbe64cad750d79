/*
 * Wraps a global event type and an optional payload, and forwards them to a GlobalEventDelegate.
 * STATE_CHANGE is the only type that reads live state, taken from the attached
 * BluetoothClassicDelegate. The discovery and MTU types forward the stored payload, and every
 * other type sends nothing.
 */
package com.nortarix.rn_peripherals.bluetooth

import com.nortarix.rn_peripherals.GlobalEventDelegate
import com.nortarix.rn_peripherals.GlobalEventType
import com.nortarix.rn_peripherals.utilities.pass

class BtGlobalEvent {
    private val type: GlobalEventType
    private val payload: Map<String, Any?>?
    var bt: BluetoothClassicDelegate? = null

    constructor(type: GlobalEventType, payload: Map<String, Any?>? = null) {
        this.type = type
        this.payload = payload
    }

    suspend fun sendEvent(channel: GlobalEventDelegate) {
        when (type) {
            // bt must be set before this call, as stateChanged does; otherwise the !! throws a
            // NullPointerException.
            GlobalEventType.STATE_CHANGE -> channel.sendEvent(type, bt!!.getState())
            GlobalEventType.DEVICE_DISCOVERY_FINISHED -> channel.sendEvent(type, payload)
            GlobalEventType.DEVICE_DISCOVERY_STARTED -> channel.sendEvent(type, payload)
            GlobalEventType.MTU_CHANGE -> channel.sendEvent(type, payload)
            else -> pass
        }
    }

    companion object {
        /**
         * These shared instances carry no payload, so the delegate receives null.
         */
        val DISCOVERY_STARTED = BtGlobalEvent(GlobalEventType.DEVICE_DISCOVERY_STARTED)
        val DISCOVERY_FINISHED = BtGlobalEvent(GlobalEventType.DEVICE_DISCOVERY_FINISHED)
        fun stateChanged(bt: BluetoothClassicDelegate) = BtGlobalEvent(GlobalEventType.STATE_CHANGE)
            .apply { this.bt = bt }
    }
}
