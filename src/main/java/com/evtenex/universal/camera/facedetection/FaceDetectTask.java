/*
 * Runs one face search on a camera preview frame off the main thread. The frame becomes a bitmap,
 * which is rotated, cut to a square and converted to RGB_565. That bitmap goes to a static
 * FaceDetector that all tasks share. The result goes to the FaceDetectInterface, and then the
 * DetectorInterface is told the task is done. The static orientation and size hold the values from
 * the latest constructor call, and doInBackground reads those statics.
 */
package com.evtenex.universal.camera.facedetection;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.AsyncTask;

import com.evtenex.universal.camera.Constants;
import com.evtenex.universal.camera.Utilities;

class FaceDetectTask extends AsyncTask<byte[], String, Boolean> {
    /**
     * Shared by all tasks. It is rebuilt when the orientation, width or height changes.
     */
    private static FaceDetector faceDetector;
    private static int orientation = 1;//to make sure that it runs at least once
    private static int width, height;
    private FaceDetector.Face[] faces;
    private Camera.Parameters parameters;
    private FaceDetectInterface faceDetectInterface;
    private DetectorInterface detectorInterface;
    private static String TAG = "FaceDetectTask";


    FaceDetectTask(FaceDetectInterface fdi, DetectorInterface di, Camera.Parameters parameters, int orientation, int width, int height) {
        faceDetectInterface = fdi;
        detectorInterface = di;
        this.parameters = parameters;

        // the detector is only recreated when the orientation or the size changes
        if(orientation != FaceDetectTask.orientation || width != FaceDetectTask.width || height != FaceDetectTask.height){
            FaceDetectTask.orientation = orientation;
            FaceDetectTask.width = width;
            FaceDetectTask.height = height;
            // Room for one face only, and findFaces needs a bitmap of exactly these dimensions.
            faceDetector = new FaceDetector(width,height, 1);
        }
    }

    @Override
    protected void onPreExecute() {
        // One slot, so findFaces reports at most one face.
        faces = new FaceDetector.Face[1];

    }

    @Override
    protected Boolean doInBackground(byte[]... data) {
        boolean result = false;
        if (data[0] == null) {
            // onPostExecute still runs, so the manager's busy flag is still cleared.
            return false;
        }

        int rotation = 0;

        // Rotation is orientation plus 180, modulo 360, e.g. 90 gives 270. Any other orientation
        // value leaves the rotation at 0.
        switch (orientation) {
            case 0: //landscape
                rotation = 180;
                break;
            case 90: //portrait
                rotation = 270;
                break;
            case 180: //landscape
                rotation = 0;
                break;
            case 270: //portrait
                rotation = 90;
                break;
        }
        Bitmap bitmap = Utilities.convertPreviewBytesToBitmap(parameters, parameters.getPreviewSize().width, parameters.getPreviewSize().height, data[0], Constants.COMPRESSION_QUALITY);

        Bitmap trimmedBitmap = Utilities.rotateAndTrimImageToSquare(bitmap, rotation);
        // Each intermediate bitmap is recycled once the next one exists, and none is used
        // afterwards.
        bitmap.recycle();

        // FaceDetector requires an RGB_565 bitmap
        Bitmap detectBitmap = trimmedBitmap.copy(Bitmap.Config.RGB_565, false);
        trimmedBitmap.recycle();

        int faceCount = faceDetector.findFaces(detectBitmap, faces);
        detectBitmap.recycle();
        if (faceCount > 0) {
            result = true;
        }
        return result;
    }


    @Override
    protected void onPostExecute(Boolean bool) {
        // Runs on the main thread. The result is delivered before the manager is freed for the
        // next frame.
        faceDetectInterface.onFaceFound(bool, faces);
        detectorInterface.onFaceDetectionFinished();
    }
}
