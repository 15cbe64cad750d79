/*
 * Carries a discovery event to an EventChannelDelegate; deviceFound snapshots the device's
 * toWritableMap at creation. sendEvent forwards only DEVICE_FOUND and ignores NOTIFY_VALUE_CHANGE.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import com.nortarix.rn_peripherals.EventChannelDelegate
import com.nortarix.rn_peripherals.EventType
import com.nortarix.rn_peripherals.utilities.pass

internal class DiscoveryChannelEvent(
  private val type: EventType,
  private val payload: Map<String, Any>? = null
) {
  fun sendEvent(channel: EventChannelDelegate) {
    when (type) {
      EventType.DEVICE_FOUND -> {
        channel.sendEvent(type, payload)
      }

      EventType.NOTIFY_VALUE_CHANGE -> pass
    }
  }

  companion object {
    fun deviceFound(device: BluetoothLeDevice): DiscoveryChannelEvent {
      return DiscoveryChannelEvent(EventType.DEVICE_FOUND, device.toWritableMap())
    }
  }
}
