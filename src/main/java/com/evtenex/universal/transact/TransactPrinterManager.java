/*
 * Sends print requests from JavaScript to a printer chosen by the request's "interface" string.
 * Only "usb" is registered, backed by a ReactNativePrinter.
 */
package com.evtenex.universal.transact;

import android.content.Context;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class TransactPrinterManager extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Keys are the interface names that requests give, and the only entry is under "usb".
     */
    private HashMap<String, Printer> printers = new HashMap<String, Printer>();

    public TransactPrinterManager(ReactApplicationContext reactContext, Context context) {
        super(reactContext);

        printers.put("usb", new ReactNativePrinter(reactContext, context));
    }

    @ReactMethod
    public void print(ReadableMap details) {
        String interfaceType = details.getString("interface");
        Printer printer = printers.get(interfaceType);
        // A request whose interface has no registered printer is dropped silently, and no event
        // goes back to JavaScript.
        if (printer != null) {
            printer.print(details);
        }
    }

    @Override
    public String getName() {
        return "TransactManager";
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
