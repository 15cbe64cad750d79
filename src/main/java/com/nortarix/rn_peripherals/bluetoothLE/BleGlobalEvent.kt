/*
 * Wraps a global event type and an optional payload, and forwards it to a GlobalEventDelegate.
 * Discovery and MTU events send their stored payload. A state change sends the state read from the
 * attached BluetoothLeDelegate at send time, not at creation. The other types send nothing.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import com.nortarix.rn_peripherals.GlobalEventDelegate
import com.nortarix.rn_peripherals.GlobalEventType
import com.nortarix.rn_peripherals.utilities.pass

internal class BleGlobalEvent(
  private val type: GlobalEventType, private val payload: Map<String, Any>? = null
) {
  companion object {
    /**
     * Sets ble through apply so the STATE_CHANGE branch in sendEvent has a delegate to query.
     */
    fun stateChanged(ble: BluetoothLeDelegate): BleGlobalEvent {
      return BleGlobalEvent(GlobalEventType.STATE_CHANGE).apply { this.ble = ble }
    }

    val DISCOVERY_STARTED = BleGlobalEvent(GlobalEventType.DEVICE_DISCOVERY_STARTED)
    val DISCOVERY_FINISHED = BleGlobalEvent(GlobalEventType.DEVICE_DISCOVERY_FINISHED)

    val UNEXPECTED = BleGlobalEvent(GlobalEventType.UNEXPECTED)
  }

  var ble: BluetoothLeDelegate? = null

  suspend fun sendEvent(channel: GlobalEventDelegate) {
    when (type) {
      GlobalEventType.DEVICE_DISCOVERY_STARTED, GlobalEventType.DEVICE_DISCOVERY_FINISHED -> {
        channel.sendEvent(type, payload)
      }

      GlobalEventType.STATE_CHANGE -> {
        channel.sendEvent(type, ble!!.getState())
      }

      GlobalEventType.MTU_CHANGE -> {
        channel.sendEvent(type, payload)
      }

      GlobalEventType.NAME_CHANGE, GlobalEventType.ERROR, GlobalEventType.RSSI_CHANGE, GlobalEventType.UNEXPECTED -> pass
    }
  }
}
