/*
 * Runs discovery across dialects and hands each found peripheral, one at a time and in dialect
 * order, to a caller-supplied consumer.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

public class UsbDialects {
    private final GenericUsbDialect generic;
    private final ZebraUsbDialect zebra;

    public UsbDialects(ReactApplicationContext context, UsbManager usbManager) {
        this.generic = new GenericUsbDialect(context, usbManager);
        this.zebra = new ZebraUsbDialect(context, usbManager);
    }

    /**
     * With the Zebra flag set, the Zebra dialect runs first and then the generic one. A device
     * reported by both reaches the consumer twice, once per dialect, because nothing is
     * deduplicated.
     */
    public void discoverAll(boolean useZebraSdk, DiscoveredPeripheralConsumer consumer) {
        List<UsbDialect<? extends IUsbPeripheral>> dialects = useZebraSdk
            ? Arrays.asList(zebra, generic)
            : Arrays.asList(generic);


        for (UsbDialect<? extends IUsbPeripheral> dialect : dialects) {
            for( IUsbPeripheral peripheral : dialect.discoverAll() )
            {
                consumer.accept(peripheral);
            }
        }
    }

    public interface DiscoveredPeripheralConsumer {
        void accept(IUsbPeripheral p );
    }
}
