/*
 * Receives a discovery run's printers, its error flag and elapsed milliseconds.
 */
package com.evtenex.universal.zebra;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.Collection;

public interface IDiscoveryCompleteCallback<P extends DiscoveredPrinter> {
	public void onDiscoveryComplete(Collection<P> printers, boolean error, long timeElapsed);
}
