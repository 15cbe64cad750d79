/*
 * Draws one face rectangle as an outline over the camera preview. setFaceBoxProps styles the paint
 * from a React props map, and updateFaceBox stores the rectangle and asks for a redraw. A null
 * rectangle draws nothing.
 */
package com.evtenex.universal.camera.facedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;

public class FaceBoxView extends View {
    private Paint faceBoxPaint;
    private ReadableMap faceBoxProps;
    private RectF faceBox;
    private final String TAG = "FaceBoxView";

    public FaceBoxView(Context context) {
        super(context);
        faceBoxPaint = new Paint();
        // With no background, only the outline covers the views behind this one.
        setBackground(null);
    }

    /**
     * The outline style and the default stroke and color are applied only once this runs.
     */
    public void setFaceBoxProps(ReadableMap props) {
        faceBoxProps = props;
        setupFaceBox();
    }

    private void setupFaceBox() {
        //1=100%
        if (faceBoxProps != null) {
            String color = faceBoxProps.getString("color");
            // setColor also sets alpha from the color, so setAlpha has to come after it.
            faceBoxPaint.setColor(Color.parseColor(color));
            float thickness = (float) faceBoxProps.getDouble("thickness");
            faceBoxPaint.setStrokeWidth(thickness);
            // Alpha arrives as a fraction and is scaled to 0-255, e.g. 0.5 becomes 127.
            int alpha = (int) (faceBoxProps.getDouble("alpha") * 255);
            faceBoxPaint.setAlpha(alpha);
        } else {
            faceBoxPaint.setStrokeWidth(5);
            faceBoxPaint.setColor(Color.GREEN);
        }
        faceBoxPaint.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faceBox != null) {
            canvas.save();
            canvas.drawRect(faceBox, faceBoxPaint);
            canvas.restore();
        }
    }

    public void updateFaceBox(RectF faceBox) {
        this.faceBox = faceBox;
        invalidate();
    }
}
