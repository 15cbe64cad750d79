/*
 * Exposes label printing to JavaScript as the native module named by getName. print decodes a
 * base64 image from the request into a bitmap. It hands that bitmap, with the interface position
 * and copy count, to JoltPrinterHelper, which queues it on the USB printer. Failures before
 * queueing are reported as a PRINT_FAILURE event carrying the request id; later results come from
 * UsbPrinter's own events.
 */
package com.evtenex.universal.transact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Implements a printer by listening to printing requests that arise in the Javascript.
 */
public class ReactNativePrinter extends ReactContextBaseJavaModule implements LifecycleEventListener, Printer {
    private static final String TAG = "ReactNativePrinter";

    private Context mContext;
    private ReactApplicationContext mReactContext;
    private JoltPrinterHelper mJoltPrinterHelper;

    public ReactNativePrinter(ReactApplicationContext context, Context androidContext) {
        super(context);
        getReactApplicationContext().addLifecycleEventListener(this);
        this.mContext = androidContext;
        this.mReactContext = context;
        this.mJoltPrinterHelper = new JoltPrinterHelper(androidContext, context);
    }

    @ReactMethod
    public void testForceCrash() {
        throw new RuntimeException("ReactNative printing crashed");
    }

    @Override
    @ReactMethod
    public void print(ReadableMap details) {
        // Missing keys, bad base64 (Base64.decode throws IllegalArgumentException) and an
        // undecodable image all end in the catch below.
        try {
            int position = details.getInt("positionEnum");
            int numberToPrint = details.getInt("numberToPrint");
            String base64Image = details.getString("base64Image");
            byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap labelBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // BitmapFactory returns null, rather than throwing, when the bytes are not a supported
            // image.
            if (labelBitmap == null) {
                throw new Exception("Unable to process label. The label may be corrupt.\n\n" + " Error code: 900");
            } else {
                this.mJoltPrinterHelper.print(labelBitmap, position, numberToPrint, details);
            }
        } catch (Exception e) {
            // This failure event carries only id and message, unlike UsbPrinter's, which also sets
            // printer and statusCode.
            WritableMap result = Arguments.createMap();
            result.putString("id", details.getString("id"));
            result.putString("message", e.getMessage());
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PRINT_FAILURE", result);
        }
    }

    @ReactMethod
    public void isTransactDevice(Promise promise) {
        // A null ReactContext is enough here because hasTransactUsbPrinter only queries the
        // UsbManager and never emits events.
        boolean status = new UsbPrinter(mContext, null).hasTransactUsbPrinter();
        promise.resolve(status);
    }

    @Override
    public String getName() {
        return "AndroidLabelPrinter";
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
