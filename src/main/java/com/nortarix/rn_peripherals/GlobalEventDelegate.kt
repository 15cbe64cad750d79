/*
 * Sink for events not tied to any channel, typed by GlobalEventType.
 */
package com.nortarix.rn_peripherals

interface GlobalEventDelegate {
    fun sendEvent(eventType: GlobalEventType, payload: Map<String, Any?>? = null)
}
