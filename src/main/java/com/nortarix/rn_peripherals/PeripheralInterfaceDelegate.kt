/*
 * The contract for the backend that PeripheralInterface drives. Each suspend method performs one
 * operation, keyed by the handle or channel string the interface generated. It also listens for
 * host lifecycle events.
 */
package com.nortarix.rn_peripherals

import com.facebook.react.bridge.LifecycleEventListener

interface PeripheralInterfaceDelegate: LifecycleEventListener {
        suspend fun getState(): Map<String, Any>
        @Throws(PeripheralException::class)
        suspend fun send(opts: Map<String, Any>): Map<String, Any>
        @Throws(PeripheralException::class)
        suspend fun connect(opts: Map<String, Any>, handle: String)
        @Throws(PeripheralException::class)
        suspend fun subscribe(opts: Map<String, Any>, eventChannel: EventChannelDelegate)
        suspend fun disconnect(handle: String)
        @Throws(PeripheralException::class)
        suspend fun unsubscribe(channel: String)
        suspend fun ping(opts: Map<String, Any>)
        @Throws(PeripheralException::class)
        suspend fun discoverDevices(opts: Map<String, Any>, eventChannel: EventChannelDelegate)
        suspend fun cancelDiscovery(channel: String)

        /**
         * Empty defaults let implementers override only the lifecycle callbacks they need.
         */
        override fun onHostResume() {}
        override fun onHostPause() {}
        override fun onHostDestroy() {}
}
