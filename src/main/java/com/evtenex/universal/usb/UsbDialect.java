/*
 * Contract for a source that lists the peripherals of one device family.
 */
package com.evtenex.universal.usb;

import java.util.Collection;

public interface UsbDialect<P extends IUsbPeripheral> {
    public Collection<P> discoverAll();
}
