/*
 * Decodes barcodes from camera preview frames with ZXing, one frame at a time on a new thread.
 * setParameters stores the preview size and rotation and must come before setBarcodeViewFinder,
 * which converts the on-screen view finder into a crop rect in camera-frame pixels. processFrame
 * drops frames while a decode is running, may rotate the frame, crops it to that rect and decodes.
 * onResult clears the busy flag and passes the outcome, or null, to the preview interface.
 */
package com.evtenex.universal.camera.barcodescanner;

import android.graphics.RectF;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.evtenex.universal.camera.CameraPreviewInterface;
import com.evtenex.universal.camera.Utilities;

import java.util.Map;

public class BarcodeScanner implements BarcodeScannerInterface {
    private String TAG = "BarcodeScanner";

    private Camera.Parameters parameters;
    private CameraPreviewInterface previewInterface;
    /**
     * Set when a frame is accepted and cleared in onResult; frames that arrive while it is true
     * are dropped.
     */
    private boolean isBusy;
    private MultiFormatReader multiFormatReader;
    private RectF framingRectInCamera;
    private int screenRotation;
    private int previewWidth;
    private int previewHeight;
    /**
     * Chosen by setBarcodeViewFinder. It enables both the dimension swap in the crop rect and the
     * frame rotation in landscape.
     */
    private boolean isBarcodeStyle;

    /**
     * The hints are set once and apply to every decode.
     */
    public BarcodeScanner(CameraPreviewInterface cameraPreviewInterface, Map<DecodeHintType, Object> hints) {
        previewInterface = cameraPreviewInterface;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    /**
     * Clearing isBusy lets frames be accepted again after a new camera configuration.
     */
    public void setParameters(Camera.Parameters params, int w, int h, int rotation) {
        parameters = params;
        screenRotation = rotation;
        previewWidth = w;
        previewHeight = h;
        isBusy = false;
    }

    public void setBarcodeViewFinder(RectF rect, boolean barcodeStyle) {
        isBarcodeStyle = barcodeStyle;

        // Before setParameters there is no preview size, so the rect is not computed and
        // processFrame reports null.
        if(parameters != null) {
            setFramingRectInCamera(rect);
        }
    }

    /**
     * Only the rect's size, as a fraction of the view, is used, and the crop is centred. Example:
     * view 1080x1920, rect 540x540, camera 1920x1080 in portrait barcode style gives camWidth 1080
     * and camHeight 1920, and a crop of (270,690,810,1230).
     */
    private void setFramingRectInCamera(RectF viewFinderRect) {
        int camWidth = parameters.getPreviewSize().width;
        int camHeight =  parameters.getPreviewSize().height;

        float frameWidth = viewFinderRect.width() / previewWidth;
        float frameHeight = viewFinderRect.height() / previewHeight;

        if(isBarcodeStyle && previewWidth < previewHeight) {
            camWidth = parameters.getPreviewSize().height;
            camHeight =  parameters.getPreviewSize().width;
        }

        float left = camWidth * (1 - frameWidth) / 2;
        float top = camHeight * (1 - frameHeight) / 2;

        framingRectInCamera = new RectF(left, top, left + frameWidth * camWidth, top + frameHeight * camHeight);
    }

    public void processFrame(final byte[] frame) {
        if(!isBusy) {
            isBusy = true;

            new Thread(new Runnable() {
                public void run() {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    // Reporting null still clears isBusy, so scanning continues.
                    if (framingRectInCamera == null) {
                        onResult(null);
                        return;
                    }

                    byte[] bytes = frame;
                    int w = parameters.getPreviewSize().width;
                    int h = parameters.getPreviewSize().height;

                    // In landscape barcode style the frame is rotated by the screen rotation, so
                    // its width and height swap.
                    if(isBarcodeStyle && (screenRotation == 90 || screenRotation == 270)) {
                        bytes = Utilities.rotateYuvFrame(frame, parameters, parameters.getPreviewSize().width, parameters.getPreviewSize().height, screenRotation);
                        w = parameters.getPreviewSize().height;
                        h = parameters.getPreviewSize().width;
                    }

                    PlanarYUVLuminanceSource source = buildLuminanceSource(bytes, w, h, framingRectInCamera);

                    if (source == null) {
                        onResult(null);
                        return;
                    }

                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                    try {
                        // NotFoundException is the no-barcode case and is reported as null like
                        // the other failures.
                        Result rawResult = multiFormatReader.decodeWithState(bitmap);
                        onResult(rawResult);
                    } catch (NotFoundException e) {
                        onResult(null);
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread, not the thread that called processFrame.
     */
    public void onResult(Result result) {
        isBusy = false;
        previewInterface.onBarcodeScanned(result);
    }

    /**
     * ZXing throws when the crop does not fit inside the frame; that is caught here and null is
     * returned. The float coordinates are truncated to int.
     */
    private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, RectF framingRect) {
        PlanarYUVLuminanceSource source = null;

        try {
            source = new PlanarYUVLuminanceSource(data, width, height, (int) framingRect.left,
                    (int) framingRect.top, (int) framingRect.width(), (int) framingRect.height(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return source;
    }
}
