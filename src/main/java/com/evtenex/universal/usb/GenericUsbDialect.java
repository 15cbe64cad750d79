/*
 * Turns the USB manager's current device list into GenericUsbPeripheral objects. It keeps one
 * object per device-list key across discovery passes, so per-device state such as connection and
 * permission survives repeated scans. Each call rebuilds the result list from the manager. It also
 * drops cached entries whose keys the manager no longer reports.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericUsbDialect implements UsbDialect<GenericUsbPeripheral> {
    private final UsbManager manager;
    private final ReactApplicationContext reactContext;
    /**
     * Keyed by the key from UsbManager.getDeviceList; an entry lives until a discovery pass no
     * longer sees that key.
     */
    private final HashMap<String, GenericUsbPeripheral> peripheralCache;

    public GenericUsbDialect(ReactApplicationContext reactContext, UsbManager manager) {
        this.reactContext = reactContext;
        this.manager = manager;
        this.peripheralCache = new HashMap<>();
    }
    public Collection<GenericUsbPeripheral> discoverAll() {
        List<GenericUsbPeripheral> peripherals = new LinkedList<>();
            
            // Without a manager nothing can be listed, so an empty list is returned and the cache
            // is left untouched.
            if (this.manager == null) {
                return peripherals;
            }
            
            HashMap<String, UsbDevice> devices = manager.getDeviceList();
            Set<String> aliveKeys = new HashSet<>();

            for (Map.Entry<String, UsbDevice> entry : devices.entrySet())
            {
                String key = entry.getKey();
                UsbDevice dev = entry.getValue();

                aliveKeys.add(key);

                GenericUsbPeripheral peripheral = peripheralCache.get(key);
                if (peripheral == null) {
                    // Only unseen keys get a new peripheral, which samples permission at
                    // construction; known keys reuse the cached object with its connection.
                    peripheral = new GenericUsbPeripheral(reactContext, manager, dev);
                    peripheralCache.put(key, peripheral);
                }

                peripherals.add(peripheral);
            }

            // Evicts peripherals of detached devices: a cache of {A, B} with only A present leaves
            // {A}, so a reattached B gets a fresh object.
            peripheralCache.keySet().retainAll(aliveKeys); // remove ghosts

            return peripherals;
    }
}
