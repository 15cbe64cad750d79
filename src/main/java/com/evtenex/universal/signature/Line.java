/*
 * One stroke segment from (lx, ly) to (mx, my), kept as floats; the view records, scales and
 * exports these under the same four keys that setLines and drawStrokes read.
 */
package com.evtenex.universal.signature;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class Line {
    float lx;
    float ly;
    float mx;
    float my;

    Line(float lx, float ly, float mx, float my) {
        this.lx = lx;
        this.ly = ly;
        this.mx = mx;
        this.my = my;
    }

    /**
     * Each coordinate is rounded to an int, so 12.5 becomes 13.
     */
    WritableMap toWriteableMap() {
        WritableMap line = new WritableNativeMap();
        line.putInt("lx",Math.round(this.lx));
        line.putInt("ly",Math.round(this.ly));
        line.putInt("mx",Math.round(this.mx));
        line.putInt("my",Math.round(this.my));
        return line;
    }

    @Override
    public String toString() {
        return "lx: " + Math.round(this.lx) + " ly: " + Math.round(this.ly) + " mx: " + Math.round(this.mx) + " my: " + Math.round(this.my);
    }
}
