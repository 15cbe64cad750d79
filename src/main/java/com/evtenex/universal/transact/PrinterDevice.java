/*
 * Wraps one USB printer and writes raster label data to it through bulk transfers on the first
 * bulk OUT endpoint of a chosen interface. Callers use it in a fixed order: open, then
 * enterGraphicMode, then print and endPage for each copy, then close. Every step after open
 * depends on the connection and endpoint that open stores, and close clears them. Each failed step
 * throws a PrinterException whose status code tells the steps apart.
 */
package com.evtenex.universal.transact;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class PrinterDevice {
    private static final String TAG = "PrinterDevice";
    /**
     * Milliseconds each bulkTransfer may wait before it counts as failed.
     */
    private static final int TIMEOUT = 2000;

    static String deviceMessage = "Please verify that the green light is on in the lower left corner of the device. If it is not, please verify that the unit is plugged in and hold the power button until the green light turns on. If you do not have a usb printer attached, this may also be a problem";
    private static String usbFailureMessage = "The printer failed to print. Please verify that the printer has labels. Also, open the print heads and verify that labels are situated correctly.";

    // bytes to command the printer to switch into line graphics mode
    private static final byte[] GRAPHIC_MODE = {
            27, 42, 13, 0, 0
    };

    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpoint;

    PrinterDevice(Context context, UsbDevice usbDevice) {
        mUsbDevice = usbDevice;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * @return Returns the reference to the associated USB device
     */
    public UsbDevice getUsbDevice() {
        return this.mUsbDevice;
    }

    /**
     * findEndpoint runs before the device is opened, so an interface without a bulk OUT endpoint
     * fails with 501 and leaves nothing open. If claiming the interface fails, the connection is
     * closed before the throw so it is not left open.
     */
    public void open(int index) throws PrinterException {
        mUsbInterface = this.mUsbDevice.getInterface(index);
        mUsbEndpoint = findEndpoint();
        mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);

        if (mUsbDeviceConnection == null) {
            throw new PrinterException(deviceMessage, 404);
        }

        if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
            mUsbDeviceConnection.close();
            throw new PrinterException(deviceMessage, 503);
        }
    }

    /**
     * Needs a prior successful open. Once these fields are nulled, any transfer before the next
     * open fails with a NullPointerException.
     */
    public void close() {
        mUsbDeviceConnection.releaseInterface(mUsbInterface);
        mUsbDeviceConnection.close();

        mUsbInterface = null;
        mUsbDeviceConnection = null;
        mUsbEndpoint = null;
    }

    void enterGraphicMode() throws PrinterException {
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, GRAPHIC_MODE, GRAPHIC_MODE.length,
                TIMEOUT) < 0) {
            throw new PrinterException(deviceMessage, 408);
        }
    }

    private void transferBytes(byte[] bytes) throws PrinterException {
        // bulkTransfer returns a negative count on failure, which here becomes status 444.
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, bytes, bytes.length, TIMEOUT) < 0) {
            throw new PrinterException(usbFailureMessage, 444);
        }
    }

    void endPage() throws PrinterException {
        byte command = (byte) 12;
        byte[] bytes = new byte[]{command};
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, bytes, bytes.length, TIMEOUT) < 0) {
            throw new PrinterException(usbFailureMessage, -30);
        }
    }

    /**
     * Each row goes out as two transfers: a five-byte header carrying the row's length, then the
     * packed row bytes. The loop stops at the first failed transfer.
     */
    void print(byte[][] rows) throws PrinterException {
        for (byte[] row : rows) {
            transferBytes(getPacketHeader(row.length));
            transferBytes(row);
        }
    }

    private UsbEndpoint findEndpoint() throws PrinterException {
        UsbEndpoint usbEndpoint = null;

        // the search stops at the first missing endpoint
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint candidate = mUsbInterface.getEndpoint(i);

            if (candidate == null) {
                break;
            }

            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbEndpoint = candidate;
                break;
            }
        }

        if (usbEndpoint == null) {
            throw new PrinterException(deviceMessage, 501);
        } else {
            return usbEndpoint;
        }
    }

    /**
     * The fourth byte is the packet size plus one, cut to eight bits by the cast, so a 26-byte row
     * gives 27.
     */
    private byte[] getPacketHeader(int packetSize) {
        return new byte[]{
                27,
                104,
                16,
                (byte) (1 + packetSize),
                0
        };
    }
}
