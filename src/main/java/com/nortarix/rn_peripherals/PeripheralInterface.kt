/*
 * Bridges React Native promise calls to a PeripheralInterfaceDelegate. Each public method launches
 * a coroutine on Dispatchers.Main and awaits the delegate. It resolves the promise with a freshly
 * generated UUID handle or channel, or rejects it with a PeripheralException; other throwables are
 * wrapped by from. Discoveries, connections and subscriptions are tracked in sets and maps, so
 * later cancel, disconnect and unsubscribe calls can check the id they receive. Each of those
 * operations also arms a delayed child coroutine that tears it down when its timeout elapses.
 * Events return through EventEmitter, which tags them with a channel and ends them with END, and
 * through GlobalEmitter for channel-less events, both under the single eventName.
 */
package com.nortarix.rn_peripherals

import android.util.Log
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.nortarix.rn_peripherals.utilities.failWith
import com.nortarix.rn_peripherals.utilities.sendEvent
import com.nortarix.rn_peripherals.utilities.toMap
import com.nortarix.rn_peripherals.utilities.toReactWritableMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Equals the type string that EventEmitter.closeChannel sends as a channel's final event.
 */
const val CLOSE_EVENT = "END"
const val MAX_DISCOVERY_PERIOD = 60.0 * 1000.0

/**
 * delegateFactory receives a GlobalEmitter, so the delegate can emit channel-less events from
 * construction on.
 */
class PeripheralInterface(delegateFactory: (GlobalEventDelegate) -> PeripheralInterfaceDelegate, val reactContext: ReactApplicationContext, val eventName: String) {
    val delegate: PeripheralInterfaceDelegate

    /**
     * Ids handed to JavaScript and not yet released by it; the cancel methods remove from these
     * first and reject any id not found.
     */
    private val unclosedConnectionHandles = mutableSetOf<String>()
    private val unclosedDiscoveryChannels = mutableSetOf<String>()
    private val unclosedSubscriptionChannels = mutableSetOf<String>()

    @JvmField
    internal var activeDiscovery: EventChannelDelegate? = null
    @JvmField
    internal val connections = mutableMapOf<String, Any>()
    @JvmField
    internal var subscriptions = mutableMapOf<String, EventChannelDelegate>()

    init {
        // The delegate must exist before it is registered as a lifecycle listener on the next
        // line.
        this.delegate = delegateFactory(GlobalEmitter())

        reactContext.addLifecycleEventListener(delegate)
        // Only bridge destruction is logged; idle and busy transitions are ignored.
        val listener = object : NotThreadSafeBridgeIdleDebugListener {
            override fun onTransitionToBridgeIdle() {
            }
            override fun onTransitionToBridgeBusy() {
            }
            override fun onBridgeDestroyed() {
                Log.i(TAG, "onBridgeDestroyed")
            }
        }
        reactContext.catalystInstance.addBridgeIdleDebugListener(listener)
    }

    fun getState(promise: Promise) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val result = delegate.getState()
                promise.resolve(toReactWritableMap(result))
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    fun discoverDevices(opts: ReadableMap, promise: Promise) {
        val options = opts.toMap()
        val channel = UUID.randomUUID().toString()
        val eventEmitter = EventEmitter(channel)
        // The default is 60000 ms. A value of 2500.7 becomes 2500 ms, and a non-numeric value
        // keeps the default.
        var timeout = 1000L * 60L

        if (options.containsKey("timeout")) {
            try {
                timeout = options["timeout"].toString().toDouble().toLong()
            } catch (e: NumberFormatException) {
                // do nothing
            }
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The check and the assignment run with no suspension between them on the main
                // thread, so two overlapping calls cannot both pass.
                if (activeDiscovery != null) throw PeripheralException.custom("in `discoverDevices` discovery is already running")
                activeDiscovery = eventEmitter
                launch {
                    delay(timeout)
                    activeDiscovery?.let {
                        // Skips the timeout when this discovery already ended and a newer one,
                        // with another channel, now occupies the slot.
                        if (channel != it.channel) return@launch
                        activeDiscovery = null
                        delegate.cancelDiscovery(channel)
                        it.closeChannel()
                    }
                }

                delegate.discoverDevices(options, eventEmitter)
                // The channel is recorded and returned only after the delegate accepts the
                // options, so a failed start never exposes the id.
                unclosedDiscoveryChannels.add(channel)
                promise.resolve(channel)
            } catch (e: PeripheralException) {
                endFailedDiscovery(eventEmitter)
                promise.failWith(e)
            } catch (t: Throwable) {
                endFailedDiscovery(eventEmitter)
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    /**
     * Ends, at both levels, the discovery that a failed discoverDevices call started, so the next
     * call can start. A call refused because another discovery runs leaves that one alone.
     */
    private suspend fun endFailedDiscovery(eventEmitter: EventEmitter) {
        if (activeDiscovery !== eventEmitter) return
        activeDiscovery = null
        delegate.cancelDiscovery(eventEmitter.channel)
    }

    fun cancelDiscovery(channel: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Unknown or already cancelled ids reject. A known channel whose discovery already
                // timed out resolves without calling the delegate.
                if (unclosedDiscoveryChannels.remove(channel) == false) throw PeripheralException.UNKNOWN_DISCOVERY_CHANNEL

                activeDiscovery?.let {
                    if (it.channel == channel) {
                        activeDiscovery = null
                        delegate.cancelDiscovery(channel)
                        it.closeChannel()
                    }
                }

                promise.resolve(null)
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    fun connect(opts: ReadableMap, promise: Promise) {
        val options = opts.toMap()
        val handle = UUID.randomUUID().toString()
        // Same timeout default and parsing as discoverDevices.
        var timeout = 1000L * 60L

        if (options.containsKey("timeout")) {
            try {
                timeout = options["timeout"].toString().toDouble().toLong()
            } catch (e: NumberFormatException) {
                // do nothing
            }
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The timer starts before connecting, so the timeout counts from the call. If
                // connect fails, no entry is added and the timer does nothing.
                launch {
                    delay(timeout)

                    if (connections.remove(handle) != null) delegate.disconnect(handle)
                }

                delegate.connect(options, handle)
                // The stored value is only a marker; only the key's presence is ever checked.
                connections[handle] = opts
                unclosedConnectionHandles.add(handle)

                promise.resolve(handle)
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    fun disconnect(handle: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // An unknown handle rejects. A handle whose connection already timed out is
                // accepted and resolves without calling the delegate.
                if (unclosedConnectionHandles.remove(handle) == false) throw PeripheralException.UNKNOWN_CONNECTION_HANDLE

                if (connections.remove(handle) != null) delegate.disconnect(handle)

                promise.resolve(null)
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    fun ping(opts: ReadableMap, promise: Promise) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                delegate.ping(opts.toMap())

                promise.resolve(null)
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    /**
     * Opens a connection just for this request under a fresh handle, sends, then disconnects on
     * success or failure. A 10-second timer disconnects if send is still pending.
     */
    fun send(opts: ReadableMap, promise: Promise) {
        Log.i(TAG, "pi :: send called")
        val params = opts.toMap()
        val handle = UUID.randomUUID().toString()

        GlobalScope.launch(Dispatchers.Main) {
            try {
                delegate.connect(params, handle)
                connections[handle] = "connected"

                // The inner try means cleanup disconnects only after connect succeeded; a failed
                // connect falls to the outer catch with nothing to close.
                try {
                    launch {
                        delay(1000L * 10L)

                        if (connections.remove(handle) != null) delegate.disconnect(handle)
                    }

                    val result = delegate.send(params)

                    promise.resolve(toReactWritableMap(result))

                    if (connections.remove(handle) != null) delegate.disconnect(handle)
                } catch (e: PeripheralException) {
                    promise.failWith(e)

                    if (connections.remove(handle) != null) delegate.disconnect(handle)
                } catch (t: Throwable) {
                    promise.failWith(PeripheralException.from(t))

                    if (connections.remove(handle) != null) delegate.disconnect(handle)
                }
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    /**
     * Like send, this opens a dedicated connection. The emitter carries its handle, so closing the
     * channel also disconnects it.
     */
    fun subscribe(opts: ReadableMap, promise: Promise) {
        Log.i(TAG, "SUBSCRIBE CALLED!!")
        val params = opts.toMap()
        val handle = UUID.randomUUID().toString()
        var timeout = 1000L * 60L
        if (params.containsKey("timeout")) {
            try {
                timeout = params["timeout"].toString().toDouble().toLong()
            } catch (e: NumberFormatException) {
                // do nothing
            }
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                delegate.connect(params, handle)
                connections[handle] = "connected"

                try {
                    val channel = UUID.randomUUID().toString()
                    val eventEmitter = EventEmitter(channel, handle)

                    launch {
                        // After the timeout, only a channel still in subscriptions is torn down.
                        // If unsubscribe throws, an UNEXPECTED global event reports it and the
                        // channel is still closed, sending END and disconnecting.
                        delay(timeout)

                        val eventChannel = subscriptions.remove(channel)
                        eventChannel ?: return@launch

                        try {
                            delegate.unsubscribe(channel)
                        } catch (t: Throwable) {
                            Log.i(TAG, "error in subscribe timeout: $t")
                            GlobalEmitter().sendEvent(
                                GlobalEventType.UNEXPECTED,
                                mapOf("error" to t.toString(), "operation" to "unsubscribe from timeout")
                            )
                        }
                        eventChannel.closeChannel()
                    }

                    delegate.subscribe(params, eventEmitter)

                    // Recorded only after delegate.subscribe succeeds, so after a failed subscribe
                    // the timer finds nothing.
                    unclosedSubscriptionChannels.add(channel)
                    subscriptions[channel] = eventEmitter

                    promise.resolve(channel)
                } catch (e: PeripheralException) {
                    promise.failWith(e)
                    // A failed subscribe releases the dedicated connection right away rather than
                    // waiting for the timeout.
                    delegate.disconnect(handle)
                } catch (t: Throwable) {
                    promise.failWith(PeripheralException.from(t))
                    delegate.disconnect(handle)
                }
            } catch (e: PeripheralException) {
                promise.failWith(e)
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))
            }
        }
    }

    fun unsubscribe(channel: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.Main) {
            var eventChannel: EventChannelDelegate? = null

            try {
                if (unclosedSubscriptionChannels.remove(channel) == false) throw PeripheralException.UNKNOWN_SUBSCRIPTION_HANDLE
                // If the timeout already removed the channel, the lambda resolves the promise and
                // the elvis return ends the coroutine without touching the delegate.
                eventChannel = subscriptions.remove(channel) ?: { promise.resolve(null); null }() ?: return@launch

                delegate.unsubscribe(channel)
                // If unsubscribe throws, the catch blocks still close the channel, so END is sent
                // and the connection released.
                eventChannel.closeChannel()

                promise.resolve(null)
            } catch (e: PeripheralException) {
                promise.failWith(e)

                eventChannel?.closeChannel()
            } catch (t: Throwable) {
                promise.failWith(PeripheralException.from(t))

                eventChannel?.closeChannel()
            }
        }
    }

    /**
     * handle is set only for subscriptions, binding the connection's lifetime to this channel.
     */
    inner class EventEmitter(override var channel: String, private val handle: String? = null): EventChannelDelegate {
        private var closed = false

        override fun sendEvent(eventType: EventType, payload: Map<String, Any?>?) {
            // Events sent after closeChannel are dropped.
            if (closed) return

            // Emitted as {channel, type, payload} under eventName, with payload omitted when null.
            val payloadMap = mutableMapOf<String, Any>("channel" to channel, "type" to eventType.name)
            if (payload != null) payloadMap["payload"] = payload

            sendEvent(reactContext, eventName, payloadMap)
        }

        override suspend fun closeChannel() {
            // A second close sends no second END and no extra disconnect.
            if (closed) return

            handle?.let {
                // Disconnects only if no timeout or disconnect call claimed the handle first.
                if (connections.remove(it) != null) delegate.disconnect(it)
            }

            val payloadMap = mutableMapOf<String, Any>("channel" to channel, "type" to "END")
            sendEvent(reactContext, eventName, payloadMap)

            closed = true
        }
    }

    inner class GlobalEmitter: GlobalEventDelegate {
        override fun sendEvent(eventType: GlobalEventType, payload: Map<String, Any?>?) {
            // Carries no channel key, unlike EventEmitter payloads.
            val payloadMap = mutableMapOf<String, Any>("type" to eventType.name)
            if (payload != null) payloadMap["payload"] = payload

            sendEvent(reactContext, eventName, payloadMap)
        }
    }

    companion object {
        private const val TAG = "PeripheralInterface"
    }
}
