/*
 * Sends a label bitmap to the USB printer, and first redraws it onto a new canvas when the
 * requested label is narrow. print reads the "printerSize" map from the request details. At a
 * width of 2.0 or more the bitmap goes through unchanged; below that it is scaled into a target
 * rectangle on a blank canvas of the given size. Both paths end in UsbPrinter.print, which queues
 * the work and reports results to JavaScript as events.
 */
package com.evtenex.universal.transact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

public class JoltPrinterHelper {
    private static final String TAG = "JoltPrinterHelper";
    private static final String BROADCAST_ACTION = "jolt_printer_helper_broadcast";
    private Context mContext;
    private UsbPrinter mUsbPrinter;

    JoltPrinterHelper(Context context, ReactContext reactContext) {
        super();
        this.mContext = context;
        this.mUsbPrinter = new UsbPrinter(this.mContext, reactContext);
    }

    /**
     * Returns UsbPrinter.print's result, which is true once the job is queued, not once it has
     * printed.
     */
    public boolean print(Bitmap bitmap, int position, int numberToPrint, ReadableMap details) {
        ReadableMap printerSize = details.getMap("printerSize");
        double width = printerSize.getDouble("width");
        double height = printerSize.getDouble("height");
        if (width >= 2.0) {
            return this.mUsbPrinter.print(bitmap, position, numberToPrint, details);
        } else {
            // Coordinates arrive as doubles and the int casts truncate them, so 12.9 becomes 12.
            int left = (int) printerSize.getDouble("left");
            int top = (int) printerSize.getDouble("top");
            int right = (int) printerSize.getDouble("right");
            int bottom = (int) printerSize.getDouble("bottom");
            int canvasWidth = (int) printerSize.getDouble("canvasWidth");
            int canvasHeight = (int) printerSize.getDouble("canvasHeight");
            Bitmap newBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            // A null source rect draws the whole bitmap stretched to fill the destination rect.
            // Pixels outside that rect stay transparent in the new ARGB_8888 bitmap, and
            // parseBitmap later treats them as blank.
            canvas.drawBitmap(bitmap, (Rect) null, new RectF(left, top, right, bottom), null);
            boolean success = this.mUsbPrinter.print(newBitmap, position, numberToPrint, details);
            newBitmap.recycle();
            return success;
        }
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return mBroadcastReceiver;
    }

    /**
     * Matches only BROADCAST_ACTION, and a new filter is built on every call.
     */
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BROADCAST_ACTION);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

}
