/*
 * Runs an android.hardware.Camera behind a SurfaceView. setOptimalPreviewSize opens the camera and
 * fixes the preview size. startPreview, also run on surface creation, starts the preview once
 * camera and surface are both ready, and each NV21 frame then goes to the preview interface with
 * its rotation. The flags surfaceReady, previewRunning and previewStopped gate every start, and
 * stopPreview holds the preview off until restart. Pictures come through the camera's picture
 * callback and are rotated, scaled and written on a new thread, while video lends the unlocked
 * camera to a MediaRecorder and reports through onVideoRecorded.
 */
package com.evtenex.universal.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.evtenex.universal.camera.facedetection.FaceDetection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera's preview surface inside CameraPreview. It owns the camera, hands every preview frame
 * to the preview interface, takes pictures and records video.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final String TAG = "CameraView";

    public enum CameraEvents {
        CAMERA_READY
    }

    /** Set when a face was held steady; the next preview frame then takes a picture. */
    boolean pictureRequested;

    private final ThemedReactContext context;
    private final CameraPreviewInterface previewInterface;

    private Camera camera;
    private int cameraId;
    /**
     * Filled by openCamera for the chosen camera, and isFrontCamera and the rotation maths read
     * facing and orientation from it, so it holds defaults until a camera has opened.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean useFrontCamera;
    /**
     * surfaceReady follows the surface callbacks; previewRunning is true from a completed
     * startPreview until a halt or release; previewStopped makes startPreview return early until
     * restart clears it.
     */
    private boolean surfaceReady, previewRunning, previewStopped;
    private boolean faceDetectionEnabled, barcodeScannerEnabled;
    private boolean skipRotateLayout, skipScaleLayout;
    private FaceDetection faceDetection;
    private ReadableArray outputImages;
    private int frameWidth, frameHeight;
    /**
     * Kept from the last setOptimalPreviewSize so restart can choose a size again for the same
     * aspect.
     */
    private float previewRatio;
    /**
     * rotation turns the on-screen preview and travels with every frame; pictureRotation is how
     * far a captured image is turned, and it is also the video orientation hint.
     */
    private int rotation, pictureRotation;
    /**
     * Non-null only while recording; record refuses to start while it is set.
     */
    private MediaRecorder recorder;
    private String videoPath;

    public CameraView(ThemedReactContext context, CameraPreviewInterface previewInterface) {
        super(context);
        this.context = context;
        this.previewInterface = previewInterface;
        // Registers for the surface callbacks that set and clear surfaceReady.
        getHolder().addCallback(this);
    }

    public void setType(String type) {
        // Any value other than "front" picks the back camera; with a camera already open, restart
        // reopens it with the new facing.
        useFrontCamera = "front".equals(type);
        if (camera != null) restart();
    }

    public void setFaceDetectionEnabled(boolean enabled, FaceDetection faceDetection) {
        this.faceDetectionEnabled = enabled;
        this.faceDetection = faceDetection;
        onDetectorChanged();
    }

    /**
     * The scanner can only be switched on here; once on, it changes how setOptimalPreviewSize
     * ranks sizes.
     */
    public void setBarcodeScannerEnabled() {
        this.barcodeScannerEnabled = true;
        onDetectorChanged();
    }

    public void setSkipRotateLayout(boolean skip) {
        this.skipRotateLayout = skip;
    }

    public void setSkipScaleLayout(boolean skip) {
        this.skipScaleLayout = skip;
    }

    public void setOutputImages(ReadableArray outputImages) {
        this.outputImages = outputImages;
    }

    /** The view's size in pixels; the detectors get it as their coordinate space. */
    public void setPreviewFrame(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    /**
     * Picks the supported preview size for the view's aspect (long side over short side), sets it
     * and returns it; null when there is no camera.
     */
    public Camera.Size setOptimalPreviewSize(float ratio) {
        // Stored before opening, so restart can reuse it even if no camera opens now.
        previewRatio = ratio;
        if (!openCamera()) return null;

        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // First pass keeps only sizes within tolerance of the aspect; among them the barcode
            // scanner prefers the width nearest BARCODE_PREVIEW_WIDTH, otherwise the nearest
            // aspect wins. With ratio 1.778, 1920x1080 gives a difference near 0 and beats
            // 1280x960 at 0.444, provided both pass the tolerance.
            if (ratioDifference(size, ratio) > Constants.PREVIEW_ASPECT_TOLERANCE) continue;
            if (best == null
                    || (barcodeScannerEnabled
                        ? widthDifference(size) < widthDifference(best)
                        : ratioDifference(size, ratio) < ratioDifference(best, ratio))) {
                best = size;
            }
        }
        // When no size is within tolerance, the closest aspect of all is taken, so a non-empty
        // size list always yields a size.
        if (best == null) {
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (best == null || ratioDifference(size, ratio) < ratioDifference(best, ratio)) best = size;
            }
        }
        // The size is applied only while no preview runs; during a preview the choice is returned
        // but the camera keeps its current size.
        if (best != null && !previewRunning) {
            params.setPreviewSize(best.width, best.height);
            camera.setParameters(params);
        }
        return best;
    }

    private static float ratioDifference(Camera.Size size, float ratio) {
        // Long side over short side, so 1080x1920 and 1920x1080 both give 1.778 and orientation
        // does not matter.
        return Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - ratio);
    }

    private static int widthDifference(Camera.Size size) {
        // Only the width counts; height is ignored.
        return Math.abs(size.width - Constants.BARCODE_PREVIEW_WIDTH);
    }

    /** Called on every layout pass: does nothing while the preview runs or the surface isn't ready. */
    public void startPreview() {
        // The camera must already be open through setOptimalPreviewSize, and a stopped preview
        // stays stopped here.
        if (previewRunning || previewStopped || !surfaceReady || camera == null) return;

        Camera.Parameters params = camera.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);

        Activity activity = context.getCurrentActivity();
        // With no current activity the display is treated as unrotated.
        int displayRotation = activity == null ? 0 : Utilities.getDisplayRotation(activity);
        if (isFrontCamera()) {
            // Front camera example: orientation 270 with display rotation 90 gives pictureRotation
            // (270+90)%360 = 0 and rotation 0; with display rotation 0 it gives pictureRotation
            // 270 and rotation 90.
            pictureRotation = (cameraInfo.orientation + displayRotation) % 360;
            rotation = (360 - pictureRotation) % 360; // the front camera's preview is mirrored
        } else {
            // Back camera example: orientation 90 with display rotation 270 gives (90−270+360)%360
            // = 180 for both values; the added 360 keeps the result from going negative.
            pictureRotation = (cameraInfo.orientation - displayRotation + 360) % 360;
            rotation = pictureRotation;
        }
        camera.setDisplayOrientation(rotation);

        // The interface gets the parameters, view size and rotation before this preview's first
        // frame can arrive.
        previewInterface.onCameraParametersChanged(params, frameWidth, frameHeight, rotation);

        try {
            // If the surface cannot be attached, nothing starts and previewRunning stays false, so
            // a later call tries again.
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "Could not set the preview display", e);
            return;
        }
        camera.setPreviewCallback(this);
        // The listener is set whenever face detection is on, but detection only starts when the
        // hardware reports at least one detectable face.
        if (faceDetectionEnabled) {
            camera.setFaceDetectionListener(faceDetection);
            if (params.getMaxNumDetectedFaces() > 0) camera.startFaceDetection();
        }
        camera.startPreview();
        previewRunning = true;
        previewInterface.onCameraPreviewReady();
    }

    /** May be called from a worker thread; the preview stays stopped until restart(). */
    public void stopPreview() {
        // Set before the halt is posted, so any startPreview that checks it afterwards returns
        // early until restart.
        previewStopped = true;
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                haltPreview();
            }
        });
    }

    private void haltPreview() {
        // Only a running preview is stopped, and the frame callback is dropped first;
        // previewRunning is cleared either way.
        if (camera != null && previewRunning) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        previewRunning = false;
    }

    public void restart() {
        // Freeing the camera lets openCamera choose again from useFrontCamera; the preview starts
        // only if a camera opened and a size was found.
        releaseCamera();
        previewStopped = false;
        if (setOptimalPreviewSize(previewRatio) != null) startPreview();
    }

    public void swapCamera() {
        useFrontCamera = !useFrontCamera;
        restart();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Every frame reaches the interface before any pending picture is taken.
        previewInterface.onFrameAvailable(data, rotation);
        if (pictureRequested) {
            // Cleared before the call so one request yields one picture.
            pictureRequested = false;
            takePicture(null);
        }
    }

    /**
     * Writes each outputImages entry {filename, width?, height?} as filesDir/filename.jpg, scaled
     * only when both sizes are given, and resolves the paths. A null promise (a picture asked for
     * by face detection) is told nothing.
     */
    public void takePicture(final Promise promise) {
        if (camera == null) {
            if (promise != null) promise.reject(TAG, "No camera");
            return;
        }
        // Facing and rotation are captured now, because a restart before the save thread runs
        // could change the camera and pictureRotation.
        final boolean mirror = isFrontCamera();
        final int degrees = pictureRotation;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera cam) {
                // The camera stops its preview when it takes a picture, so the flag is cleared to
                // let startPreview run it again.
                previewRunning = false;
                startPreview();
                // Decoding, rotating and writing run on a new thread rather than in the camera
                // callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        savePicture(data, degrees, mirror, promise);
                    }
                }).start();
            }
        });
    }

    private void savePicture(byte[] data, int degrees, boolean mirror, Promise promise) {
        // A null or undecodable buffer rejects the promise and writes nothing.
        Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            if (promise != null) promise.reject(TAG, "The picture could not be read");
            return;
        }
        picture = Utilities.rotateImage(picture, degrees, mirror, false);

        WritableArray paths = new WritableNativeArray();
        // With no outputImages, nothing is written and the promise resolves with an empty array.
        for (int i = 0; outputImages != null && i < outputImages.size(); i++) {
            ReadableMap props = outputImages.getMap(i);
            int width = props.hasKey("width") ? props.getInt("width") : 0;
            int height = props.hasKey("height") ? props.getInt("height") : 0;
            // Scaling needs both sizes non-zero, so an entry with width 200 and no height keeps
            // the full picture.
            Bitmap output = width != 0 && height != 0
                    ? Bitmap.createScaledBitmap(picture, width, height, false)
                    : picture;
            // Each file lands in the app's files directory and replaces any file of the same name.
            File file = new File(context.getFilesDir(), props.getString("filename") + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                output.compress(Bitmap.CompressFormat.JPEG, Constants.PICTURE_QUALITY, out);
                out.close();
            } catch (IOException e) {
                // A failed write rejects and stops; files written before it remain, but their
                // paths are not reported.
                if (promise != null) promise.reject(TAG, e.toString());
                return;
            }
            paths.pushString(file.getPath());
        }
        if (promise != null) promise.resolve(paths);
    }

    public void record(ReadableMap options) {
        // Does nothing without a camera or while a recording runs.
        if (camera == null || recorder != null) return;
        String name = options != null && options.hasKey("filename")
                ? options.getString("filename")
                : "video-" + System.currentTimeMillis();
        videoPath = new File(context.getFilesDir(), name + ".mp4").getPath();
        try {
            // Orientation stays locked for the whole recording; releaseRecorder unlocks it.
            Utilities.lockOrientation(context.getCurrentActivity());
            // MediaRecorder can only use an unlocked camera; releaseRecorder locks it again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // The setters follow MediaRecorder's required order (sources, output format, encoders,
            // output file, then prepare); calling them out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The hint uses the picture rotation, so video plays turned the same way as saved
            // pictures.
            recorder.setOrientationHint(pictureRotation);
            recorder.setOutputFile(videoPath);
            recorder.setPreviewDisplay(getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            releaseRecorder();
            previewInterface.onVideoRecorded(true, videoPath, e.toString());
        }
    }

    public void stopRecording() {
        if (recorder == null) return;
        try {
            // stop throws when no valid data was recorded, for example right after start; the
            // catch then reports an error instead of a file.
            recorder.stop();
            releaseRecorder();
            previewInterface.onVideoRecorded(false, videoPath, "");
        } catch (Exception e) {
            releaseRecorder();
            previewInterface.onVideoRecorded(true, videoPath, e.toString());
        }
    }

    /**
     * Every way out of a recording ends here; the camera is relocked and orientation unlocked even
     * when the recorder is already null.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) camera.lock();
        Utilities.unlockOrientation(context.getCurrentActivity());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview halts with the surface, but the camera stays open for the next surface.
        surfaceReady = false;
        haltPreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The camera is freed only when the view leaves its window.
        releaseCamera();
    }

    /**
     * A detector turned on or off while the preview runs: the preview stops (and its face detection
     * with it), and the layout pass that follows builds the overlay and starts the preview as on a
     * first start, handing the new detector the parameters before it meets a frame.
     */
    private void onDetectorChanged() {
        // With no running preview, the next startPreview simply picks up the new detector state.
        if (previewRunning) {
            haltPreview();
            requestLayout();
        }
    }

    private boolean isFrontCamera() {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Opens the front or back camera as the type asks, or the first one when it is missing. */
    private boolean openCamera() {
        // An already open camera is reused whatever its facing, which is why restart releases
        // first.
        if (camera != null) return true;
        int count = Camera.getNumberOfCameras();
        if (count == 0) return false;
        int wanted = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // If no camera faces the wanted way, camera 0 is used.
        cameraId = 0;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == wanted) {
                cameraId = i;
                break;
            }
        }
        // Read again because, when nothing matched, the loop leaves cameraInfo describing the last
        // camera checked rather than camera 0.
        Camera.getCameraInfo(cameraId, cameraInfo);
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open camera " + cameraId, e);
            return false;
        }
        return camera != null;
    }

    private void releaseCamera() {
        if (camera == null) return;
        // Stops without checking previewRunning, then frees the camera; previewStopped is left
        // untouched.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewRunning = false;
    }
}
