/*
 * Finds a USB printer by vendor id and prints bitmaps on it as one-bit raster rows. Every job runs
 * on a single background thread, so jobs run one after another. print passes a bitmap made by
 * Bitmap.createBitmap to a queued task. The task finds a device if none is cached, packs the
 * bitmap into rows, and drives PrinterDevice through open, graphics mode, rows and page end per
 * copy, then close. It emits events to JavaScript for each page, for success and for failure, and
 * on any failure it drops the cached PrinterDevice so the next job looks for the device again.
 */
package com.evtenex.universal.transact;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbPrinter {

    private static final int TRANSACT_VENDOR_ID = 1555;

    private final Context mContext;
    private final UsbManager mUsbManager;
    /**
     * A single thread keeps jobs in the order they were submitted, and mPrinterDevice is read and
     * written only from queued tasks.
     */
    private final ExecutorService mPool = Executors.newSingleThreadExecutor();

    private PrinterDevice mPrinterDevice;

    private ReactContext mReactContext;

    UsbPrinter(Context context, ReactContext reactContext) {
        mContext = context;
        mReactContext = reactContext;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    boolean hasTransactUsbPrinter() {
        if (mUsbManager != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
                if (usbDevice.getVendorId() == TRANSACT_VENDOR_ID) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Caches the first attached device whose vendor id equals TRANSACT_VENDOR_ID. With no match it
     * throws 404; without a UsbManager or the USB host feature it throws -1.
     */
    private void readUsbDevices() throws PrinterException {
        if (mUsbManager != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
                if (usbDevice.getVendorId() == TRANSACT_VENDOR_ID) {
                    PrinterDevice printerDevice = new PrinterDevice(mContext, usbDevice);
                    if (mPrinterDevice == null) {
                        mPrinterDevice = printerDevice;
                        return;
                    }
                }
            }

            throw new PrinterException(PrinterDevice.deviceMessage, 404);
        } else {
            throw new PrinterException("USB unavailable", -1);
        }
    }

    private Runnable newPrintTask(Bitmap bitmap, int interfaceNumber, int count, ReadableMap details) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPrinterDevice == null) {
                        readUsbDevices();
                    }

                    int numberToPrint = count;

                    byte[][] bitmapBytes = parseBitmap(bitmap);
                    // The bitmap is not used after packing, so it is recycled before any USB work
                    // begins.
                    bitmap.recycle();

                    mPrinterDevice.open(interfaceNumber);
                    mPrinterDevice.enterGraphicMode();

                    // The post-decrement runs the body exactly count times. A count of zero or
                    // less prints nothing but still closes the device and reports success.
                    while (numberToPrint-- > 0) {
                        mPrinterDevice.print(bitmapBytes);
                        mPrinterDevice.endPage();
                        signalPagePrintFinishSuccess();
                    }

                    mPrinterDevice.close();

                    signalPrinterSuccess(details);
                } catch (PrinterException e) {
                    signalPrinterFailure(interfaceNumber, e.statusCode, e.getMessage(), details);
                    // Clearing the cached device makes the next job search the attached USB
                    // devices again.
                    mPrinterDevice = null;
                } catch (Exception e) {
                    signalPrinterFailure(interfaceNumber, 500, e.getMessage(), details);
                    mPrinterDevice = null;
                }
            }
        };
    }

    /**
     * A row takes width/8 + 1 bytes whatever the remainder. A 203-pixel width gives 26 bytes, the
     * last holding pixels 200 to 202 in its top three bits. A 200-pixel width also gives 26 bytes,
     * and the last byte stays zero.
     */
    private byte[][] parseBitmap(Bitmap bitmap) {
        // each row is packed into bytes of 8 pixels, where '1' bits get
        // printed as a dot and '0' bits are ignored

        int bytesPerRow = bitmap.getWidth() / 8 + 1;

        byte[][] bitmapBytes = new byte[bitmap.getHeight()][bytesPerRow];

        for (int row = 0; row < bitmap.getHeight(); row++) {
            for (int col = 0; col < bitmap.getWidth(); col += 8) {
                // here we process each row of 8 pixels as an 8-bit integer
                int bitSum = 0;
                for (int i = 0; i < 8; i++) {
                    // this bit will be 1 if there is a colored pixel.
                    // there is no padding, so the final group of 8 might go out of bounds, but we just ignore that
                    if (col + i < bitmap.getWidth()) {
                        int pixel = bitmap.getPixel(col + i, row);
                        // Only exact opaque white and fully transparent pixels stay blank; any
                        // other colour, even a near-white grey, sets the bit. The leftmost pixel
                        // goes in the high bit, so dark, white, dark and then five whites give
                        // 160.
                        if (pixel != Color.WHITE && pixel != Color.TRANSPARENT) {
                            bitSum += 1 << (7 - i);
                        }
                    }
                }
                bitmapBytes[row][col / 8] = (byte) bitSum;
            }
        }
        return bitmapBytes;
    }

    private void signalPrinterFailure(int printer, int statusCode, String message, ReadableMap details) {
        WritableMap map = Arguments.createMap();

        map.putInt("printer", printer);
        map.putInt("statusCode", statusCode);
        map.putString("message", message);
        map.putString("id", details.getString("id"));

        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PRINT_FAILURE", map);
    }

    private void signalPrinterSuccess(ReadableMap details) {
        WritableMap map = Arguments.createMap();
        map.putString("id", details.getString("id"));

        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PRINT_SUCCESS", map);
    }

    /**
     * Sent once per printed copy with an empty payload, so listeners can count pages.
     */
    private void signalPagePrintFinishSuccess() {
        WritableMap map = Arguments.createMap();

        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("pagePrintFinishSuccess", map);
    }

    /**
     * position is used as the USB interface index. Returns true as soon as the job is queued; the
     * outcome arrives later as PRINT_SUCCESS or PRINT_FAILURE.
     */
    public boolean print(Bitmap bitmap, int position, int numberToPrint, ReadableMap details) {
        Bitmap bitmapCopy = Bitmap.createBitmap(bitmap);

        mPool.submit(newPrintTask(bitmapCopy, position, numberToPrint, details));

        return true;
    }
}
