/*
 * Exercises the camera view, CameraViewModule and DeviceCameraSupport through a ReactTestApp under
 * Robolectric, using the two shadows declared here. setUp registers a back camera at id 0 and a
 * front one at id 1. The create helper then builds the view through UIManager under view tag TAG,
 * lays it out and raises its surface, after which the camera previews. Tests push preview frames
 * or faces into the camera and read the onCameraEvent events, each a map keyed by the kind of
 * event.
 */
package com.evtenex.universal.camera;

import static com.evtenex.universal.ReactTestApp.field;
import static com.evtenex.universal.ReactTestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evtenex.universal.ReactTestApp;
import com.evtenex.universal.camera.facedetection.FaceDetection;
import com.facebook.react.bridge.CatalystInstance;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraViewTest.PictureCamera.class, CameraViewTest.FailingRecorder.class})
public class CameraViewTest {
  /**
   * The camera device: its pictures are the JPEG bytes that the test gives it; it detects faces,
   * and reports those it sees while its face detection runs, which stopping the preview ends.
   */
  @Implements(Camera.class)
  public static class PictureCamera extends ShadowCamera {
    /**
     * Static so that tests and setUp reach them without the shadow instance; static values outlive
     * each test, so setUp resets the counter.
     */
    static byte[] jpeg = new byte[0];
    static int pictures;
    /**
     * The real Camera this shadow belongs to, passed to listeners as the reporting camera.
     */
    @RealObject Camera camera;
    private Camera.FaceDetectionListener faceListener;
    private boolean detecting;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
      Camera.Parameters params = super.getParameters();
      // Makes getMaxNumDetectedFaces report 5, so the camera claims hardware face detection.
      params.set("max-num-detected-faces-hw", 5);
      return params;
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
      // Stored so that see can deliver faces to the module's listener.
      faceListener = listener;
    }

    @Implementation
    protected void startFaceDetection() {
      detecting = true;
    }

    @Implementation
    @Override
    protected void stopPreview() {
      super.stopPreview();
      // Ends detection, so see delivers nothing until startFaceDetection runs again.
      detecting = false;
    }

    void see(Camera.Face face) {
      if (detecting && faceListener != null) faceListener.onFaceDetection(new Camera.Face[] {face}, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
      pictures++;
      // The JPEG callback runs synchronously with the stored bytes; the shutter and raw callbacks
      // are ignored.
      jpegCallback.onPictureTaken(jpeg, camera);
    }
  }

  /** A recorder whose encoder can be missing. */
  @Implements(MediaRecorder.class)
  public static class FailingRecorder extends ShadowMediaRecorder {
    /**
     * Static so a test can switch it before a record call; setUp clears it.
     */
    static boolean fail;

    @Implementation
    @Override
    protected void prepare() {
      if (fail) throw new IllegalStateException("no encoder");
      super.prepare();
    }
  }

  // React view tag of the camera view; findViewById looks it up by the same number.
  private static final int TAG = 7;
  private ReactTestApp app;

  @Before
  public void setUp() {
    PictureCamera.pictures = 0;
    FailingRecorder.fail = false;
    ShadowCamera.clearCameraInfo();
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // The back camera's 90 degrees is what swapCamera's display orientation and the saved photo's
    // rotation are checked against.
    back.orientation = 90;
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamera.addCameraInfo(1, front);
    app = ReactTestApp.start();
  }

  /** JS creates the view; it is laid out, then its preview surface comes up. */
  private CameraPreview create(Map<String, Object> props) {
    app.call("UIManager", "createView", TAG, "CameraView", 1, props);
    // Gives the view time to be created and laid out before it is looked up.
    app.advance(100);
    CameraPreview preview = app.activity.findViewById(TAG);
    SurfaceView surface = (SurfaceView) preview.getChildAt(0);
    // Robolectric's surface does not create itself, so each registered SurfaceHolder callback is
    // told it was created.
    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
    }
    app.idle();
    return preview;
  }

  /** JS changes the view's props; a layout pass follows. */
  private void update(Map<String, Object> props) {
    app.call("UIManager", "updateView", TAG, "CameraView", props);
    app.advance(100);
  }

  /** An NV21 frame of the preview's size with a QR code of "JOLT-42" in its middle. */
  private static byte[] qrFrame(Camera.Size size) throws Exception {
    BitMatrix qr = new QRCodeWriter().encode("JOLT-42", BarcodeFormat.QR_CODE, 100, 100);
    // NV21 holds a full-size luma plane then a half-size interleaved chroma plane, 1.5 bytes per
    // pixel; for example, 640x480 gives 460800 bytes.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    // 128 is neutral chroma; the luma plane is overwritten below.
    java.util.Arrays.fill(frame, (byte) 128);
    // Centres the 100x100 code, so a 640-wide frame gives left 270.
    int left = (size.width - 100) / 2;
    int top = (size.height - 100) / 2;
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        boolean dark = x >= left && x < left + 100 && y >= top && y < top + 100 && qr.get(x - left, y - top);
        // Only luma is written: black where the QR matrix is set and white elsewhere, including
        // the margin around the code.
        frame[y * size.width + x] = (byte) (dark ? 0 : 255);
      }
    }
    return frame;
  }

  private static Camera.Face face(int halfSize) {
    Camera.Face face = new Camera.Face();
    // Face rectangles span -1000 to 1000 across the preview, so halfSize 500 makes a face half the
    // frame wide and 100 a tenth.
    face.rect = new Rect(-halfSize, -halfSize, halfSize, halfSize);
    return face;
  }

  private Camera camera(CameraPreview preview) {
    // Reads the view's private camera by reflection; swapping replaces it, so tests call this
    // again after a swap or restart.
    return (Camera) field(field(preview, "cameraView"), "camera");
  }

  private List<CatalystInstance.Event> cameraEvents(String key) {
    List<CatalystInstance.Event> found = new java.util.ArrayList<>();
    for (CatalystInstance.Event event : app.events("onCameraEvent")) {
      // Each event's data is a map keyed by the event kind, so presence of the key selects the
      // event.
      if (((Map<?, ?>) event.data).containsKey(key)) found.add(event);
    }
    return found;
  }

  private List<Object> faceStates() {
    List<Object> states = new java.util.ArrayList<>();
    for (CatalystInstance.Event event : cameraEvents("FACE_DETECT")) {
      states.add(((Map<?, ?>) ((Map<?, ?>) event.data).get("FACE_DETECT")).get("STATE"));
    }
    return states;
  }

  @Test
  public void previewStartsOnTheChosenCameraAndSwapsAndRestarts() {
    CameraPreview preview = create(map("type", "front"));
    // type "front" opens camera 1, the front camera added in setUp.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    Camera camera = camera(preview);
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals(1, cameraEvents("CAMERA_READY").size());
    assertEquals(Integer.valueOf(TAG), cameraEvents("CAMERA_READY").get(0).viewTag);
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The preview size matches the view's shape: its long-to-short ratio is within 0.5 of the
    // view's height over width.
    float ratio = (float) Math.max(size.width, size.height) / Math.min(size.width, size.height);
    assertEquals((float) preview.getHeight() / preview.getWidth(), ratio, 0.5f);

    // Swapping releases the old camera, opens back camera 0 and sets display orientation 90, the
    // back camera's orientation.
    app.call("CameraViewModule", "swapCamera", TAG);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertTrue(shadowOf(camera).isReleased());
    assertTrue(shadowOf(camera(preview)).isPreviewing());
    assertEquals(90, shadowOf(camera(preview)).getDisplayOrientation());
    app.call("CameraViewModule", "restart", TAG);
    // One CAMERA_READY each for the first start, the swap and the restart.
    assertEquals(3, cameraEvents("CAMERA_READY").size());
  }

  @Test
  public void aQrCodeInAPreviewFrameIsReportedOnceAndStopsThePreview() throws Exception {
    // The unknown format name does not stop QR scanning; the 200x200 viewfinder encloses the
    // 100x100 code at the frame's centre.
    CameraPreview preview = create(map("barcodeFormats", List.of("qr_code", "not_a_format"),
        "barcodeViewFinder", map("width", 200, "height", 200)));
    Camera camera = camera(preview);
    byte[] frame = qrFrame(camera.getParameters().getPreviewSize());
    shadowOf(camera).invokePreviewCallback(frame);
    CatalystInstance.Event barcode = app.awaitEvent("onCameraEvent", e -> ((Map<?, ?>) e.data).containsKey("Barcode"));
    assertEquals(map("type", "QR_CODE", "data", "JOLT-42"), ((Map<?, ?>) barcode.data).get("Barcode"));
    app.waitFor(() -> !shadowOf(camera).isPreviewing(), 5000); // stopped from the decoding thread

    // Once scanning has stopped the preview, "all" formats and a restart let the same frame be
    // decoded again, giving a second Barcode event.
    app.call("UIManager", "updateView", TAG, "CameraView", map("barcodeFormats", List.of("all")));
    app.call("CameraViewModule", "restart", TAG);
    shadowOf(camera(preview)).invokePreviewCallback(frame);
    app.waitFor(() -> cameraEvents("Barcode").size() == 2, 5000);
  }

  @Test
  public void faceStatesFollowTheReportedFacesAndASteadyFaceTakesAPicture() {
    CameraPreview preview = create(map("faceDetectionEnabled", true));
    FaceDetection detection = (FaceDetection) field(preview, "faceDetection");
    Camera camera = camera(preview);
    Camera.Face near = face(500);
    Camera.Face far = face(100);

    // Detections go straight to the module's listener: one far face, then five near ones.
    detection.onFaceDetection(new Camera.Face[] {far}, camera);
    for (int i = 0; i < 5; i++) detection.onFaceDetection(new Camera.Face[] {near}, camera);
    app.idle();
    // A state is reported only when it changes: NONE first, TOO_FAR for the small face, FACE for
    // the near one, then PICTURE once it has stayed.
    assertEquals(List.of("NONE", "TOO_FAR", "FACE", "PICTURE"), faceStates());
    detection.onFaceDetection(new Camera.Face[0], camera);
    assertEquals("NONE", faceStates().get(faceStates().size() - 1));

    // After a preview frame, exactly one picture has been taken.
    shadowOf(camera).invokePreviewCallback(new byte[16]);
    assertEquals(1, PictureCamera.pictures);
  }

  @Test
  public void withBothDetectorsOnFaceDetectionTakesPrecedence() {
    // Both face detection and barcode scanning are requested; the camera still previews and the
    // face is reported.
    CameraPreview preview = create(map("faceDetectionEnabled", true, "barcodeFormats", List.of("qr_code")));
    PictureCamera device = (PictureCamera) shadowOf(camera(preview));
    assertTrue(device.isPreviewing());
    device.see(face(500));
    app.idle();
    assertEquals("FACE", faceStates().get(faceStates().size() - 1));
  }

  @Test
  public void detectorsTurnedOnOrOffWhileThePreviewRunsWorkAsOnAFirstStart() throws Exception {
    CameraPreview preview = create(map());
    // Barcode scanning turned on after the preview started must find the code as when set at
    // creation.
    update(map("barcodeFormats", List.of("qr_code"), "barcodeViewFinder", map("width", 200, "height", 200)));
    Camera camera = camera(preview);
    shadowOf(camera).invokePreviewCallback(qrFrame(camera.getParameters().getPreviewSize()));
    CatalystInstance.Event barcode = app.awaitEvent("onCameraEvent", e -> ((Map<?, ?>) e.data).containsKey("Barcode"));
    assertEquals(map("type", "QR_CODE", "data", "JOLT-42"), ((Map<?, ?>) barcode.data).get("Barcode"));
    app.waitFor(() -> !shadowOf(camera).isPreviewing(), 5000); // stopped from the decoding thread

    app.call("CameraViewModule", "restart", TAG);
    PictureCamera device = (PictureCamera) shadowOf(camera(preview));
    // Face detection enabled after a restart reports faces that the camera itself detects.
    update(map("faceDetectionEnabled", true));
    device.see(face(500));
    app.idle();
    assertEquals("FACE", faceStates().get(faceStates().size() - 1));

    // After disabling, five faces and a frame change no state and take no picture.
    update(map("faceDetectionEnabled", false));
    int states = faceStates().size();
    for (int i = 0; i < 5; i++) device.see(face(500));
    shadowOf(camera(preview)).invokePreviewCallback(new byte[16]);
    app.idle();
    assertEquals(states, faceStates().size());
    assertEquals(0, PictureCamera.pictures);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void takePictureWritesEachOutputImageRotatedForTheCamera() throws Exception {
    // An 80x60 landscape picture lets the 90 degree rotation show in the saved size.
    Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.GREEN);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    PictureCamera.jpeg = jpeg.toByteArray();

    // Two outputs: photo at full size, and thumb at 30x40.
    create(map("type", "back", "outputImages", List.of(map("filename", "photo"), map("filename", "thumb", "width", 30, "height", 40))));
    CatalystInstance.Call call = app.settled(app.call("CameraViewModule", "takePicture", TAG));
    File dir = app.activity.getFilesDir();
    // The promise resolves with the saved paths in output order, each being the filename plus .jpg
    // in the app's files directory.
    assertEquals(List.of(dir + "/photo.jpg", dir + "/thumb.jpg"), call.value);
    Bitmap saved = BitmapFactory.decodeFile(dir + "/photo.jpg");
    assertEquals(60, saved.getWidth()); // turned by the back camera's 90 degrees
    assertEquals(80, saved.getHeight());
    // The thumb keeps its requested width of 30.
    assertEquals(30, BitmapFactory.decodeFile(dir + "/thumb.jpg").getWidth());

    // A view of another type under tag 8 makes takePicture reject.
    app.call("UIManager", "createView", 8, "AnnotateView", 1, map());
    assertEquals("Unexpected view type", app.settled(app.call("CameraViewModule", "takePicture", 8)).message);
  }

  @Test
  public void recordingEndsWithSuccessOrTheRecordersFailure() {
    create(map());
    // record then stopRecording gives RECORD_SUCCESS with a file URI of the filename plus .mp4 in
    // the files directory.
    app.call("CameraViewModule", "record", TAG, map("filename", "clip"));
    app.call("CameraViewModule", "stopRecording", TAG);
    Map<?, ?> success = (Map<?, ?>) ((Map<?, ?>) cameraEvents("RECORD_SUCCESS").get(0).data).get("RECORD_SUCCESS");
    assertEquals("file://" + new File(app.activity.getFilesDir(), "clip.mp4").getPath(), success.get("filename"));

    // With prepare throwing, record emits RECORD_FAILED, whose error includes the exception's
    // message.
    FailingRecorder.fail = true;
    app.call("CameraViewModule", "record", TAG, map("filename", "clip2"));
    Map<?, ?> failure = (Map<?, ?>) ((Map<?, ?>) cameraEvents("RECORD_FAILED").get(0).data).get("RECORD_FAILED");
    assertTrue(((String) failure.get("error")).contains("no encoder"));
  }

  @Test
  public void availableCameraPositionsListFrontThenRear() {
    PackageManager pm = app.activity.getPackageManager();
    // The callback's single argument is a list with front first, as 2.0, then rear, as 1.0; with
    // no front camera only 1.0 remains.
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    CatalystInstance.Call both = app.call("DeviceCameraSupport", "availableCamPositions");
    assertEquals(List.of(List.of(2.0, 1.0)), both.callbacks.get(0));
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
    assertEquals(List.of(List.of(1.0)), app.call("DeviceCameraSupport", "availableCamPositions").callbacks.get(0));
  }
}
