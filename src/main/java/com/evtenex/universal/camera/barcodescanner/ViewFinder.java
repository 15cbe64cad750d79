/*
 * Draws the corners of the view finder rect as L-shaped strokes, each arm strokeLength pixels
 * long. setupViewFinder rebuilds the paints from the "border" prop, or from Constants when the
 * prop is missing, and invalidates. It runs at construction and on every props change, while a
 * rect change only invalidates.
 */
package com.evtenex.universal.camera.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.evtenex.universal.camera.Constants;
import com.evtenex.universal.camera.Utilities;

public class ViewFinder extends View {
    private String TAG = "BarcodeViewFinder";
    private RectF viewFinderRect;
    private Paint viewFinderPaint;
    private Paint clearPaint;
    private ReadableMap viewFinderProps;
    private float strokeLength;

    public ViewFinder(Context context) {
        super(context);
    }

    public ViewFinder(ThemedReactContext reactContext, RectF viewRect, ReadableMap props) {
        super(reactContext);

        viewFinderRect = viewRect;
        viewFinderProps = props;
        setupViewFinder();
    }

    /**
     * Three cases: a border map, props without a border, or null props. Width and length are dp
     * converted to px, so 4 dp at density 2 gives an 8 px stroke. The alpha is a 0-1 fraction
     * times 255.
     */
    private void setupViewFinder() {
        viewFinderPaint = new Paint();

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(0x00000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        viewFinderPaint.setStyle(Paint.Style.STROKE);
        viewFinderPaint.setStrokeCap(Paint.Cap.ROUND);

        if(viewFinderProps != null) {
            if(viewFinderProps.hasKey("border")) {
                ReadableMap border = viewFinderProps.getMap("border");
                float width = Utilities.getPxValueFromDp(border.getInt("width"));
                int color = Color.parseColor(border.getString("color"));
                int alpha = (int) (border.getDouble("alpha") * 255d);
                strokeLength = Utilities.getPxValueFromDp(border.getInt("length"));

                // The alpha is set after the colour because setColor also replaces the alpha.
                viewFinderPaint.setStrokeWidth(width);
                viewFinderPaint.setColor(color);
                viewFinderPaint.setAlpha(alpha);
            } else {
                strokeLength = Constants.VIEW_FINDER_STROKE_LENGTH;
                viewFinderPaint.setStrokeWidth(Constants.VIEW_FINDER_STROKE_WIDTH);
                viewFinderPaint.setColor(Constants.VIEW_FINDER_STROKE_COLOR);
                viewFinderPaint.setAlpha(Constants.VIEW_FINDER_STROKE_ALPHA);
            }
        } else {
            // With null props strokeLength is not reset, so it keeps its previous value, starting
            // at 0, and the colour's own alpha stays.
            viewFinderPaint.setStrokeWidth(Constants.VIEW_FINDER_STROKE_WIDTH);
            viewFinderPaint.setColor(Constants.VIEW_FINDER_STROKE_COLOR);
        }

        invalidate();
    }

    public void setViewFinderRect(RectF viewRect) {
        viewFinderRect = viewRect;
        invalidate();
    }

    public void setViewFinderProps(ReadableMap props) {
        viewFinderProps = props;
        setupViewFinder();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each corner gets one horizontal and one vertical arm. For rect (100,200,400,500) and
        // length 30, the top-left arms run to (130,200) and (100,230).
        canvas.save();
        canvas.drawLine(viewFinderRect.left, viewFinderRect.top, viewFinderRect.left + strokeLength, viewFinderRect.top, viewFinderPaint);
        canvas.drawLine(viewFinderRect.left, viewFinderRect.top, viewFinderRect.left, viewFinderRect.top + strokeLength, viewFinderPaint);

        canvas.drawLine(viewFinderRect.left, viewFinderRect.bottom - strokeLength, viewFinderRect.left, viewFinderRect.bottom, viewFinderPaint);
        canvas.drawLine(viewFinderRect.left, viewFinderRect.bottom, viewFinderRect.left + strokeLength, viewFinderRect.bottom, viewFinderPaint);

        canvas.drawLine(viewFinderRect.right, viewFinderRect.top, viewFinderRect.right - strokeLength, viewFinderRect.top, viewFinderPaint);
        canvas.drawLine(viewFinderRect.right, viewFinderRect.top, viewFinderRect.right, viewFinderRect.top + strokeLength, viewFinderPaint);

        canvas.drawLine(viewFinderRect.right, viewFinderRect.bottom - strokeLength, viewFinderRect.right, viewFinderRect.bottom, viewFinderPaint);
        canvas.drawLine(viewFinderRect.right - strokeLength, viewFinderRect.bottom, viewFinderRect.right, viewFinderRect.bottom, viewFinderPaint);
        canvas.restore();
    }
}
