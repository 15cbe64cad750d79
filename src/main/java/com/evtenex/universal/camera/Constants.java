/*
 * Shared settings for the camera package: picture size and quality limits, standard aspect ratios
 * with a tolerance for matching preview sizes, a barcode preview width, the full list of supported
 * barcode formats, and default values for drawing the viewfinder.
 */
package com.evtenex.universal.camera;

import android.graphics.Color;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

public class Constants {
    // picture constants
    public static final int COMPRESSION_QUALITY = 50;
    public static final int MAX_FRAME_WIDTH = 1200;
    public static final int MAX_FRAME_HEIGHT = 675;
    static final int PICTURE_QUALITY = 100;

    /**
     * Aspect ratios are expressed as width over height; for example, 16/9 ≈ 1.78.
     */
    static final float ONE_BY_ONE = 1f;
    static final float FOUR_BY_THREE = 4f / 3f;
    static final float SIXTEEN_BY_NINE = 16f / 9f;

    static final float PREVIEW_ASPECT_TOLERANCE = 0.1f;

    // Barcode constants
    static final int BARCODE_PREVIEW_WIDTH = 1280;
    /**
     * A mutable list filled once by the static block. CameraPreview iterates it to match format
     * names and also passes it directly as the format list for "all", so its contents decide what
     * both paths accept.
     */
    static final List<BarcodeFormat> BARCODE_ALL_FORMATS = new ArrayList<>();

    // Viewfinder constants
    public static final int MIN_FRAME_WIDTH = 240;
    public static final int MIN_FRAME_HEIGHT = 240;
    public static final int VIEW_FINDER_FRAME_WIDTH = 50;
    public static final int VIEW_FINDER_STROKE_LENGTH = 100;
    /**
     * Opaque white; the alpha value is also kept on its own in VIEW_FINDER_STROKE_ALPHA.
     */
    public static final int VIEW_FINDER_STROKE_COLOR = Color.argb(255, 255, 255, 255);
    public static final int VIEW_FINDER_STROKE_ALPHA = 255;
    public static final float VIEW_FINDER_STROKE_WIDTH = 15.0f;

    static {
        BARCODE_ALL_FORMATS.add(BarcodeFormat.AZTEC);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.CODABAR);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.CODE_39);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.CODE_93);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.CODE_128);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.EAN_8);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.EAN_13);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.ITF);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.MAXICODE);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.PDF_417);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.QR_CODE);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.RSS_14);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.RSS_EXPANDED);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.UPC_A);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.UPC_E);
        BARCODE_ALL_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
    }
}
