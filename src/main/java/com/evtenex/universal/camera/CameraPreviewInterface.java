/*
 * Callbacks that the camera and its detection helpers use to report frames, faces, barcodes,
 * parameter changes, finished recordings and readiness back to the hosting preview view.
 */
package com.evtenex.universal.camera;

import android.graphics.RectF;
import android.hardware.Camera;

import com.google.zxing.Result;

public interface CameraPreviewInterface {
    void onFrameAvailable(byte[] data, int rotation);
    void onFaceBoxUpdated(RectF rect);
    void onFaceDetected();
    void onBarcodeScanned(Result result);
    void onCameraParametersChanged(Camera.Parameters params, int width, int height, int rotation);
    void onVideoRecorded(boolean error, String filename, String exception);
    void onCameraPreviewReady();
}
