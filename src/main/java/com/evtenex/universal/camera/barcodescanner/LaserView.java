/*
 * Draws a horizontal line through the centre of the view finder rect, styled from the "laser"
 * entry of the props. A props change rebuilds the paint and invalidates. setViewFinderRect only
 * stores the rect, so a new rect shows at the next redraw.
 */
package com.evtenex.universal.camera.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.evtenex.universal.camera.Utilities;

public class LaserView extends View {
    private String TAG = "LaserView";

    private Paint laserPaint;
    private RectF viewFinderRect;
    private int laserLength;

    public LaserView(Context context) {
        super(context);
    }

    public LaserView(Context context, RectF viewRect, ReadableMap viewFinderProps) {
        super(context);
        viewFinderRect = viewRect;
        setupLaser(viewFinderProps);
    }

    public void setViewFinderRect(RectF viewRect) {
        viewFinderRect = viewRect;

    }

    public void setViewFinderProps(ReadableMap viewFinderProps) {
        setupLaser(viewFinderProps);
    }

    /**
     * Without a "laser" key the paint keeps its defaults, and laserLength keeps its previous
     * value, starting at 0.
     */
    private void setupLaser(ReadableMap viewFinderProps) {
        laserPaint = new Paint();
        laserPaint.setStyle(Paint.Style.STROKE);
        laserPaint.setStrokeCap(Paint.Cap.ROUND);

        if(viewFinderProps != null && viewFinderProps.hasKey("laser")) {
            ReadableMap laser = viewFinderProps.getMap("laser");
            laserPaint.setColor(Color.parseColor(laser.getString("color")));
            // The stroke width is used as raw pixels, while the length is converted from dp.
            laserPaint.setStrokeWidth((float) laser.getDouble("width"));
            laserLength = Utilities.getPxValueFromDp( laser.getInt("length"));
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // The paint is null only after the one-argument constructor, where no rect is set either.
        if(laserPaint != null) {
            float x = viewFinderRect.left + viewFinderRect.width() / 2f;
            float y = viewFinderRect.top + viewFinderRect.height() / 2f;

            canvas.drawLine(x - laserLength / 2f, y, x + laserLength / 2f, y, laserPaint);
        }

        canvas.restore();
    }
}
