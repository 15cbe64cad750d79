/*
 * Computes an integer bounding box for a list of segments. Minimums come only from start points
 * and maximums only from end points, each rounded.
 */
package com.evtenex.universal.signature;

import java.util.ArrayList;

class RectangleBounds {
    int minX = 0;
    int maxX = 0;
    int minY = 0;
    int maxY = 0;

    RectangleBounds(ArrayList<Line> lines) {
        for (Line line : lines) {
            // While all four fields are still zero, the current segment replaces them instead of
            // extending them.
            if(minX == 0 && minY == 0 && maxX == 0 && maxY == 0) {
                minX = Math.round(line.lx);
                minY = Math.round(line.ly);
                maxX = Math.round(line.mx);
                maxY = Math.round(line.my);
            }
            else {
                minX = Math.round(line.lx) < minX ? Math.round(line.lx) : minX;
                minY = Math.round(line.ly) < minY ? Math.round(line.ly) : minY;
                maxX = Math.round(line.mx) > maxX ? Math.round(line.mx) : maxX;
                maxY = Math.round(line.my) > maxY ? Math.round(line.my) : maxY;
            }
        }

        // Negative minimums are clamped to 0; the maximums are not.
        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;
    }
}
