/*
 * Hosts the native camera preview for React and coordinates its child views: a CameraView for the
 * camera itself, a FaceBoxView overlay for face detection, and a ViewFinderGroup for barcode
 * scanning that is built on first use. React props set flags and create helpers. onMeasure asks
 * the CameraView for a preview size that matches the view's aspect ratio, and onLayout adds the
 * children once, sizes them and starts the preview. Frames and camera parameter changes come back
 * through CameraPreviewInterface and go to face detection first, otherwise to the barcode scanner.
 * Results leave as "onCameraEvent" events tagged with this view's id.
 */
package com.evtenex.universal.camera;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.evtenex.universal.camera.barcodescanner.BarcodeScanner;
import com.evtenex.universal.camera.barcodescanner.ViewFinderFrame;
import com.evtenex.universal.camera.barcodescanner.ViewFinderGroup;
import com.evtenex.universal.camera.facedetection.FaceBoxView;
import com.evtenex.universal.camera.facedetection.FaceDetection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CameraPreview extends ViewGroup implements CameraPreviewInterface {
    private final String TAG = "CameraPreview";
    private ThemedReactContext context;

    // Views
    private CameraView cameraView;
    private FaceBoxView faceBoxView;
    private ViewFinderGroup viewFinder;

    // booleans
    private boolean cameraViewAdded, faceDetectionEnabled, faceBoxViewAdded, barcodeScannerEnabled, barcodeViewFinderAdded;

    // Classes
    private FaceDetection faceDetection;
    private BarcodeScanner barcodeScanner;

    // Dimensions
    private Camera.Size cameraPreviewSize;
    private int viewFinderHeight, viewFinderWidth;

    // Values
    private RectF viewFinderRect;
    /**
     * True when the viewfinder props contain a "laser" key at all; it is handed to the barcode
     * scanner together with the frame rectangle.
     */
    private boolean isBarcodeStyle;
    private String cameraEventName = "onCameraEvent";
    private ReadableMap viewFinderProps;

    // Constructors
    public CameraPreview(Context context) {
        super(context);
    }

    /**
     * Only this constructor stores the React context and creates the camera and face box views; an
     * instance built through the plain Context constructor has all three left null.
     */
    public CameraPreview(ThemedReactContext context) {
        super(context);
        this.context = context;
        this.cameraView = new CameraView(context, this);
        this.faceBoxView = new FaceBoxView(context);
    }

    // public methods

    public void setType(String type) {
        this.cameraView.setType(type);
    }

    /**
     * Every call builds a fresh FaceDetection bound to this view's id, even when disabling, and
     * hands both the flag and the helper to the camera view.
     */
    public void setFaceDetectionEnabled(boolean enabled) {
        this.faceDetectionEnabled = enabled;
        this.faceDetection = new FaceDetection(context, getId(), this);
        this.cameraView.setFaceDetectionEnabled(enabled, faceDetection);
    }

    public void setFaceBoxProps(ReadableMap props) {
        faceBoxView.setFaceBoxProps(props);
    }

    /**
     * Each call turns barcode scanning on permanently and replaces the scanner. Names are matched
     * case-insensitively against BarcodeFormat, unknown names are dropped, and "all" anywhere in
     * the array selects every format. For example, ["qr_code", "foo"] yields only QR_CODE, and an
     * empty array yields an empty format list.
     */
    public void setBarcodeFormats(ReadableArray formats) {
        this.barcodeScannerEnabled = true;

        List<BarcodeFormat> decodeFormats = new ArrayList<>();
        for (int i = 0; i < formats.size(); i++) {
            String format = formats.getString(i);
            if (format.equalsIgnoreCase("all")) {
                // The loop must stop here because decodeFormats now refers to the shared Constants
                // list, and any later add would change that list for every caller.
                decodeFormats = Constants.BARCODE_ALL_FORMATS;
                break;
            }

            BarcodeFormat barcodeFormat = stringToBarcodeFormat(format);
            if (barcodeFormat != null) decodeFormats.add(barcodeFormat);
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        this.barcodeScanner = new BarcodeScanner(this, hints);

        this.cameraView.setBarcodeScannerEnabled();
    }

    /**
     * Width and height are read unconditionally and truncated to whole pixels. If the viewfinder
     * already exists, it is updated at once; otherwise the props are kept until the first barcode
     * layout pass builds it.
     */
    public void setViewFinder(ReadableMap props) {
        this.viewFinderProps = props;
        this.isBarcodeStyle = props.hasKey("laser");
        this.viewFinderWidth = (int) props.getDouble("width");
        this.viewFinderHeight = (int) props.getDouble("height");

        if (viewFinder != null) {
            viewFinder.setViewFinderProps(props);
        }
    }

    public void setSkipRotateLayout(boolean skip) {
        this.cameraView.setSkipRotateLayout(skip);
    }

    public void setSkipScaleLayout(boolean skip) {
        this.cameraView.setSkipScaleLayout(skip);
    }

    public void setOutputImages(ReadableArray readableArray) {
        this.cameraView.setOutputImages(readableArray);
    }

    public void restart() {
        this.cameraView.restart();
    }

    public void swapCamera() {
        cameraView.swapCamera();
    }

    public void takePicture(Promise promise) {
        cameraView.takePicture(promise);
    }

    public void record(ReadableMap options) {
        cameraView.record(options);
    }

    public void stopRecording() {
        cameraView.stopRecording();
    }

    // internal methods
    private BarcodeFormat stringToBarcodeFormat(String format) {
        // Linear search over the supported formats; it returns null when nothing matches, which
        // lets the caller skip that name.
        for (BarcodeFormat barcodeFormat : Constants.BARCODE_ALL_FORMATS) {
            if (barcodeFormat.name().equalsIgnoreCase(format)) {
                return barcodeFormat;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The camera view picks its preview size from the aspect ratio of the long side over the
        // short side. For a 1080 by 1920 spec in the same mode, the ratio is 1920/1080 ≈ 1.78. The
        // returned size later gates both layout and the start of the preview.
        float newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        float newHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        float newAspectRatio = (widthMeasureSpec < heightMeasureSpec ? newHeight / newWidth : newWidth / newHeight);
        this.cameraView.setPreviewFrame(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        this.cameraPreviewSize = this.cameraView.setOptimalPreviewSize(newAspectRatio);
    }

    private void layoutFaceBoxView() {
        this.faceBoxView.layout(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Does nothing until an activity exists and onMeasure has produced a preview size. The camera
     * child fills this view when the preview is smaller in either dimension; otherwise it is laid
     * out at the preview's own size. In portrait, the preview width and height are swapped. For
     * example, a portrait 1080x1920 view with a 1920x1080 preview fails both checks (1920<1920 and
     * 1080<1080 are false), so the child is laid out at 1080x1920.
     */
    private void layoutCameraPreview() {
        if (context.getCurrentActivity() == null || cameraPreviewSize == null) return;

        if (Utilities.isLandscapeOrientation(context.getCurrentActivity())) {
            if (cameraPreviewSize.width < this.getWidth() || cameraPreviewSize.height < this.getHeight()) {
                this.cameraView.layout(0, 0, this.getWidth(), this.getHeight());
            } else this.cameraView.layout(0, 0, this.cameraPreviewSize.width, this.cameraPreviewSize.height);
        } else {
            if (cameraPreviewSize.width < this.getHeight() || cameraPreviewSize.height < this.getWidth()) {
                this.cameraView.layout(0, 0, this.getWidth(), this.getHeight());
            } else
                this.cameraView.layout(0, 0, this.cameraPreviewSize.height, this.cameraPreviewSize.width);
        }
    }

    /**
     * The frame rectangle is computed once from this view's size and the requested viewfinder
     * size, and the group is created and added once. Later passes only refresh the scanner's
     * rectangle and lay the group out over the whole view.
     */
    private void layoutBarcodeViewFinder() {
        if (viewFinderRect == null) {
            ViewFinderFrame.setFrameParameters(this.getWidth(), this.getHeight(), viewFinderWidth, viewFinderHeight);
            viewFinderRect = ViewFinderFrame.getFrame();
        }

        if (!barcodeViewFinderAdded) {
            barcodeViewFinderAdded = true;
            this.viewFinder = new ViewFinderGroup(context, viewFinderRect, viewFinderProps);
            addView(viewFinder);
        }

        if (barcodeScanner != null) {
            barcodeScanner.setBarcodeViewFinder(viewFinderRect, isBarcodeStyle);
        }

        this.viewFinder.layout(0, 0, this.getWidth(), this.getHeight());
    }

    // Overriding methods
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are added during layout rather than in the constructor. Flags keep repeated
        // passes from adding them twice, and the face box view is added only after detection has
        // been switched on.
        if (!cameraViewAdded) {
            addView(cameraView);
            cameraViewAdded = true;
        }

        if (faceDetectionEnabled && !faceBoxViewAdded) {
            addView(faceBoxView);
            faceBoxViewAdded = true;
        }

        layoutCameraPreview();

        // Only one overlay is laid out, and face detection takes precedence over barcode scanning,
        // matching how frames are routed.
        if (faceDetectionEnabled) layoutFaceBoxView();
        else if (barcodeScannerEnabled) layoutBarcodeViewFinder();

        // The preview is started on every layout pass that has a preview size, so it depends on
        // onMeasure having run first.
        if (cameraPreviewSize != null)
            this.cameraView.startPreview();
    }

    // Overriding CameraPreviewInterface methods

    @Override
    public void onFrameAvailable(byte[] data, int rotation) {
        // Each frame goes to exactly one consumer; when neither feature is on, the frame is
        // dropped.
        if (faceDetectionEnabled) faceDetection.onFrameAvailable(data, rotation);
        else if (barcodeScannerEnabled) barcodeScanner.processFrame(data);
    }

    @Override
    public void onFaceBoxUpdated(RectF rect) {
        this.faceBoxView.updateFaceBox(rect);
    }

    @Override
    public void onFaceDetected() {
        // A detected face only raises a flag on the camera view; the camera view acts on it, and
        // this method does not call it.
        this.cameraView.pictureRequested = true;
    }

    @Override
    public void onBarcodeScanned(Result result) {
        // A null result is ignored. A decoded result is sent as a "Barcode" event carrying the
        // format name and the text, and then the preview is stopped.
        if (result != null) {
            WritableMap event = new WritableNativeMap();
            event.putString("type", result.getBarcodeFormat().name());
            event.putString("data", result.getText());
            Utilities.sendEvent(context, getId(), cameraEventName, "Barcode", event);
            this.cameraView.stopPreview();
        }
    }

    @Override
    public void onCameraParametersChanged(Camera.Parameters params, int previewWidth, int previewHeight, int rotationAngle) {
        if (params == null)
            return;

        // As in layout and frames, face detection takes precedence. The viewfinder is dereferenced
        // below, so barcode scanning expects a barcode layout pass to have built it.
        if (faceDetectionEnabled)
            faceDetection.setFaceDetectParameters(params, previewWidth, previewHeight, rotationAngle);
        else if (barcodeScannerEnabled) {
            // Here the frame rectangle is recomputed from the camera preview dimensions instead of
            // the view size, replacing the one cached by layout. It is pushed to the group before
            // the scanner receives the new parameters.
            ViewFinderFrame.setFrameParameters(previewWidth, previewHeight, viewFinderWidth, viewFinderHeight);
            viewFinderRect = ViewFinderFrame.getFrame();

            viewFinder.setViewFinderRect(viewFinderRect);
            viewFinder.setViewFinderProps(viewFinderProps);

            barcodeScanner.setParameters(params, previewWidth, previewHeight, rotationAngle);
            layoutBarcodeViewFinder();
        }
    }

    @Override
    public void onVideoRecorded(boolean error, String path, String exception) {
        WritableMap map = new WritableNativeMap();
        map.putString("filename", "file://" + path);
        if (!exception.equals("")) {
            map.putString("error", exception);
        }
        if (error)
            Utilities.sendEvent(context, this.getId(), cameraEventName, "RECORD_FAILED", map);
        else Utilities.sendEvent(context, this.getId(), cameraEventName, "RECORD_SUCCESS", map);
    }

    @Override
    public void onCameraPreviewReady() {
        // The ready event carries no payload, only its type name.
        Utilities.sendEvent(context, getId(), cameraEventName, CameraView.CameraEvents.CAMERA_READY.name(), null);
    }
}
