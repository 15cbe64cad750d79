/*
 * Exposes Bluetooth classic operations to JavaScript as the "RNPBluetooth" native module by
 * holding at most one PeripheralInterface, built with a BluetoothClassicDelegate on the first init
 * call. Every later bridge method hands its arguments and the JavaScript promise straight to that
 * interface. If init has not run, getState resolves the UNINITIALIZED state name, and each other
 * method except init rejects with PeripheralException.UNINITIALIZED. The top-level extension
 * getters read named entries from an options map and throw a PeripheralException when an entry has
 * the wrong type or format.
 */
package com.nortarix.rn_peripherals.bluetooth

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.PeripheralInterface
import com.nortarix.rn_peripherals.RnpState
import com.nortarix.rn_peripherals.utilities.decodedAsBase64
import com.nortarix.rn_peripherals.utilities.failWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RNPBluetoothModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Null until the first init call; the shown code never clears it, so once set it serves every
     * later call.
     */
    private var peripheralInterface: PeripheralInterface? = null;

    override fun getName(): String {
        return "RNPBluetooth";
    }

    @ReactMethod fun init(promise: Promise) {
        val existing = this.peripheralInterface;
        if (existing != null) {
            Log.i("BTC", "init -- already init");
            // A repeated init keeps the existing interface and only reports its current state, so
            // calling init twice is harmless.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val state = existing.delegate.getState();
                    // The delegate state is cast to a map and only its "state" entry is resolved,
                    // so JavaScript gets null if that key is missing. A PeripheralException
                    // rejects as-is; any other throwable is wrapped first.
                    @Suppress("UNCHECKED_CAST") promise.resolve((state as Map<String, Any>)["state"]);
                }
                catch (e: PeripheralException) { promise.failWith(e); }
                catch (e: Throwable) { promise.failWith(PeripheralException.from(e)); }
            }
            return
        }
        Log.i("BTC", "init");
        // The delegate is built through a factory lambda that receives a value from
        // PeripheralInterface, which also gets this module's name.
        val pi = PeripheralInterface({ BluetoothClassicDelegate(it, reactContext) }, reactContext, name);
        // Stored before the coroutine runs, so calls made while the first getState is pending
        // already find the interface.
        this.peripheralInterface = pi;
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val state = pi.delegate.getState();
                @Suppress("UNCHECKED_CAST") promise.resolve((state as Map<String, Any>)["state"]);
            }
            catch (e: PeripheralException) { promise.failWith(e); }
            catch (e: Throwable) { promise.failWith(PeripheralException.from(e)); }
        }
    }

    @ReactMethod fun getState(promise: Promise) {
        Log.i("BTC", "getState");
        val p = this.peripheralInterface;
        if (p != null) {
            p.getState(promise);
            return;
        }
        // Unlike the other forwarding methods, an uninitialized module resolves here instead of
        // rejecting.
        promise.resolve(RnpState.UNINITIALIZED.name);
    }

    /**
     * Each forwarding method passes the promise on, so resolving or rejecting it is left to
     * PeripheralInterface.
     */
    @ReactMethod fun discoverDevices(opts: ReadableMap, promise: Promise) {
        Log.i("BTC", "discoverDevices");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.discoverDevices(opts, promise);
    }

    @ReactMethod fun cancelDiscovery(channel: String, promise: Promise) {
        Log.i("BTC", "cancelDiscovery");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.cancelDiscovery(channel, promise);
    }

    @ReactMethod fun connect(opts: ReadableMap, promise: Promise) {
        Log.i("BTC", "connect");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.connect(opts, promise);
    }

    @ReactMethod fun disconnect(handle: String, promise: Promise) {
        Log.i("BTC", "disconnect");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.disconnect(handle, promise);
    }

    @ReactMethod fun ping(opts: ReadableMap, promise: Promise) {
        Log.i("BTC", "ping");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.ping(opts, promise);
    }

    @ReactMethod fun send(opts: ReadableMap, promise: Promise) {
        Log.i("BTC", "send");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.send(opts, promise);
    }

    @ReactMethod fun subscribe(opts: ReadableMap, promise: Promise) {
        Log.i("BTC", "subscribe");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.subscribe(opts, promise);
    }

    @ReactMethod fun unsubscribe(channel: String, promise: Promise) {
        Log.i("BTC", "unsubscribe");
        val p = this.peripheralInterface;
        if (p == null) {
            promise.failWith(PeripheralException.UNINITIALIZED);
            return;
        }
        p.unsubscribe(channel, promise);
    }
}

/**
 * A missing or null entry yields null, but a present non-string value such as 42 throws an
 * invalid-type error.
 */
@get:Throws(PeripheralException::class)
val Map<String, Any>.deviceUuid: String?
    get() = if (null != this["deviceUuid"]) ((this["deviceUuid"] as? String) ?: throw PeripheralException.invalidParameterType("deviceUuid", "string")) else null;

@get:Throws(PeripheralException::class)
val Map<String, Any>.behavior: Behavior?
    get() {
    // A missing entry returns null, and a non-string value throws an invalid-type error.
    val n = (this["behavior"] ?: return null) as? String ?: throw PeripheralException.invalidParameterType("behavior", "String : READ|WRITE");
    // Matching is exact and case-sensitive against the enum names, so "read" fails with a format
    // error.
    return Behavior.values().find { it.name == n } ?: throw PeripheralException.invalidParameterFormat("behavior", "READ|WRITE")
}

@get:Throws(PeripheralException::class)
val Map<String, Any>.base64Value: String?
    get() {
    val v = (this["value"] ?: return null) as? String ?: throw PeripheralException.invalidParameterType("value", "String : {BASE64}");
    // Decoding only validates the format; the original string is returned.
    try {
        // Any exception from decoding becomes an invalid-format error for "value".
        v.decodedAsBase64();
    }
    catch (_: Exception) {
        throw PeripheralException.invalidParameterFormat("value", "{BASE64}");
    }
    return v;
}
