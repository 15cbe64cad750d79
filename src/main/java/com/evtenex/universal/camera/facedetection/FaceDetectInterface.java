/*
 * Receives a detection result and the faces array it was written into.
 */
package com.evtenex.universal.camera.facedetection;

import android.media.FaceDetector;

interface FaceDetectInterface {
    void onFaceFound(boolean isFound, FaceDetector.Face[] faces);
}
