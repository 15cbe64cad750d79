/*
 * Limits face detection to one task at a time. Frames that arrive while a task is running are
 * dropped, and the task clears the flag when it finishes.
 */
package com.evtenex.universal.camera.facedetection;

import android.hardware.Camera;

public class FaceDetectTaskManager implements DetectorInterface{

    private FaceDetectInterface faceDetectInterface;
    private Camera.Parameters parameters;
    private int orientation;
    private int previewWidth, previewHeight;
    private boolean detecting = false;

    FaceDetectTaskManager(FaceDetectInterface fdi, Camera.Parameters parameters, int orientation, int width, int height) {
        faceDetectInterface = fdi;
        this.parameters = parameters;
        previewWidth = width;previewHeight = height;
        // Orientation and size are fixed here and passed to every task this manager starts.
        this.orientation = orientation;
    }

    void processFrame(byte[] data) {
        if(detecting){
            return;
        }
        detecting = true;
        new FaceDetectTask(faceDetectInterface, this, parameters, orientation, previewWidth, previewHeight).execute(data);
    }

    @Override
    public void onFaceDetectionFinished() {
        detecting = false;
    }

}
