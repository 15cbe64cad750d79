/*
 * Single callback through which a scanner returns each decode attempt's ZXing result.
 */
package com.evtenex.universal.camera.barcodescanner;

import com.google.zxing.Result;

public interface BarcodeScannerInterface {
    public void onResult(Result result);
}
