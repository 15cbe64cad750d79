/*
 * Dims everything outside the view finder rect with black. Its opacity comes from the
 * "transparency" prop as a 0-1 fraction, and a props or rect change redraws.
 */
package com.evtenex.universal.camera.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;

public class TransparencyView extends View {

    private Paint transparencyPaint;
    private RectF viewFinderRect;
    private ReadableMap viewFinderProps;

    public TransparencyView(Context context) {
        super(context);
    }

    public TransparencyView(Context context, RectF viewRect, ReadableMap props) {
        super(context);

        viewFinderRect = viewRect;
        transparencyPaint = new Paint();
        transparencyPaint.setStyle(Paint.Style.FILL);
        transparencyPaint.setColor(0xff000000);
        viewFinderProps = props;
        setupTransparency();
    }

    /**
     * Example: 0.6 gives alpha 153. With no key the alpha is 0 and nothing shows. The props must
     * be non-null.
     */
    private void setupTransparency() {
        if(viewFinderProps.hasKey("transparency")) {
            int alpha = (int) (viewFinderProps.getDouble("transparency") * 255d);

            transparencyPaint.setAlpha(alpha);
        } else {
            transparencyPaint.setAlpha(0);
        }
    }

    public void setViewFinderRect(RectF viewRect) {
        viewFinderRect = viewRect;
        invalidate();
    }

    public void setViewFinderProps(ReadableMap viewFinderProps) {
        this.viewFinderProps = viewFinderProps;
        setupTransparency();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // DIFFERENCE removes the rect from the clip, so drawPaint fills only the area around it.
        canvas.clipRect(viewFinderRect, Region.Op.DIFFERENCE );
        canvas.drawPaint(transparencyPaint);
        canvas.restore();
    }
}
