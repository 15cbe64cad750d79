/*
 * Specializes the generic discovery handler for Zebra USB printers. It passes the completion
 * callback to the base class and gives a fixed one-second wait when no timeout is supplied.
 */
package com.evtenex.universal.usb.zebra;

import com.evtenex.universal.zebra.DiscoveryHandlerForInterface;
import com.evtenex.universal.zebra.IDiscoveryCompleteCallback;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;

public class ZebraUsbDiscoveryHandler extends DiscoveryHandlerForInterface<DiscoveredPrinterUsb> {
    private static final long DISCOVERY_TIMEOUT_MS = 1000;

    public ZebraUsbDiscoveryHandler(IDiscoveryCompleteCallback<DiscoveredPrinterUsb> onDiscoveryComplete) {
        super(onDiscoveryComplete);
    }

    public void waitForComplete() {
        this.waitForComplete(DISCOVERY_TIMEOUT_MS);
    }
}
