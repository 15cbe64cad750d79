/*
 * Registers the package with React Native. createNativeModules returns an RNPBluetoothModule and
 * an RNPBluetoothLeModule built on the given context.
 */
package com.nortarix.rn_peripherals

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.nortarix.rn_peripherals.bluetooth.RNPBluetoothModule
import com.nortarix.rn_peripherals.bluetoothLE.RNPBluetoothLeModule

class ReactNativePeripheralsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(RNPBluetoothModule(reactContext))
        modules.add(RNPBluetoothLeModule(reactContext))
        return modules
    }

    /**
     * No view managers; only native modules are exposed.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
