/*
 * Connects Android's Bluetooth Classic adapter to the PeripheralInterfaceDelegate calls. It keeps
 * a map of known peripherals keyed by hardware address, plus a coarse RnpState. Construction reads
 * the adapter, the permission and the enabled flag, then seeds the map with bonded devices.
 * onHostResume registers the broadcast receiver, whose handlers update state, fill the map and
 * complete the deferreds of the one ActiveDiscovery. discoverDevices and cancelDiscovery suspend
 * on those deferreds, with two-second timers as fallbacks when the matching broadcast never
 * arrives, and state changes are reported to globalChannel as stateChanged events.
 */
package com.nortarix.rn_peripherals.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.nortarix.rn_peripherals.EventChannelDelegate
import com.nortarix.rn_peripherals.GlobalEventDelegate
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.PeripheralInterfaceDelegate
import com.nortarix.rn_peripherals.RnpState
import com.nortarix.rn_peripherals.utilities.pass
import com.nortarix.rn_peripherals.utilities.getRegularExpressionValue
import com.nortarix.rn_peripherals.utilities.getUUIDArray
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These aliases all name the same Map<String, Any> type and only label which call a map is passed
 * to or returned from.
 */
typealias StateReadableMap = Map<String, Any>
typealias DiscoverDevicesReadableMap = Map<String, Any>
typealias ConnectReadableMap = Map<String, Any>
typealias PingReadableMap = Map<String, Any>
typealias SendReadableMap = Map<String, Any>
typealias SendWriteableMap = Map<String, Any>
typealias SubscribeReadableMap = Map<String, Any>

/**
 * globalChannel receives adapter-wide stateChanged events; context supplies the Bluetooth system
 * service and is where the broadcast receiver is registered.
 */
class BluetoothClassicDelegate(val globalChannel: GlobalEventDelegate, private val context: Context) : PeripheralInterfaceDelegate {
    companion object {
        private const val TAG = "BluetoothModule"
    }

    // Holds one discovery run: the channel its device events go to and its filters. The deferreds
    // are completed by the receiver's DISCOVERY_STARTED and DISCOVERY_FINISHED handlers or by the
    // timeouts, and the started and finished flags let each timeout tell whether that already
    // happened.
    class ActiveDiscovery(val eventChannel: EventChannelDelegate, val deviceNameRegex: Pattern?, val serviceUuids: Set<UUID>) {
        val discoveryStarted = CompletableDeferred<Unit>()
        var started = false
        val discoveryFinished = CompletableDeferred<Unit>()
        var finished = false

        /**
         * The filters are not combined: a non-null name regex decides alone and the UUID set is
         * then ignored, and with neither filter every device matches. find() matches anywhere in
         * the name, so the pattern "HC" matches "HC-05"; a device without a name is tested as an
         * empty string.
         */
        fun matches(device: BluetoothDevice): Boolean {
            if (deviceNameRegex != null) {
                return deviceNameRegex.matcher(device.name ?: "").find()
            }

            // device.uuids can be null when no service records are cached; orEmpty() turns that
            // into a non-match instead of an exception.
            if (serviceUuids.isNotEmpty()) {
                // If [ANY] of the UUIDs in the [ActiveDiscovery.serviceUuids] list
                //   is found in the list of UUIDs on the device then
                //   consider the device to be a match
                return device.uuids.orEmpty().map { it.uuid }.intersect(serviceUuids).isNotEmpty()
            }

            return true
        }
    }

    // While this is non-null discoverDevices refuses to start another run, and only
    // cancelDiscovery sets it back to null, so a run that ends by broadcast still needs
    // cancelDiscovery before the next start.
    var activeDiscovery: ActiveDiscovery? = null
    // Keyed by BluetoothDevice.address. Entries come from init, bonded-device reporting,
    // ACTION_FOUND matches and ACTION_ACL_CONNECTED; none are removed here, so getState also lists
    // devices from earlier runs.
    var discoveredDevices = mutableMapOf<String, RNPBluetoothPeripheral>()

    // Replaced in init by UNSUPPORTED, UNAUTHORIZED, ON or OFF, and set to SCANNING when discovery
    // starts.
    var state = RnpState.UNINITIALIZED
    var btAdapter: BluetoothAdapter? = null
    // Set when onHostResume registers the receiver and cleared in onHostPause, so
    // unregisterReceiver is never called while nothing is registered.
    private var receiverRegistered: Boolean = false

    // Produces for example {"state": "ON", "devices": [...]}, with each known peripheral converted
    // by toWriteableMap.
    override suspend fun getState(): StateReadableMap {
        val devices = discoveredDevices.values.map { it.toWriteableMap() }

        return mapOf(
            "state" to this.state.name,
            "devices" to devices,
        )
    }

    // Rejects a second run, builds filters from opts, reports matching bonded devices, starts
    // adapter discovery, then suspends until discoveryStarted completes. It returns once scanning
    // has begun; ACTION_FOUND results keep arriving on eventChannel afterwards.
    override suspend fun discoverDevices(opts: DiscoverDevicesReadableMap, eventChannel: EventChannelDelegate) {
        coroutineScope {
            if (activeDiscovery != null) {
                throw PeripheralException.custom("in `discoverDevices` discovery is already running")
            }

            // activeDiscovery has already been checked above but is not yet assigned, so a missing
            // adapter leaves no run registered.
            val adapter = btAdapter ?: throw PeripheralException.custom("Bluetooth Adapter not available")
            // An absent "advertisementUuids" gives an empty set, meaning no UUID filter;
            // UUID.fromString throws on a malformed string before any run is registered.
            val serviceUuids = getUUIDArray("advertisementUuids", opts)?.map { UUID.fromString(it) }?.toSet() ?: setOf()
            val deviceNameRegex = getRegularExpressionValue("deviceNameRegex", opts)
            val discovery = ActiveDiscovery(eventChannel, deviceNameRegex, serviceUuids)
            // Stored before startDiscovery because the ACTION_FOUND handler drops devices when no
            // run is active.
            activeDiscovery = discovery

            // Bonded devices are reported as "discovered" before
            //  [BluetoothAdapter.startDiscovery] is called.
            // Note that the [ActiveDiscovery.matches] method above will
            //  still execute below preventing bonded devices from being
            //  found if they do not match the filters.
            val bonded = adapter.bondedDevices.filter { device ->
                discovery.matches(device)
            }

            for (addr in bonded) {
                // getOrPut reuses the entry already held for this address, so the same
                // RNPBluetoothPeripheral instance is reported instead of a new one.
                val device = discoveredDevices.getOrPut(addr.address) {
                    RNPBluetoothPeripheral(addr, this@BluetoothClassicDelegate)
                }
                // Store the peripheral in [this.discoveredDevices] explicitly.
                discoveredDevices[addr.address] = device

                // Bonded matches reach eventChannel before startDiscovery is called, so callers
                // see them ahead of any ACTION_FOUND results.
                DiscoveryChannelEvent.deviceFound(device).sendEvent(eventChannel)
            }

            // Whether scanning really began is learned from ACTION_DISCOVERY_STARTED, not from
            // this call's return value.
            adapter.startDiscovery()

            // Fallback for a missing ACTION_DISCOVERY_STARTED broadcast. The flag check leaves an
            // already-started run alone, and await() below rethrows the timeout exception. It is
            // cancelled once the run has started, so the call returns on the broadcast.
            val startTimeout = launch(Dispatchers.Main) {
                delay(2_000)
                // If cancelDiscovery has cleared activeDiscovery in the meantime, the ?. calls
                // make this do nothing.
                if (!(activeDiscovery?.started ?: false)) {
                    activeDiscovery?.discoveryStarted?.completeExceptionally(
                        PeripheralException.custom("timeout waiting for discovery to start")
                    )
                }
            }

            // On timeout this throws the PeripheralException out of discoverDevices;
            // activeDiscovery stays set, so cancelDiscovery with the same channel is what clears
            // it.
            discovery.discoveryStarted.await()
            // coroutineScope waits for all of its children, so without this cancel the call would
            // be held for the rest of the two seconds.
            startTimeout.cancel()
            BtGlobalEvent.stateChanged(this@BluetoothClassicDelegate).sendEvent(globalChannel)
        }
    }

    // Only the channel that started the current run may cancel it; a mismatch, including having no
    // active run, is logged and ignored. Otherwise it stops the adapter, waits for
    // discoveryFinished, clears activeDiscovery and sets state to ON.
    override suspend fun cancelDiscovery(channel: String) {
        coroutineScope {
            if (channel != activeDiscovery?.eventChannel?.channel) {
                Log.i("BTC", "UNEXPECTED -- cancelDiscovery called with unknown channel")
                return@coroutineScope
            }

            val adapter = btAdapter ?: run {
                Log.i("BTC", "UNEXPECTED -- cancelDiscovery called when Bluetooth Adapter not available")
                return@coroutineScope
            }

            // After this call, the receiver's ACTION_DISCOVERY_FINISHED handler is what completes
            // discoveryFinished.
            adapter.cancelDiscovery()

            // If ACTION_DISCOVERY_FINISHED never arrives, this completes the run after 2 seconds
            // so the await below cannot hang. It skips a run that has finished or been replaced,
            // and is cancelled once the await returns.
            val finishTimeout = launch(Dispatchers.Main) {
                delay(2_000)

                activeDiscovery?.let {
                    // Don't do anything if the channel has already changed or we're done
                    if (channel != it.eventChannel.channel || it.finished) return@launch

                    Log.e("BTC", "timeout waiting for cancelDiscovery to finish")
                    it.discoveryFinished.complete(Unit)
                    it.finished = true
                }
            }

            Log.i("BTC", "awaiting cancel to complete")
            // If the run already ended by broadcast, discoveryFinished is already complete and
            // this returns at once.
            activeDiscovery?.discoveryFinished?.await()
            finishTimeout.cancel()
            // Cleanup the handler so it can be replaced
            activeDiscovery = null
            Log.i("BTC", "cancel completed")
            // Set directly to ON, the same value the DISCOVERY_FINISHED handler sets.
            state = RnpState.ON
            BtGlobalEvent.stateChanged(this@BluetoothClassicDelegate).sendEvent(globalChannel)
        }
    }

    // Looks up a peripheral already in discoveredDevices, using the "deviceUuid" value as its
    // address; handle is not used here. An address never seen through init, discovery or an ACL
    // connection gives the "not found" error.
    override suspend fun connect(
        opts: ConnectReadableMap,
        handle: String,
    ) {
        val deviceUuid = opts.deviceUuid ?: throw PeripheralException.missingParameter("deviceUuid")
        val device: RNPBluetoothPeripheral = discoveredDevices[deviceUuid]
            ?: throw PeripheralException.custom("in call to `connect($deviceUuid)` device was not found")

        // stateChanged is sent only after connect() returns; if it throws, no event goes out.
        device.connect()
        BtGlobalEvent.stateChanged(this).sendEvent(globalChannel)
    }

    // Calls disconnect on every known peripheral, whatever the handle, and sends one stateChanged
    // for each call that returns true, so two disconnected devices give two events.
    override suspend fun disconnect(handle: String) {
        discoveredDevices.values.forEach { device ->
            if (device.disconnect()) {
                BtGlobalEvent.stateChanged(this).sendEvent(globalChannel)
            }
        }
    }

    override suspend fun ping(opts: PingReadableMap) {
        TODO("Not yet implemented")
    }

    // "deviceUuid" and "behavior" are required for both behaviors, but the base64 value only for
    // WRITE; READ gets the value or an empty string. The result of read or write is returned under
    // "data".
    override suspend fun send(opts: SendReadableMap): SendWriteableMap {
        val deviceUuid = opts.deviceUuid ?: throw PeripheralException.missingParameter("deviceUuid")
        val data = opts.base64Value
        val behavior = opts.behavior ?: throw PeripheralException.missingParameter("behavior")

        val device = this.discoveredDevices[deviceUuid]
            ?: throw PeripheralException.custom("device not found")

        return mapOf(
            "data" to when (behavior) {
                Behavior.READ -> device.read(data ?: "")
                Behavior.WRITE -> device.write(data ?: throw PeripheralException.missingParameter("value"))
            }
        )
    }

    override suspend fun subscribe(opts: SubscribeReadableMap, eventChannel: EventChannelDelegate) {
        throw PeripheralException.NOT_YET_IMPLEMENTED
    }

    override suspend fun unsubscribe(channel: String) {
        throw PeripheralException.NOT_YET_IMPLEMENTED
    }

    // Context-registered receivers are called on the main thread. Branches that touch shared
    // fields post their work with GlobalScope.launch(Dispatchers.Main), so it runs after onReceive
    // returns.
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // The ERROR default shows as "IDK" and leaves state unchanged.
                    val btAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    val btAdapterStateName = when (btAdapterState) {
                        BluetoothAdapter.STATE_OFF -> "OFF"
                        BluetoothAdapter.STATE_TURNING_ON -> "TURNING_ON"
                        BluetoothAdapter.STATE_ON -> "ON"
                        BluetoothAdapter.STATE_TURNING_OFF -> "TURNING_OFF"
                        else -> "IDK"
                    }
                    // Reference the "resume" behavior for logic changes

                    Log.i("BTC", "ACTION_STATE_CHANGED to: $btAdapterStateName")
                    GlobalScope.launch(Dispatchers.Main) {
                        state = when (btAdapterState) {
                            BluetoothAdapter.STATE_ON -> RnpState.ON
                            // TURNING_ON counts as OFF, so state becomes ON only with STATE_ON;
                            // onHostResume uses the same mapping.
                            BluetoothAdapter.STATE_TURNING_ON -> RnpState.OFF
                            BluetoothAdapter.STATE_OFF -> RnpState.OFF
                            BluetoothAdapter.STATE_TURNING_OFF -> RnpState.OFF
                            else -> state
                        }
                        BtGlobalEvent.stateChanged(this@BluetoothClassicDelegate).sendEvent(
                            globalChannel
                        )
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        // With no active run the ?. calls do nothing, yet state still becomes
                        // SCANNING for a start not made through discoverDevices.
                        activeDiscovery?.started = true
                        activeDiscovery?.discoveryStarted?.complete(Unit)
                        state = RnpState.SCANNING
                        Log.i("BTC", "ACTION_DISCOVERY_STARTED")
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        // The finished flag lets the timeout in cancelDiscovery skip a run that
                        // already ended.
                        activeDiscovery?.finished = true
                        activeDiscovery?.discoveryFinished?.complete(Unit)
                        state = RnpState.ON
                        Log.i("BTC", "ACTION_DISCOVERY_FINISHED")
                    }
                }
                BluetoothDevice.ACTION_FOUND -> {
                    // Intents without the device extra are dropped before anything is launched.
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    Log.i("BTC", "ACTION_FOUND for: ${device.name ?: ""}")

                    GlobalScope.launch(Dispatchers.Main) {
                        // Devices found while no run is active are not added to discoveredDevices.
                        val discovery = activeDiscovery ?: return@launch
                        if (discovery.matches(device)) {
                            // getOrPut keeps a single entry when the same address is found again,
                            // but deviceFound is still sent every time.
                            val rnpDevice = discoveredDevices.getOrPut(device.address) {
                                RNPBluetoothPeripheral(device, this@BluetoothClassicDelegate)
                            }
                            
                            Log.i("BTC", "action_found device ${device.name} with address: ${device.address}")

                            // Goes to the channel of the run captured above, not to a run started
                            // later.
                            DiscoveryChannelEvent.deviceFound(rnpDevice).sendEvent(discovery.eventChannel)
                            BtGlobalEvent.stateChanged(this@BluetoothClassicDelegate).sendEvent(globalChannel)
                        }
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    Log.i("BTC", "ACTION_ACL_CONNECTED for: ${device.name ?: ""}")

                    GlobalScope.launch(Dispatchers.Main) {
                        // A device that connects without having been discovered still gets an
                        // entry, so later connect and send calls can find it by address.
                        if (discoveredDevices[device.address] == null) {
                            discoveredDevices[device.address] = RNPBluetoothPeripheral(device, this@BluetoothClassicDelegate)
                        }

                        BtGlobalEvent.stateChanged(this@BluetoothClassicDelegate).sendEvent(globalChannel)
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    Log.i("BTC", "ACTION_ACL_DISCONNECTED for: ${device.name ?: ""}")
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    // This local state shadows the delegate's state field; the bond change is only
                    // logged.
                    val state = when {
                        device.bondState == BluetoothDevice.BOND_BONDED -> "Bonded"
                        device.bondState == BluetoothDevice.BOND_BONDING -> "Bonding"
                        else -> "None"
                    }
                    Log.i("BTC", "ACTION_BOND_STATE_CHANGED for: ${device.name ?: ""} to: $state")
                }
                // An intent without an action is ignored.
                null -> pass
                else -> {
                    Log.i("BTC", "Unknown intent action: ${intent?.action!!}")
                }
            }
        }
    }

    // Without ACCESS_FINE_LOCATION, state is UNAUTHORIZED even when the adapter is enabled. Bonded
    // devices are loaded in every case except a missing adapter.
    init {
        Log.i(TAG, "init");
        // as? turns a missing or unexpected service into null, which leads to UNSUPPORTED.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        btAdapter = manager?.adapter
        if (btAdapter == null) {
            Log.i(TAG, "no default adapter")
            state = RnpState.UNSUPPORTED
        } else {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            {
                if (btAdapter?.isEnabled == true) {
                    Log.i(TAG, "adapter is enabled!!!")
                    state = RnpState.ON
                } else {
                    Log.i(TAG, "adapter is not enabled!!!")
                    state = RnpState.OFF
                }
            } else {
                Log.i(TAG, "permission check failed")
                state = RnpState.UNAUTHORIZED
            }

            btAdapter!!.bondedDevices.forEach { device ->
                discoveredDevices[device.address] = RNPBluetoothPeripheral(device, this)
            }
        }
    }

    // Registers the receiver for seven actions, one IntentFilter each, then re-reads
    // adapter.state, since broadcasts sent while paused were not received. With no adapter it
    // returns after registering and sends no event.
    override fun onHostResume() {
        GlobalScope.launch(Dispatchers.Main) {
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED))
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED))
            context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            receiverRegistered = true

            val adapter = btAdapter ?: return@launch
            val btAdapterStateName = when (adapter.state) {
                BluetoothAdapter.STATE_OFF -> "OFF"
                BluetoothAdapter.STATE_TURNING_ON -> "TURNING_ON"
                BluetoothAdapter.STATE_ON -> "ON"
                BluetoothAdapter.STATE_TURNING_OFF -> "TURNING_OFF"
                else -> "IDK"
            }

            Log.i("BTC", "onHostResume with adapter state: $btAdapterStateName")

            // Here an earlier UNAUTHORIZED or SCANNING is replaced by ON or OFF whenever the
            // adapter reports one of these four states.
            state = when (adapter.state) {
                BluetoothAdapter.STATE_ON -> RnpState.ON
                BluetoothAdapter.STATE_TURNING_ON -> RnpState.OFF
                BluetoothAdapter.STATE_OFF -> RnpState.OFF
                BluetoothAdapter.STATE_TURNING_OFF -> RnpState.OFF
                else -> state
            }

            BtGlobalEvent.stateChanged(this@BluetoothClassicDelegate).sendEvent(globalChannel)
        }
    }

    // unregisterReceiver removes every filter registered for this receiver at once; the flag keeps
    // a second pause from calling it again.
    override fun onHostPause() {
        GlobalScope.launch(Dispatchers.Main) {
            Log.i("BTC", "onHostPause")
            if (receiverRegistered) {
                context.unregisterReceiver(broadcastReceiver)
                receiverRegistered = false
            }
        }
    }

    override fun onHostDestroy() {
        Log.i("BTC", "onHostDestroy")
    }
}
