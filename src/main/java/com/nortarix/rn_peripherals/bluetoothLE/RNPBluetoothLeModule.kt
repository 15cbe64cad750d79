/*
 * Exposes BLE operations to React Native as promise-based methods under the module name
 * RNPBluetoothLE. init creates a single PeripheralInterface on its first call, with a
 * BluetoothLeDelegate built from the interface's event channel, and resolves with the delegate's
 * state. Later init calls reuse that interface. Every other method forwards to it; before init
 * they reject with UNINITIALIZED, except getState, which resolves with the UNINITIALIZED name.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.nortarix.rn_peripherals.GlobalEventDelegate
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.PeripheralInterface
import com.nortarix.rn_peripherals.RnpState
import com.nortarix.rn_peripherals.utilities.failWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RNPBluetoothLeModule(private val reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {
	/**
	 * Null until the first init. Each forwarding method checks it with ?. so that a call made
	 * before init fails its promise instead of throwing.
	 */
	private var peripheralInterface: PeripheralInterface? = null

	override fun getName() = "RNPBluetoothLE"

	@ReactMethod
	fun init(promise: Promise) {
		// A repeat init builds no second interface. It only re-reads the delegate's state and
		// returns early.
		peripheralInterface?.let {
			Log.i("BLE", "init -- already init")
			// State is read in a coroutine on the main dispatcher. If getState returns something
			// other than a Map, the cast throws, and the Throwable branch converts that error into
			// a PeripheralException.
			GlobalScope.launch(Dispatchers.Main) {
				try {
					promise.resolve((it.delegate.getState() as Map<*, *>)["state"])
				} catch(e: PeripheralException) {
					promise.failWith(e)
				} catch(e: Throwable) {
					promise.failWith(PeripheralException.from(e))
				}
			}
			return
		}

		// The interface is assigned before the state coroutine runs. Calls that arrive while that
		// coroutine is still pending therefore already find an initialized module.
		PeripheralInterface({ channel: GlobalEventDelegate -> BluetoothLeDelegate(channel, reactContext)}, reactContext, name).also { peripheralInterface = it }.let {
			GlobalScope.launch(Dispatchers.Main) {
				try {
					promise.resolve((it.delegate.getState() as Map<*, *>)["state"])
				} catch(e: PeripheralException) {
					promise.failWith(e)
				} catch(e: Throwable) {
					promise.failWith(PeripheralException.from(e))
				}
			}
		}
	}

	@ReactMethod
	fun getState(promise: Promise) = peripheralInterface?.getState(promise) ?: promise.resolve(RnpState.UNINITIALIZED.name)

	@ReactMethod
	fun discoverDevices(opts: ReadableMap, promise: Promise) = peripheralInterface?.discoverDevices(opts, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)

	@ReactMethod
	fun cancelDiscovery(channel: String, promise: Promise) = peripheralInterface?.cancelDiscovery(channel, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)

	@ReactMethod
	fun connect(opts: ReadableMap, promise: Promise) = peripheralInterface?.connect(opts, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)

	@ReactMethod
	fun disconnect(handle: String, promise: Promise) = peripheralInterface?.disconnect(handle, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)

	@ReactMethod
	fun ping(opts: ReadableMap, promise: Promise) = peripheralInterface?.ping(opts, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)

	@ReactMethod
	fun send(opts: ReadableMap, promise: Promise) {
		Log.i(name, "pi :: send called")
		peripheralInterface?.send(opts, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)
	}

	@ReactMethod
	fun subscribe(opts: ReadableMap, promise: Promise) = peripheralInterface?.subscribe(opts, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)

	@ReactMethod
	fun unsubscribe(channel: String, promise: Promise) = peripheralInterface?.unsubscribe(channel, promise) ?: promise.failWith(PeripheralException.UNINITIALIZED)
}

/**
 * Returns null only when deviceUuid is absent or null and mustExist is false. A missing required
 * key throws missingParameter, and a present non-string value, such as 5, throws
 * invalidParameterType.
 */
fun getDeviceUuid(jsObj: Map<String, Any?>, mustExist: Boolean = true): String? {
	return (jsObj["deviceUuid"]
		?: if (mustExist) throw PeripheralException.missingParameter("deviceUuid") else return null) as? String
		?: throw PeripheralException.invalidParameterType("deviceUuid", "string")
}
