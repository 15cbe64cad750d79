/*
 * Draws freehand strokes over an image shown in the view and saves the combined picture as JPEG
 * files. Each layout pass decodes the image from imagePath and scales it to the view when their
 * orientations match. Touch input extends two paths: currentPath for the stroke in progress and
 * path for everything visible. Each finished stroke is pushed onto actions, so undo pops it and
 * rebuilds path from the rest. save renders image plus strokes off the UI thread and writes one
 * file per outputImages entry into the current activity's files directory.
 */
package com.evtenex.universal.annotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Stack;

class AnnotateView extends AppCompatImageView {
  private String TAG = "AnnotateView";
  private String REJECT_TAG = "Annotate";
  /**
   * Completed strokes, oldest first; buildPath rebuilds path from this stack after undo.
   */
  private Stack<Path> actions;
  private Path currentPath;
  /**
   * path holds every stroke, including the one in progress, and is what onDraw paints and save
   * copies; currentPath holds only the current stroke until finger up.
   */
  private Path path;
  private Paint paint;

  ReactContext context;
  Bitmap image;
  ReadableMap lineProps;
  ReadableArray outputImages;
  String imagePath;

  /**
   * Last touch point, used as the control point of the next quadTo so strokes curve through the
   * sampled points.
   */
  private float lastTouchX = 0;
  private float lastTouchY = 0;

  AnnotateView(ThemedReactContext context) {
    super(context);

    this.context = context;

    currentPath = new Path();
    path = new Path();
    actions = new Stack<>();

    setBackgroundColor(Color.BLACK);

    this.setContentDescription("Image Preview");
  }

  AnnotateView(Context context) {
    super(context);
  }

  public void setSource(String path) {
    imagePath = path;
  }

  private void loadImage() {
    if (imagePath == null) {
      return;
    }

    // A null result leaves image null, which makes onTouchEvent ignore touches and save reject
    // until a later layout decodes successfully.
    image = BitmapFactory.decodeFile(imagePath);

    if (image == null) {
      return;
    }

    // scale the image to the view size when both have the same orientation
    ORIENTATION imageOrientation =
        image.getWidth() > image.getHeight() ? ORIENTATION.LANDSCAPE : ORIENTATION.PORTRAIT;
    ORIENTATION frameOrientation =
        this.getWidth() > this.getHeight() ? ORIENTATION.LANDSCAPE : ORIENTATION.PORTRAIT;

    // Example: a 4000x3000 image in a 1200x800 view is landscape in both, so it is scaled to
    // exactly 1200x800 without keeping its ratio; a 3000x4000 image in that view is left full
    // size. Equal sides count as portrait.
    if (imageOrientation == frameOrientation
        && (image.getWidth() != this.getWidth() || image.getHeight() != this.getHeight())) {
      image = scaleImage(image, this.getWidth(), this.getHeight());
    }

    setImageBitmap(image);

    invalidate();
  }

  public void setupPaint() {
    this.paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);

    if (this.lineProps != null) {
      // When lineProps is set, both "thickness" (a number, in pixels) and "color" (a string
      // Color.parseColor accepts, such as "#FF0000") are read.
      paint.setStrokeWidth((float) this.lineProps.getDouble("thickness"));
      paint.setColor(Color.parseColor(this.lineProps.getString("color")));
    } else {
      paint.setStrokeWidth(3f);
      paint.setColor(Color.CYAN);
    }
  }

  public void setLineProps(ReadableMap props) {
    this.lineProps = props;
    setupPaint();
    invalidate();
  }

  void setOutputImages(ReadableArray images) {
    this.outputImages = images;
  }

  /**
   * With no completed strokes this does nothing; otherwise path is rebuilt without the newest
   * stroke.
   */
  void undo() {
    if (actions.size() > 0) {
      actions.pop();
      buildPath();
      invalidate();
    }
  }

  /**
   * Clearing also empties actions, so undo cannot bring back cleared strokes.
   */
  void clear() {
    actions.clear();
    currentPath.reset();
    path.reset();
    invalidate();
  }

  void save(final Promise promise) {
    if (image == null) {
      promise.reject(REJECT_TAG, "Image was null");
      return;
    }

    // Strokes are in view coordinates. Inverting the image matrix maps them onto the image, and the
    // copy keeps drawing on the view from changing what is saved.
    final Matrix toImage = new Matrix();
    getImageMatrix().invert(toImage);
    final Path strokes = new Path(path);

    Thread backgroundThread =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                // The output has the image's own pixel size, not the view's; RGB_565 has no alpha
                // channel, which JPEG does not keep anyway.
                Bitmap bitmap =
                    Bitmap.createBitmap(
                        image.getWidth(), image.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.setBitmap(bitmap);
                canvas.drawBitmap(image, 0, 0, paint);
                // Example: if the view shows the image at half size, the inverted matrix doubles
                // stroke coordinates, so a stroke at view x=100 lands at image x=200.
                canvas.concat(toImage);
                canvas.drawPath(strokes, paint);

                // bitmap is written out in the background
                for (int i = 0; i < outputImages.size(); i++) {
                  ReadableMap imgProps = outputImages.getMap(i);
                  int width = 0;
                  if (imgProps.hasKey("width")) {
                    width = imgProps.getInt("width");
                  }

                  int height = 0;
                  if (imgProps.hasKey("height")) {
                    height = imgProps.getInt("height");
                  }

                  String writeTo = imgProps.getString("filename");
                  if (writeTo == null) {
                    promise.reject(REJECT_TAG, "filePath was null");
                    return;
                  }

                  Bitmap output = bitmap;
                  if (width != 0 && height != 0) {
                    output = scaleImage(bitmap, width, height);
                  }

                  boolean result = saveImage(output, writeTo);
                  if (!result) {
                    promise.reject(REJECT_TAG, "Image failed to save");
                    return;
                  }
                }

                // return filepath(s) upon successful save
                promise.resolve(getSavedImagePaths());
              }
            });

    backgroundThread.start();
  }

  public void buildPath() {
    // Any stroke in progress is dropped; only completed strokes from actions are kept, in drawing
    // order.
    path.reset();

    for (int i = 0; i < actions.size(); i++) {
      path.addPath(actions.get(i));
    }
  }

  /**
   * Paths follow saveImage's naming, files dir + "/" + filename + ".jpg", so "photo1" becomes
   * ".../files/photo1.jpg"; with no current activity this returns null and the promise resolves
   * with null.
   */
  private WritableArray getSavedImagePaths() {
    WritableArray array = new WritableNativeArray();

    if (context.getCurrentActivity() == null) {
      return null;
    }

    for (int i = 0; i < outputImages.size(); i++) {
      ReadableMap props = outputImages.getMap(i);
      String filePath = props.getString("filename");
      String path = context.getCurrentActivity().getFilesDir() + "/" + filePath + ".jpg";
      array.pushString(path);
    }
    return array;
  }

  private Bitmap scaleImage(Bitmap srcImage, int width, int height) {
    // filter false means nearest-neighbour sampling, with no smoothing when shrinking or
    // enlarging.
    return Bitmap.createScaledBitmap(srcImage, width, height, false);
  }

  private boolean saveImage(Bitmap srcImage, String fileName) {
    if (context.getCurrentActivity() == null) {
      return false;
    }

    File path = context.getCurrentActivity().getFilesDir();
    File file = new File(path, fileName + ".jpg");

    // An existing file is deleted first, and a failed delete makes the save report failure.
    if (file.exists()) {
      boolean deleted = file.delete();
      if (!deleted) {
        return false;
      }
    }

    try {
      FileOutputStream stream = new FileOutputStream(file);
      // 100 is the highest JPEG quality setting.
      srcImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      stream.flush();
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  public enum ORIENTATION {
    PORTRAIT,
    LANDSCAPE
  }

  // CHECKSTYLE:OFF
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The image is reloaded and the paint recreated on every layout pass, so a new source or
    // lineProps change only shows on the image after a layout.
    super.onLayout(changed, left, top, right, bottom);

    loadImage();

    setupPaint();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Strokes are drawn in view coordinates on top of the bitmap that super.onDraw has painted.
    canvas.drawPath(path, paint);
    canvas.restore();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float eventX = event.getX();
    float eventY = event.getY();

    // Returning false before an image is loaded leaves the gesture unconsumed.
    if (image == null) {
      return false;
    }

    float controlX;
    float controlY;

    int historySize = event.getHistorySize();
    switch (event.getAction()) {
      // Each finger down starts a new sub-path in both paths at the touch point.
      case MotionEvent.ACTION_DOWN:
        currentPath.moveTo(eventX, eventY);
        path.moveTo(eventX, eventY);
        lastTouchX = eventX;
        lastTouchY = eventY;
        return true;
      case MotionEvent.ACTION_UP:
        // Samples batched since the last event are replayed first, so fast strokes keep their
        // intermediate points; each quadTo uses the previous point as control and the sample as
        // end point.
        for (int i = 0; i < historySize; i++) {
          controlX = event.getHistoricalX(i);
          controlY = event.getHistoricalY(i);
          currentPath.quadTo(lastTouchX, lastTouchY, controlX, controlY);
          path.quadTo(lastTouchX, lastTouchY, controlX, controlY);
          lastTouchX = controlX;
          lastTouchY = controlY;
        }
        currentPath.quadTo(lastTouchX, lastTouchY, eventX, eventY);
        path.quadTo(lastTouchX, lastTouchY, eventX, eventY);

        // A copy is pushed because currentPath is reset and reused for the next stroke.
        actions.add(new Path(currentPath));
        currentPath.reset();

        break;
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < historySize; i++) {
          controlX = event.getHistoricalX(i);
          controlY = event.getHistoricalY(i);
          currentPath.quadTo(lastTouchX, lastTouchY, controlX, controlY);
          path.quadTo(lastTouchX, lastTouchY, controlX, controlY);
          lastTouchX = controlX;
          lastTouchY = controlY;
        }
        currentPath.quadTo(lastTouchX, lastTouchY, eventX, eventY);
        path.quadTo(lastTouchX, lastTouchY, eventX, eventY);

        break;
      case MotionEvent.ACTION_CANCEL:
        break;
      case MotionEvent.ACTION_BUTTON_PRESS:
        performClick();
        break;
      default:
        break;
    }

    // Set after every event, so the next move curves on from where this one ended.
    lastTouchX = eventX;
    lastTouchY = eventY;
    invalidate();

    return true;
  }
  // CHECKSTYLE:ON

  public boolean performClick() {
    super.performClick();
    return true;
  }
}
