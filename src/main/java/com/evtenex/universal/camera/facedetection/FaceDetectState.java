/*
 * States sent to JavaScript as the face detection flow moves along.
 */
package com.evtenex.universal.camera.facedetection;

enum FaceDetectState {
    FACE,NONE, TOO_FAR, PICTURE
}
