/*
 * An Android view that keeps a signature both as a Path painted in onDraw and as a list of Line
 * segments that can be exported or replaced. Touches append quadratic segments to the path and
 * matching lines to the list. setLines and drawStrokes load segments from JavaScript and draw them
 * scaled and centred. Because drawLinesScaled only draws once the view is shown and sized, the
 * first onDraw rebuilds the path from the stored lines.
 */
package com.evtenex.universal.signature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.HashMap;

public class RNSignatureView extends View {
    private Paint paint = new Paint();
    private Path path = new Path();
    private static String TAG = "Signature";

    /**
     * Set to false on the first onDraw, so the stored lines are redrawn there only once.
     */
    private Boolean initialDraw = true;
    private Boolean isChangeable = true;

    /**
     * Previous touch point, carried between events; both are zero before any touch.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    ArrayList<Line> lines;

    public RNSignatureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        lines = new ArrayList<>();

        setContentDescription("Signature Pad");
    }

    public void setLineWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setColor(String color) {
        // A removed prop (null) goes back to the paint's default, black. rgba() strings are
        // converted to #AARRGGBB first. Any other string goes to Color.parseColor unchanged.
        if (color == null) {
            color = "#000000";
        }
        if (color.startsWith("rgba")) {
            color = rgbaToAARRGGBB(color);
        }
        paint.setColor(Color.parseColor(color));
    }

    public void setChangeable(boolean changeable) {
        this.isChangeable = changeable;
    }

    public void clear() {
        path.reset();
        lines.clear();
        this.invalidate();
    }

    /**
     * Replaces the stored segments with the prop's maps, whose numbers arrive as Double. A map
     * missing any of the four keys ends the import at once: segments read before it stay in the
     * list and no redraw is requested.
     */
    public void setLines(ReadableArray propLines) {
        if(propLines.size() == 0) {
            clear();
        }
        else {
            lines.clear();

            for (HashMap<String,Object> strokeMap : ((ArrayList<HashMap<String,Object>>)(Object) propLines.toArrayList())) {
                if(
                        strokeMap.get("lx")==null ||
                        strokeMap.get("ly")==null ||
                        strokeMap.get("mx")==null ||
                        strokeMap.get("my")==null
                ){
                    return;
                }
                else {
                    Line line = new Line(
                            ((Double) strokeMap.get("lx")).floatValue(),
                            ((Double) strokeMap.get("ly")).floatValue(),
                            ((Double) strokeMap.get("mx")).floatValue(),
                            ((Double) strokeMap.get("my")).floatValue()
                    );
                    lines.add(line);
                }
            }
        }
        drawFromLocalLines();
    }

    /**
     * The path is reset and a repaint requested even when drawLinesScaled draws nothing, so a pad
     * that is empty or not yet shown paints blank.
     */
    public void drawFromLocalLines() {
        path.reset();
        this.invalidate();
        drawLinesScaled(lines);
    }

    /**
     * Turns "rgba(r, g, b, a)" into the #AARRGGBB form that Color.parseColor accepts. For
     * "rgba(255, 0, 0, 0.5)" the alpha is round(127.5) = 128, which gives "#80FF0000". The
     * channels must be integers and all four must be present.
     */
    private String rgbaToAARRGGBB(String rgba) {
        String[] components = rgba.substring(5, rgba.length()-1).replace(" ", "").split(",");
        int alpha = Math.round(Float.parseFloat(components[3]) * 255f);
        int red = Integer.parseInt(components[0]);
        int green = Integer.parseInt(components[1]);
        int blue = Integer.parseInt(components[2]);
        return String.format("#%02X%02X%02X%02X", alpha, red, green, blue);

    }

    /**
     * Scales the segments so their bounding box fills 80% of the tighter-fitting side, centres
     * them and appends them to the path without resetting it. Example: a 400x200 view and 100x100
     * bounds give scales 4 and 2, a factor of 2 x 0.8 = 1.6, a 160x160 drawing and offsets (120,
     * 20).
     */
    private void drawLinesScaled(ArrayList<Line> lines) {
        // check if showing, if not, try again later
        if (!this.isShown()) {
            return;
        }
        // return if no lines
        if (lines.size() == 0) {
            return;
        }

        int height = this.getHeight();
        int width = this.getWidth();

        // don't draw if no dimensions
        if (width == 0 && height == 0) {
            return;
        }

        RectangleBounds bounds = new RectangleBounds(lines);
        int drawWidth = bounds.maxX - bounds.minX;
        int drawHeight = bounds.maxY - bounds.minY;

        // do nothing if drawing has no dimensions (only 1 pixel)
        if (drawWidth == 0 || drawHeight == 0) {
            return;
        }

        float scaleWidth = width * 1.0F / drawWidth;
        float scaleHeight = height * 1.0F / drawHeight;
        float scaleFactor = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
        scaleFactor *= 0.80;

        // empty array for scaled lines
        ArrayList<Line> scaledLines = new ArrayList<Line>();

        // translate lines to the origin and scale them
        for (Line line : lines) {
            float lx = (line.lx-bounds.minX) * scaleFactor;
            float ly = (line.ly-bounds.minY) * scaleFactor;
            float mx = (line.mx-bounds.minX) * scaleFactor;
            float my = (line.my-bounds.minY) * scaleFactor;
            Line newLine = new Line(lx, ly, mx, my);
            scaledLines.add(newLine);
        }

        // compute drawn lines bounds
        RectangleBounds scaledBounds = new RectangleBounds(scaledLines);
        // compute drawn dimensions
        float scaledHeight = scaledBounds.maxY - scaledBounds.minY;
        float scaledWidth = scaledBounds.maxX - scaledBounds.minX;
        float xOffset = width / 2F - (scaledWidth / 2F);
        float yOffset = height / 2F - (scaledHeight / 2F);

        // draw all lines
        for (Line line : scaledLines) {
            // Each segment becomes its own subpath, and because the control point equals the
            // start, the quadratic curve is a straight line.
            path.moveTo(line.lx + xOffset, line.ly + yOffset);
            path.quadTo(line.lx + xOffset, line.ly + yOffset, line.mx + xOffset, line.my + yOffset );
        }
        this.invalidate();
    }

    /**
     * Exports only the stored list, so segments from touch and setLines are included but those
     * from drawStrokes are not.
     */
    public WritableMap saveStrokes() {
        WritableArray strokes = new WritableNativeArray();
        for (Line line: lines) {
            strokes.pushMap(line.toWriteableMap());
        }
        WritableMap map = Arguments.createMap();
        map.putArray("strokes", strokes);
        return map;
    }

    /**
     * Draws the strokes without storing them in lines, on top of the current path. Each segment is
     * first added at its raw coordinates; drawLinesScaled then appends a scaled, centred copy. A
     * map missing a key stops the import without requesting a repaint.
     */
    public void drawStrokes(ReadableMap props) {
        if (props.hasKey("strokes")) {
            ReadableArray propStrokes = props.getArray("strokes");
            if (propStrokes != null){
                ArrayList<Line> importedLines = new ArrayList<>();
                // return if empty
                if (propStrokes.toArrayList().size() == 0) {
                    return;
                }
                // add the strokes to the path
                for (HashMap<String,Object> strokeMap : ((ArrayList<HashMap<String,Object>>)(Object) propStrokes.toArrayList())) {
                    // assert line map does not contain null values, return if it does
                    if(
                            strokeMap.get("lx")==null ||
                            strokeMap.get("ly")==null ||
                            strokeMap.get("mx")==null ||
                            strokeMap.get("my")==null
                    ){
                        return;
                    }
                    Line line = new Line(
                            ((Double) strokeMap.get("lx")).floatValue(),
                            ((Double) strokeMap.get("ly")).floatValue(),
                            ((Double) strokeMap.get("mx")).floatValue(),
                            ((Double) strokeMap.get("my")).floatValue()
                    );
                    importedLines.add(line);
                    path.moveTo(line.lx, line.ly);
                    path.quadTo(line.lx, line.ly, line.mx, line.my);
                }

                drawLinesScaled(importedLines);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines set by prop before the view was shown and laid out are drawn here on the first
        // pass.
        if (initialDraw) {
            initialDraw = false;
            drawFromLocalLines();
        }

        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // A read-only pad still consumes the event, so touches do not reach views behind it, but
        // nothing is drawn.
        if (!isChangeable) {
            return true;
        }

        // if the touch has not moved, draw a small upwards line
        if (lastTouchX == x && lastTouchY == y) {
            lastTouchY = lastTouchY - 2;
            path.quadTo(lastTouchX, lastTouchY, x, y);
        } else {
            switch (event.getAction()) {
                // start a new path at the touch point
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    lastTouchX = x;
                    lastTouchY = y;
                    return true;
                // event up and move action - get the current point and the stored points.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:

                    // Batched intermediate points are replayed in order, each becoming both a path
                    // segment and a stored line.
                    final int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        path.quadTo(lastTouchX, lastTouchY, historicalX, historicalY);
                        lines.add(new Line(lastTouchX, lastTouchY, historicalX, historicalY));
                        lastTouchX = historicalX;
                        lastTouchY = historicalY;
                    }
                    path.quadTo(lastTouchX, lastTouchY, x, y);
                    break;

                default:
                    return false;
            }
        }

        // append to drawn array
        if(lastTouchX != 0 && lastTouchY != 0) {
            lines.add(new Line(lastTouchX, lastTouchY, x, y));
        }

        lastTouchX = x;
        lastTouchY = y;

        this.invalidate();
        return true;
    }
}
