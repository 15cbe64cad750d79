/*
 * Mounts native views through UIManager.createView in the test React app, feeds them touch events
 * and checks what they draw, save or change. The annotate and signature tests read results back
 * through their modules' promise calls, which settled waits on, and compare saved files or stroke
 * lists. The volume test ties a SeekBar to the music stream in AudioManager and to a Settings
 * content observer, and the orientation test checks the requested orientation of the activity.
 * Native graphics mode is needed because the assertions read real pixel colours from rendered
 * bitmaps and saved JPEGs.
 */
package com.evtenex.universal.views;

import static com.evtenex.universal.ReactTestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  private ReactTestApp app;

  @Before
  public void setUp() {
    app = ReactTestApp.start();
  }

  /** JS creates the view in the root view; it is laid out on the next frame. */
  private View create(int tag, String className, Map<String, Object> props) {
    // Root tag 1 is the parent; the view gets the tag as its id, which is why findViewById(tag)
    // finds it afterwards.
    app.call("UIManager", "createView", tag, className, 1, props);
    // Advancing the clock runs the next frame, so the view has its size before any touch or
    // render.
    app.advance(100);
    return app.activity.findViewById(tag);
  }

  /** A finger drawn through the points: down at the first, moves, up at the last. */
  private static void drag(View view, float[]... points) {
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i < points.length; i++) {
      // The first point is always DOWN, even if it is the only one; with three points the actions
      // are DOWN, MOVE, UP.
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // Event times are 10 ms apart from the same down time, so the gesture reads as one
      // continuous stroke.
      MotionEvent event = MotionEvent.obtain(down, down + 10L * i, action, points[i][0], points[i][1], 0);
      view.dispatchTouchEvent(event);
      // Events come from a pool, so each is returned after dispatch.
      event.recycle();
    }
  }

  /**
   * Draws the view into a bitmap of its laid-out size; a view not yet laid out would have zero
   * width and height.
   */
  private static Bitmap render(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static boolean isRed(int pixel) {
    // Loose thresholds so anti-aliasing and JPEG compression still count as red, while white or
    // transparent pixels do not.
    return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
  }

  /**
   * Writes a plain white PNG of the given size and returns its path as the view's source, so any
   * red pixel found later must come from a stroke.
   */
  private String image(int width, int height) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    File file = new File(app.activity.getFilesDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  @Test
  public void annotateDrawsStrokesThatUndoAndClearRemoveAndSaveWrites() throws Exception {
    View view = create(2, "AnnotateView", map("source", image(32, 47), "lineProps", map("color", "#ff0000", "thickness", 8),
        "outputImages", List.of(map("filename", "full"), map("filename", "small", "width", 16, "height", 8))));
    // A horizontal red stroke, 8 wide, across y = 100.
    drag(view, new float[] {40, 100}, new float[] {160, 100}, new float[] {280, 100});

    CatalystInstance.Call save = app.settled(app.call("AnnotateModule", "save", 2));
    File dir = app.activity.getFilesDir();
    // save resolves with one path per output image, each with ".jpg" appended to its filename.
    assertEquals(List.of(dir + "/full.jpg", dir + "/small.jpg"), save.value);
    Bitmap full = BitmapFactory.decodeFile(dir + "/full.jpg");
    // The output with no size comes out at the view's width, not the 32-pixel source width.
    assertEquals(view.getWidth(), full.getWidth());
    assertTrue(isRed(full.getPixel(160, 100)));
    // A point 100 pixels below the stroke stays unpainted.
    assertTrue(!isRed(full.getPixel(160, 200)));
    Bitmap small = BitmapFactory.decodeFile(dir + "/small.jpg");
    assertEquals(16, small.getWidth());
    assertEquals(8, small.getHeight());

    // Undo removes the only stroke, so the same point is no longer red in a fresh save.
    app.call("AnnotateModule", "undo", 2);
    app.settled(app.call("AnnotateModule", "save", 2));
    assertTrue(!isRed(BitmapFactory.decodeFile(dir + "/full.jpg").getPixel(160, 100)));
    drag(view, new float[] {40, 300}, new float[] {160, 300}, new float[] {280, 300});
    // Clear removes the newer stroke drawn at y = 300 as well.
    app.call("AnnotateModule", "clear", 2);
    app.settled(app.call("AnnotateModule", "save", 2));
    assertTrue(!isRed(BitmapFactory.decodeFile(dir + "/full.jpg").getPixel(160, 300)));
  }

  @Test
  public void strokesOnAnImageShownAtItsOwnSizeAreSavedWhereTheyWereDrawn() throws Exception {
    View view = create(2, "AnnotateView", map("source", image(94, 64), "lineProps", map("color", "#ff0000", "thickness", 30),
        "outputImages", List.of(map("filename", "wide"))));
    // The stroke runs through the view's centre from a quarter to three quarters of its width.
    float middle = view.getHeight() / 2f; // the landscape image is fitted to the portrait view's width, centred
    drag(view, new float[] {view.getWidth() * 0.25f, middle}, new float[] {view.getWidth() * 0.5f, middle},
        new float[] {view.getWidth() * 0.75f, middle});
    app.settled(app.call("AnnotateModule", "save", 2));
    Bitmap saved = BitmapFactory.decodeFile(app.activity.getFilesDir() + "/wide.jpg");
    // With no size given this output keeps the 94-pixel width of the source image.
    assertEquals(94, saved.getWidth());
    // The stroke through the view's centre lands on the image centre (47, 32); its 30-pixel
    // thickness tolerates small rounding in the mapping.
    assertTrue(isRed(saved.getPixel(47, 32)));
  }

  @Test
  public void annotateRejectsWithoutAnImageOrForAnotherView() {
    create(2, "AnnotateView", map("outputImages", List.of(map("filename", "none"))));
    // Without a source image save rejects with "Image was null".
    assertEquals("Image was null", app.settled(app.call("AnnotateModule", "save", 2)).message);
    create(3, "ReactNativeVolumeController", map());
    // The tag of a view that is not an annotate view is rejected with "Unexpected view type".
    assertEquals("Unexpected view type", app.settled(app.call("AnnotateModule", "save", 3)).message);
  }

  @Test
  public void signatureDrawsByTouchAndSavesItsStrokes() {
    View pad = create(4, "SignatureViewComponent", map("color", "#ff0000", "lineWidth", 6));
    render(pad); // the first draw lays out the lines given so far
    drag(pad, new float[] {20, 50}, new float[] {100, 50}, new float[] {200, 50});
    Map<?, ?> saved = (Map<?, ?>) app.settled(app.call("SignatureView", "save", 4)).value;
    // Three touch points give two segments, each from the previous point (lx, ly) to the current
    // one (mx, my), with coordinates returned as doubles.
    assertEquals(List.of(map("lx", 20.0, "ly", 50.0, "mx", 100.0, "my", 50.0), map("lx", 100.0, "ly", 50.0, "mx", 200.0, "my", 50.0)),
        saved.get("strokes"));
    Bitmap drawn = render(pad);
    assertTrue(isRed(drawn.getPixel(150, 51)));
    // The line is 6 wide, so y = 58, eight pixels from the stroke at y = 50, stays unpainted.
    assertTrue(!isRed(drawn.getPixel(150, 58)));

    // A null code means the promise resolved instead of rejecting.
    assertNull(app.settled(app.call("SignatureView", "clear", 4)).code);
    assertEquals(map("strokes", List.of()), app.settled(app.call("SignatureView", "save", 4)).value);
    app.call("UIManager", "updateView", 4, "SignatureViewComponent", map("changeable", false));
    // With changeable false the drag is ignored and no strokes are added.
    drag(pad, new float[] {20, 80}, new float[] {100, 80}, new float[] {200, 80});
    assertEquals(map("strokes", List.of()), app.settled(app.call("SignatureView", "save", 4)).value);
    app.call("UIManager", "updateView", 4, "SignatureViewComponent", map("changeable", null, "color", null)); // props removed
    long time = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 110, 0);
    MotionEvent fastMove = MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, 110, 0);
    // The batch makes the sample at x = 100 history and x = 200 the current position; both must
    // become segments, so history samples are not dropped.
    fastMove.addBatch(time + 20, 200, 110, 1, 1, 0); // the sample at 100 becomes history
    pad.dispatchTouchEvent(down);
    pad.dispatchTouchEvent(fastMove);
    assertEquals(List.of(map("lx", 20.0, "ly", 110.0, "mx", 100.0, "my", 110.0), map("lx", 100.0, "ly", 110.0, "mx", 200.0, "my", 110.0)),
        ((Map<?, ?>) app.settled(app.call("SignatureView", "save", 4)).value).get("strokes"));

    app.call("UIManager", "updateView", 4, "SignatureViewComponent",
        map("lines", List.of(map("lx", 1, "ly", 2, "mx", 30, "my", 40))));
    assertEquals(map("strokes", List.of(map("lx", 1.0, "ly", 2.0, "mx", 30.0, "my", 40.0))),
        app.settled(app.call("SignatureView", "save", 4)).value);
    // Drawing strokes from JS resolves without an error code.
    assertNull(app.settled(app.call("SignatureView", "draw", 4, map("strokes", List.of(map("lx", 5, "ly", 5, "mx", 50, "my", 60))))).code);
    create(5, "AnnotateView", map());
    // Save on a tag that is not a signature view rejects like the annotate module does.
    assertEquals("Unexpected view type", app.settled(app.call("SignatureView", "save", 5)).message);
  }

  @Test
  public void volumeBarFollowsTheMusicStreamAndMovesItWhenEnabled() {
    AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
    SeekBar bar = (SeekBar) create(6, "ReactNativeVolumeController", map());
    // Progress is the music volume as a percentage of the maximum, truncated: if the maximum were
    // 15, volume 5 would show 33.
    assertEquals((int) ((max / 3) / (float) max * 100), bar.getProgress());

    int y = bar.getHeight() / 2;
    drag(bar, new float[] {bar.getWidth() * 0.5f, y}, new float[] {bar.getWidth() * 0.8f, y}, new float[] {bar.getWidth() - 1, y});
    // A drag on the bar before enabled is set leaves the volume as it was.
    assertEquals(max / 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    // The disabled drag also emits no onSliderRelease.
    assertTrue(app.events("onSliderRelease").isEmpty());

    app.call("UIManager", "updateView", 6, "ReactNativeVolumeController", map("enabled", true));
    drag(bar, new float[] {bar.getWidth() * 0.5f, y}, new float[] {bar.getWidth() * 0.8f, y}, new float[] {bar.getWidth() - 1, y});
    // After enabling, a drag to the right edge sets the volume to at least 90% of the maximum.
    assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= max * 9 / 10);
    // The release event names the bar's own view tag.
    assertEquals(Integer.valueOf(6), app.events("onSliderRelease").get(0).viewTag);

    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    // An outside volume change reaches the bar through its observer on the system settings URI,
    // after the looper idles.
    app.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    app.idle();
    assertEquals(0, bar.getProgress());
    ((ViewGroup) bar.getParent()).removeView(bar); // unmounted
    // Removing the bar from its parent unregisters that observer.
    assertTrue(shadowOf(app.activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
  }

  @Test
  public void orientationLocksToTheCurrentOneAndUnlocksToTheSensor() {
    app.call("Orientation", "lockOrientation");
    // With the default portrait configuration, locking keeps portrait but lets the sensor flip it.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.activity.getRequestedOrientation());
    app.activity.getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
    app.call("Orientation", "lockOrientation");
    // Locking follows the current configuration, so after the change to landscape it locks to
    // sensor landscape.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
    app.call("Orientation", "unlockOrientation");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.activity.getRequestedOrientation());

    app.controller.pause().stop().destroy();
    // After destroy there is no activity to lock; the call must not throw.
    app.call("Orientation", "lockOrientation"); // no activity: nothing happens
  }
}
