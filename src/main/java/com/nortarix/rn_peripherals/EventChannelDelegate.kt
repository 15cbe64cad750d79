/*
 * Per-channel event sink that sends typed events and is closed once.
 */
package com.nortarix.rn_peripherals

interface EventChannelDelegate {
    fun sendEvent(eventType: EventType, payload: Map<String, Any?>? = null)
    suspend fun closeChannel()
    var channel: String
}
