/*
 * Streams an existing PDF file unchanged to the Android print framework, which calls onLayout and
 * onWrite, possibly more than once, and then onFinish. onLayout only describes the document,
 * onWrite copies the file's bytes into the framework's destination, and onFinish hands completion
 * to the PrinterInterface given at construction.
 */
package com.evtenex.universal.printer;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfDocumentAdapter extends PrintDocumentAdapter {
    private String TAG = "PdfDocumentAdapter";
    private String filePath;
    private String name;
    private ReactContext context;

    private PrinterInterface printerInterface;

    /**
     * filePath is not checked here; it has to name a readable file by the time onWrite runs.
     */
    PdfDocumentAdapter(String filePath, String name, PrinterInterface printerInterface) {
        this.filePath = filePath;
        this.name = name;
        this.printerInterface = printerInterface;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {

            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(name);

            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();

            // The second argument reports a changed layout whenever the new attributes differ from
            // the old ones, which makes the framework ask for a fresh write. The page count stays
            // unknown because the PDF is never parsed.
            callback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes));
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(new File(filePath));
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buffer = new byte[16384];
            int bytesRead;

            // Copies in 16 KiB chunks until read returns -1. Cancellation is checked before each
            // write, so a cancelled job stops without writing the chunk it has just read.
            while ((bytesRead = input.read(buffer)) >= 0) {
                if (cancellationSignal.isCanceled())
                    break;
                output.write(buffer, 0, bytesRead);
            }

            if (cancellationSignal.isCanceled())
                callback.onWriteCancelled();
            else
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        } finally {
            if (input != null && output != null) {
                try {
                    input.close();
                    output.close();
                } catch (IOException io) {}
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();

        // Runs once the framework is done with this document, so the owner can react to the end of
        // the job.
        printerInterface.onFinish();
    }
}
