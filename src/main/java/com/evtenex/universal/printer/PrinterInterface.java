/*
 * Callback that PdfDocumentAdapter invokes when the print framework finishes with its document.
 */
package com.evtenex.universal.printer;

public interface PrinterInterface {
    void onFinish();
}
