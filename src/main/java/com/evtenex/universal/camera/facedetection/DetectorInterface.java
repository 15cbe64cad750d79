/*
 * Callback a detection task uses to report that it has finished.
 */
package com.evtenex.universal.camera.facedetection;

interface DetectorInterface {
    void onFaceDetectionFinished();
}
