/*
 * Static helpers for the camera view. They convert display rotation to degrees, build a matrix
 * from a -1000..1000 coordinate space to view pixels, send React Native events, convert preview
 * frames between YUV, JPEG and bitmaps, scale face rectangles, rotate, mirror or crop bitmaps,
 * convert dp to px, and lock or unlock orientation. rotateYuvFrame chains these steps: it
 * compresses a YUV frame to JPEG, decodes it to a bitmap, rotates it, and then rebuilds a YUV byte
 * array through getYuvFrame and bitmapFrameToYuv.
 */
package com.evtenex.universal.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.TypedValue;
import android.view.Surface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.ByteArrayOutputStream;

public class Utilities {
    /**
     * Any value other than the four Surface constants falls through to 0.
     */
    static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    /**
     * True for 90 and 270, when width and height are swapped relative to the natural orientation.
     */
    static boolean isLandscapeOrientation(Activity activity) {
        int rotation = getDisplayRotation(activity);

        if (rotation == 90 || rotation == 270) {
            return true;
        }

        return false;
    }

    /**
     * The mirror is applied first, then the rotation, then the scale and translate. Example,
     * rotation 0 in a 1000x2000 view: (1000, 0) mirrors to (-1000, 0), scales by 0.5 and 1 to
     * (-500, 0), and shifts by (500, 1000) to (0, 1000), the left edge at mid-height.
     */
    public static void prepareMatrix(Matrix matrix, int rotation, int viewWidth, int viewHeight) {
        matrix.setScale(-1, 1);
        matrix.postRotate(rotation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * The data is nested under key, so JavaScript sees { key: data } for the given view id and
     * event name.
     */
    public static void sendEvent(ReactContext reactContext, int viewId, String eventName, String key, WritableMap data) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putMap(key, data);
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, eventName, writableMap);
    }

    /**
     * The frame round-trips through JPEG at the caller's quality before decoding, so lower quality
     * loses detail in the returned bitmap.
     */
    public static Bitmap convertPreviewBytesToBitmap(Camera.Parameters params, int previewWidth, int previewHeight, byte[] bytes, int quality) {
        YuvImage yuvImage = new YuvImage(bytes, params.getPreviewFormat(), previewWidth, previewHeight, null);

        ByteArrayOutputStream baos =  new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), quality, baos);
        byte[] byteResult = baos.toByteArray();

        return BitmapFactory.decodeByteArray(byteResult, 0, byteResult.length);
    }

    public static byte[] rotateYuvFrame(byte[] bytes, Camera.Parameters params, int previewWidth, int previewHeight, int rotation) {
        YuvImage yuvImage = new YuvImage(bytes, params.getPreviewFormat(), previewWidth, previewHeight, null);

        ByteArrayOutputStream baos =  new ByteArrayOutputStream();
        // Full quality keeps JPEG loss to a minimum before the pixels are rotated and converted
        // back.
        yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), Constants.PICTURE_QUALITY, baos);
        byte[] byteResult = baos.toByteArray();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        // The JPEG has the unrotated preview size, so the rotation is applied only at
        // createBitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                byteResult, 0, byteResult.length);
        // Filtering is on, which smooths the result when the angle is not a multiple of 90.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // For 90 or 270 degrees the rotated width and height are swapped, and the YUV buffer is
        // sized from the rotated bitmap.
        byte[] rotatedBytes = getYuvFrame(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), rotatedBitmap);
        bitmap.recycle();
        rotatedBitmap.recycle();

        return rotatedBytes;
    }

    /**
     * Scales the eye midpoint from the start size to the end size and returns a square around it
     * with half-side equal to the scaled eye distance. Example: 320x240 to 640x480, midpoint
     * (100,50), eyes 20 gives (160,60,240,140). The distance uses only the width ratio.
     */
    public static RectF face2RectF(FaceDetector.Face face, float startWidth, float startHeight, float endWidth, float endHeight) {
        PointF midEyes = new PointF();
        face.getMidPoint(midEyes);

        float widthRatio = endWidth / startWidth;
        float heightRatio = endHeight / startHeight;

        float x = midEyes.x * widthRatio;
        float y = midEyes.y * heightRatio;

        float eyeDistance = face.eyesDistance() * widthRatio;

        return new RectF(x - eyeDistance, y - eyeDistance, x + eyeDistance, y + eyeDistance);
    }

    /**
     * preScale places the mirror before the rotation, so flipping happens in the bitmap's own
     * axes.
     */
    static Bitmap rotateImage(Bitmap bitmap, int degrees, boolean mirrorX, boolean mirrorY) {
        Matrix matrix = new Matrix();
        float scaleX = 1;
        float scaleY = 1;
        if(mirrorX) {
            scaleX = -1;
        }

        if(mirrorY) {
            scaleY = -1;
        }

        matrix.preScale(scaleX, scaleY);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    }

    /**
     * The bitmap is always flipped vertically before rotating. The crop is a centred square taken
     * from the source, e.g. 1280x720 gives x=280 and a 720x720 square.
     */
    public static Bitmap rotateAndTrimImageToSquare(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();

        float scaleX = 1;
        float scaleY = -1;

        matrix.preScale(scaleX, scaleY);
        matrix.postRotate(degrees);

        int x = 0;
        int y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (bitmap.getWidth() > bitmap.getHeight()) {
            x = (width - height) / 2;
            width = height;
        } else if (bitmap.getWidth() < bitmap.getHeight()) {
            y = (height - width) / 2;
            height = width;
        }

        // Odd sides are rounded down to even, so the crop stays inside the bitmap.
        if(width % 2 != 0) {
            width = width - 1;
        }

        if(height % 2 != 0) {
            height = height - 1;
        }

        return Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);

    }

    /**
     * The buffer holds width*height luma bytes plus half as many chroma bytes. bmp is recycled
     * here, so callers must not use it afterwards.
     */
    private static byte [] getYuvFrame(int width, int height, Bitmap bmp){
        int argb[] = new int[width * height];
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte [] yuv = new byte[width * height * 3 / 2];
        bitmapFrameToYuv(yuv,argb, width, height);
        bmp.recycle();
        return yuv;
    }

    /**
     * Fills the luma plane row by row, then interleaved chroma pairs after it. For a 4x2 frame
     * that is 8 luma bytes plus 2 pairs from row 0, 12 bytes in all.
     */
    private static void bitmapFrameToYuv(byte [] yuv, int argb [], int width,int height){
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int rgb = argb[index];
                // Alpha is dropped; only the low 24 colour bits are used.
                R = (rgb & 0xff0000) >> 16;
                G = (rgb & 0xff00) >> 8;
                B = (rgb & 0xff);
                // Integer BT.601 weights. White (255,255,255) gives ((220*255+128)>>8)+16 = 235,
                // and both chroma values come out as 128.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                // V is computed with the blue-weighted coefficients and U with the red-weighted
                // ones, so each pair below is stored red-difference first.
                V = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                U = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is written only on even rows at even indices, one pair per 2x2 block when
                // the width is even.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }
    }

    /**
     * It uses system display metrics and truncates, so at density 2.75, 10 dp gives 27.5 and then
     * 27.
     */
    public static int getPxValueFromDp(int dips) {
        return (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dips,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * A null activity is ignored. LOCKED keeps whatever orientation is current.
     */
    static void lockOrientation(Activity activity) {
        if(activity == null) {
            return;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * SENSOR lets the orientation follow the device sensor again.
     */
    static void unlockOrientation(Activity activity) {
        if(activity == null) {
            return;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
