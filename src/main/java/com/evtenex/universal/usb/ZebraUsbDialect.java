/*
 * Lists attached Zebra printers through the Zebra SDK's USB discoverer and wraps each one as a
 * Zebra peripheral. The calling thread waits until discovery reports that it is complete.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.evtenex.universal.usb.zebra.ZebraUsbDiscoveryHandler;
import com.evtenex.universal.usb.zebra.ZebraUsbPeripheral;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ZebraUsbDialect implements UsbDialect<ZebraUsbPeripheral> {
    private final ReactApplicationContext reactContext;
    private final UsbManager manager;

    public ZebraUsbDialect(ReactApplicationContext reactContext, UsbManager manager) {
        this.reactContext = reactContext;
        this.manager = manager;
    }

    @Override
    public Collection<ZebraUsbPeripheral> discoverAll() {
        // Filled from the discovery callback and returned only after waitForComplete, so the
        // caller never sees a list that is still being filled.
        List<ZebraUsbPeripheral> foundZebraPrinters = new LinkedList<>();
        // Only the printers handed to the callback are used. The error flag and the elapsed time
        // are ignored.
        ZebraUsbDiscoveryHandler waitableHandler = new ZebraUsbDiscoveryHandler((printers, error, timeElapsed) -> {
            for (DiscoveredPrinterUsb printer : printers) {
                foundZebraPrinters.add(new ZebraUsbPeripheral(reactContext, printer));
            }
        });
        UsbDiscoverer.findPrinters(manager, waitableHandler);
        // findPrinters reports through the handler. This wait must follow it so the method does
        // not return before any printers arrive. An empty list means none were found.
        waitableHandler.waitForComplete();

        return foundZebraPrinters;
    }
}
