/*
 * Turns face results into a face box, a state and a capture signal for a camera view. Faces arrive
 * either from the camera's own face detection listener or from frames passed through
 * onFrameAvailable to the task manager. Both paths end in updateFace, which checks bounds and
 * size, shows or clears the box, and counts steady frames. setFaceDetectParameters must run before
 * any faces arrive, because it builds the matrix and the task manager.
 */
package com.evtenex.universal.camera.facedetection;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.evtenex.universal.camera.CameraPreviewInterface;
import com.evtenex.universal.camera.Utilities;

//uses Android FaceDetection to detect faces
public class FaceDetection implements Camera.FaceDetectionListener, FaceDetectInterface {

    private ReactContext context;
    private CameraPreviewInterface cameraPreviewInterface;
    private Camera.Parameters parameters;
    private Matrix faceBoxMatrix;
    private int previewWidth, previewHeight,mDisplayOrientation, numFaceFrames, trimmedImageWidth, trimmedImageHeight, viewId;
    private FaceDetectState state;
    private FaceDetectTaskManager taskManager;
    private final String TAG = "FaceDetection", cameraEventName = "onCameraEvent";
    /**
     * Consecutive good frames needed before onFaceDetected fires.
     */
    private int FACES_FOR_DETECTION = 5;

    public FaceDetection(ReactContext context, int viewId, CameraPreviewInterface cameraInterface) {
        this.context = context;
        this.viewId = viewId;
        cameraPreviewInterface = cameraInterface;
        numFaceFrames = 0;
        // state starts out null, so this sends an initial NONE event.
        setState(FaceDetectState.NONE);
    }

    public void setFaceDetectParameters(Camera.Parameters parameters, int width, int height, int displayOrientation) {
        this.parameters = parameters;

        previewWidth = width;
        previewHeight = height;
        faceBoxMatrix = new Matrix();
        mDisplayOrientation = displayOrientation;
        // Both trimmed sides take the shorter preview side, e.g. 1280x720 gives 720x720. A side of
        // 721 would drop to 720 below.
        trimmedImageWidth = parameters.getPreviewSize().width < parameters.getPreviewSize().height ? parameters.getPreviewSize().width : parameters.getPreviewSize().height;
        trimmedImageHeight = parameters.getPreviewSize().width < parameters.getPreviewSize().height ? parameters.getPreviewSize().width : parameters.getPreviewSize().height;

        // round odd sizes down to even, as rotateAndTrimImageToSquare does
        if(trimmedImageWidth % 2 != 0){
            trimmedImageWidth -= 1;
        }
        if(trimmedImageHeight % 2 !=  0){
            trimmedImageHeight -= 1;
        }
        taskManager = new FaceDetectTaskManager(this, parameters,mDisplayOrientation,trimmedImageWidth, trimmedImageHeight);
    }


    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        if (faces.length > 0) {
            // Camera.Face rects use the camera driver's -1000..1000 space, so they are mapped into
            // preview coordinates with the current display orientation. Only the first face is
            // used.
            Utilities.prepareMatrix(faceBoxMatrix, mDisplayOrientation, previewWidth, previewHeight);
            RectF faceBox = new RectF(faces[0].rect);
            faceBoxMatrix.mapRect(faceBox);

            updateFace(faceBox);
        } else {
            setState(FaceDetectState.NONE);
            cameraPreviewInterface.onFaceBoxUpdated(null);
            numFaceFrames = 0;
        }
    }

    @Override
    public void onFaceFound(boolean found, FaceDetector.Face[] faces) {
        if (found) {
            RectF faceRectF = Utilities.face2RectF(faces[0], trimmedImageWidth, trimmedImageHeight, previewWidth, previewHeight);
            updateFace(faceRectF);
        } else {
            setState(FaceDetectState.NONE);
            cameraPreviewInterface.onFaceBoxUpdated(null);
            numFaceFrames = 0;
        }
    }

    private void updateFace(RectF faceBox){
        // If the box is out of bounds, it is cleared. If it is too small, it is still shown but
        // the count resets. Otherwise the count rises and a capture is signalled.
        if (!isFaceInBounds(faceBox)) {
            cameraPreviewInterface.onFaceBoxUpdated(null);
            setState(FaceDetectState.NONE);
            numFaceFrames = 0;
        } else if(!isFaceCloseEnough(faceBox)){
            cameraPreviewInterface.onFaceBoxUpdated(faceBox);
            setState(FaceDetectState.TOO_FAR);
            numFaceFrames = 0;
        }else{
            cameraPreviewInterface.onFaceBoxUpdated(faceBox);
            numFaceFrames++;

            // numFaceFrames resets after each capture, so this fires on the fifth consecutive good
            // frame. The next good frame returns the state to FACE.
            if (numFaceFrames % FACES_FOR_DETECTION == 0) {
                cameraPreviewInterface.onFaceDetected();
                numFaceFrames = 0;
                setState(FaceDetectState.PICTURE);
            } else {
                setState(FaceDetectState.FACE);
            }
        }
    }

    private boolean isFaceInBounds(RectF rect) {
        // The checks are strict, so a box touching an edge, e.g. with left at 0, counts as out of
        // bounds.
        return rect.left > 0 && rect.right < previewWidth && rect.top > 0 && rect.bottom < previewHeight;
    }

    private boolean isFaceCloseEnough(RectF rect){
        // Close enough means wider than 30% of the preview, e.g. more than 324 for a width of
        // 1080.
        return rect.width() > (previewWidth * 0.3);
    }

    public void onFrameAvailable(byte[] data, int displayOrientation) {
        // The new orientation affects only the camera-face matrix. Tasks keep the orientation
        // given when the manager was built.
        mDisplayOrientation = displayOrientation;
        taskManager.processFrame(data);
    }


    private void setState(FaceDetectState state){
        // Events go out only on a change, so repeated frames in the same state send nothing.
        if(this.state != state){
            this.state = state;

            WritableMap params = new WritableNativeMap();
            params.putString("STATE", state.name());
            Utilities.sendEvent(context, viewId, cameraEventName,"FACE_DETECT", params);
        }
    }

}
