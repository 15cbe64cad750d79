/*
 * Holds one static rect shared by all callers, centred in a container and sized in dp. getFrame
 * returns null until setFrameParameters first runs.
 */
package com.evtenex.universal.camera.barcodescanner;

import android.graphics.RectF;

import com.evtenex.universal.camera.Utilities;

public class ViewFinderFrame {
    private static String TAG = "ViewFinderFrame";
    private static RectF frame;

    /**
     * Right and bottom mirror left and top, so an odd margin widens the frame. A container 1081 px
     * wide with a 750 px frame gives left 165 and right 916, 751 px.
     */
    public static void setFrameParameters(int containerWidth, int containerHeight, int frameWidthDP, int frameHeightDP) {
        int frameWidth = Utilities.getPxValueFromDp(frameWidthDP);
        int frameHeight = Utilities.getPxValueFromDp(frameHeightDP);
        int left = (containerWidth - frameWidth) / 2;
        int top = (containerHeight - frameHeight) / 2;
        int right = containerWidth - left;
        int bottom = containerHeight - top;

        frame = new RectF(left, top, right, bottom);
    }

    public static RectF getFrame() {
        return frame;
    }
}
