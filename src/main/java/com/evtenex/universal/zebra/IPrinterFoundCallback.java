/*
 * Notified per printer found, with milliseconds elapsed since discovery began.
 */
package com.evtenex.universal.zebra;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

public interface IPrinterFoundCallback<P extends DiscoveredPrinter> {
	public void onPrinterFound(P printer, long timeElapsed);
}
