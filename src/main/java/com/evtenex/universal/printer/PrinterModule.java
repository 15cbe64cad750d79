/*
 * Exposes printing to JavaScript as the "Printer" module. Each request goes to the one Printer
 * this module owns, and the PrintEvent it returns is turned into a promise result. STARTED
 * resolves with its name; every other outcome rejects with TAG as the code and the event name as
 * the message.
 */
package com.evtenex.universal.printer;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;

public class PrinterModule extends ReactContextBaseJavaModule {
    private String TAG = "PrinterModule";
    private Printer printer;

    public PrinterModule(ReactApplicationContext context) {
        super(context);

        printer = new Printer(context);
    }

    @ReactMethod
    public void isPrintingSupported(Promise promise) {
        if (Printer.isPrintingSupported())
            promise.resolve(true);
        else
            promise.resolve(false);
    }

    @ReactMethod
    public void print(ReadableMap options, Promise promise) {
        // The path and the file's existence are checked before Printer runs, so a missing path or
        // file rejects with PATH_UNSPECIFIED or FILE_NOT_FOUND rather than one of Printer's own
        // codes.
        if (!options.hasKey("filePath")) {
            promise.reject(TAG, PrintEvent.PATH_UNSPECIFIED.name());

            return;
        }

        File file = new File(options.getString("filePath"));

        if (!file.exists()) {
            promise.reject(TAG, PrintEvent.FILE_NOT_FOUND.name());

            return;
        }

        PrintEvent result = printer.print(options);

        if (result == PrintEvent.STARTED)
            promise.resolve(PrintEvent.STARTED.name());
        else
            promise.reject(TAG, result.name());
    }

    @ReactMethod
    public void printHtml(ReadableMap options, Promise promise) {
        // Resolves as soon as the HTML is queued for loading; a later failure to print does not
        // reach this promise.
        PrintEvent result = printer.printHtml(options);

        if (result == PrintEvent.STARTED)
            promise.resolve(PrintEvent.STARTED.name());
        else
            promise.reject(TAG, result.name());
    }

    @Override
    public String getName() {
        return "Printer";
    }
}
