/*
 * Pairs an event type with an optional payload and forwards it to an EventChannelDelegate. Only
 * NOTIFY_VALUE_CHANGE is sent; any other type is dropped without error. The factory builds that
 * event for a characteristic update and stores the UUIDs as UUID objects, not strings.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import com.nortarix.rn_peripherals.EventChannelDelegate
import com.nortarix.rn_peripherals.EventType
import java.util.UUID

class SubscriptionEvent ( private val type: EventType, private val payload: Map<String, Any>? = null ) {
	suspend fun sendEvent ( channel: EventChannelDelegate ) {
		when ( type ) {
			EventType.NOTIFY_VALUE_CHANGE -> { channel.sendEvent( type, payload )
			}
			else -> {}
		}
	}
	companion object {
		fun updatedValue (deviceUuid: String, serviceUuid: UUID, characteristicUuid: UUID, value: String ) =
				SubscriptionEvent (
						EventType.NOTIFY_VALUE_CHANGE,
						mapOf(
								"deviceUuid" to deviceUuid,
								"serviceUuid" to serviceUuid,
								"characteristicUuid" to characteristicUuid,
								"value" to value,
						)
				)
	}
}
