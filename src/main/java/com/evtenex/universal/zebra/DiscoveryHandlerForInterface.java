/*
 * Collects the printers reported by Zebra SDK discovery and lets a caller block until discovery
 * ends. Each foundPrinter call appends to a shared list and fires the per-printer callback. Either
 * discoveryFinished or discoveryError hands that list to the completion callback and then releases
 * the latch that waitForComplete awaits.
 */
package com.evtenex.universal.zebra;

import android.util.Log;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DiscoveryHandlerForInterface<P extends DiscoveredPrinter> implements DiscoveryHandler {
	private static final String TAG = "DiscoveryHandlerForIfc";
	
	private final IPrinterFoundCallback<P> printerCallback;
	private final IDiscoveryCompleteCallback<P> discoveryCallback;
	private final long startTime;
	private final Collection<P> printers;
	private final CountDownLatch latch;
	private long lastDiscoverTime;
	
	public DiscoveryHandlerForInterface(IDiscoveryCompleteCallback<P> discoveryCallback) {
		startTime = System.currentTimeMillis();
		// The count of one means the first completion releases every waiter, and later countDown
		// calls have no effect.
		latch = new CountDownLatch(1);
		// A no-op callback lets foundPrinter call it unconditionally when the caller only wants
		// the completion result.
		printerCallback = (printer, timeElapsed)->{};
		this.discoveryCallback = discoveryCallback;
		printers = new LinkedList<>();
	}
	
	public DiscoveryHandlerForInterface(IPrinterFoundCallback<P> printerCallback, IDiscoveryCompleteCallback<P> discoveryCallback) {
		startTime = System.currentTimeMillis();
		latch = new CountDownLatch(1);
		this.printerCallback = printerCallback;
		this.discoveryCallback = discoveryCallback;
		printers = new LinkedList<>();
	}
	
	@Override
	public void foundPrinter(DiscoveredPrinter printer) {
		printers.add((P)printer);
		lastDiscoverTime = System.currentTimeMillis();
		// Elapsed time is measured from construction; for example, a handler built at 1000 ms that
		// finds a printer at 1350 ms reports 350.
		printerCallback.onPrinterFound((P) printer, lastDiscoverTime - startTime);
	}

	@Override
	public void discoveryFinished() {
		discoveryComplete(false);
	}

	@Override
	public void discoveryError(String message) {
		Log.e(TAG,"Error from Zebra: "+message);
		// The completion callback still receives the printers collected before the error, with
		// error set to true.
		discoveryComplete(true);
	}

	/**
	 * Synchronized, so two completion signals cannot run the completion callback concurrently.
	 */
	private synchronized void discoveryComplete(boolean error) {
		long finishTime = System.currentTimeMillis();
		discoveryCallback.onDiscoveryComplete(printers, error, finishTime - startTime);
		// Counting down only after the callback returns means waitForComplete resumes after the
		// completion callback has run.
		latch.countDown();
	}

	/**
	 * Blocks up to timeoutMillis. A timeout or interrupt is only logged, so the caller can't tell
	 * whether discovery completed. It holds no lock, so the completion path can run meanwhile.
	 */
	public void waitForComplete(long timeoutMillis) {
		try {
			boolean timedOut = !latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
			if (timedOut) {
				Log.e(TAG, "Zebra USB discovery timed out; other devices may have been missed");
			}
		} catch (InterruptedException ex) {
			Log.e(TAG, "Interrupted while waiting for discovery to complete", ex);
		}
	}
}
