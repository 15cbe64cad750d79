/*
 * Sends files and HTML to the Android print system, choosing a path by file suffix. Images go
 * through PrintHelper as bitmaps and PDFs are streamed by PdfDocumentAdapter. Text and HTML are
 * first loaded into an off-screen WebView, whose print adapter is used once the page finishes
 * loading. buildPrintAttributes turns the caller's options into page size, margins and color mode
 * for the PDF and WebView paths. Each entry point returns STARTED once the work is handed off, not
 * when printing ends.
 */
package com.evtenex.universal.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.print.PrintHelper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

class Printer implements PrinterInterface, PrintHelper.OnPrintFinishCallback {
    private String TAG = "Printer";
    private ReactContext context;
    /**
     * Holds the jobs created by createWebPrintJob, in the order they were started; PDF and image
     * jobs are not added.
     */
    private List<PrintJob> mPrintJobs;

    private PrintHelper photoPrinter;

    /**
     * Suffixes are matched exactly, dot included, against the lowercased tail of the path.
     */
    private String[] supportedImageFormats = {".bmp", ".gif", ".jpeg", ".jpg", ".png", ".webp", ".heif", ".heic"};
    private String[] supportedFormats = {".pdf", ".txt"};

    /**
     * Letter size in inches, used when pageFormat gives no width or height; buildPrintAttributes
     * scales these to thousandths of an inch.
     */
    private double
        DEFAULT_WIDTH = 8.5,
        DEFAULT_HEIGHT = 11.0;

    Printer(ReactContext reactContext) {
        this.context = reactContext;
        this.mPrintJobs = new ArrayList<>();
    }

    static boolean isPrintingSupported() {
        return PrintHelper.systemSupportsPrint();
    }

    PrintEvent print(ReadableMap options) {
        if (!isPrintingSupported() || !options.hasKey("filePath"))
            return PrintEvent.UNSUPPORTED;

        String filePath = options.getString("filePath");
        // The suffix starts at the last dot anywhere in the path. "/docs/Report.PDF" yields
        // ".pdf", while "/a.b/file" yields ".b/file", which matches neither list and gives
        // UNSUPPORTED_FORMAT.
        int extensionIndex = filePath.lastIndexOf(".");

        // A path without an extension cannot match any supported format
        if (extensionIndex < 0)
            return PrintEvent.UNSUPPORTED_FORMAT;

        String format = filePath.toLowerCase().substring(extensionIndex);

        String name = options.getString("name");

        if (Arrays.asList(supportedImageFormats).contains(format))
            return printImage(options);
        else if (Arrays.asList(supportedFormats).contains(format))
            return printFile(options, format);
        else
            return PrintEvent.UNSUPPORTED_FORMAT;
    }

    private PrintEvent printImage(ReadableMap options) {
        // A new helper is built for each image, from whichever activity is current.
        photoPrinter = new PrintHelper(context.getCurrentActivity());

        String filePath = options.getString("filePath");
        String name = options.getString("name");

        // Fit scaling keeps the whole image on the page, resizing it without cropping.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

        if (options.hasKey("colorMode")) {
            String colorMode = options.getString("colorMode");

            // Any value other than "color" selects monochrome; without the key, the helper keeps
            // its own default.
            if (colorMode.equals("color"))
                photoPrinter.setColorMode(PrintHelper.COLOR_MODE_COLOR);
            else
                photoPrinter.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
        }

        if (options.hasKey("orientation")) {
            String orientation = options.getString("orientation");

            // Portrait
            if (orientation.equals("portrait"))
                photoPrinter.setOrientation(PrintHelper.ORIENTATION_PORTRAIT);
            else
                photoPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
        }

        // decodeFile returns null for a file it cannot decode, which ends the request with
        // FAILED_TO_LOAD before any print job exists.
        Bitmap bitmap = convertFileToBitmap(filePath);

        if (bitmap != null)
            photoPrinter.printBitmap(name, bitmap);
        else
            return PrintEvent.FAILED_TO_LOAD;

        return PrintEvent.STARTED;
    }

    PrintEvent printHtml(final ReadableMap options) {
        if (!isPrintingSupported() || !options.hasKey("html"))
            return PrintEvent.UNSUPPORTED;

        final String html = options.getString("html");

        // A WebView may only be created and used on the UI thread, so loading happens there while
        // this method returns STARTED at once.
        UiThreadUtil.runOnUiThread(
            new Runnable() {
                public void run() {
                    WebView webView = new WebView(context.getCurrentActivity());
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false lets the WebView follow navigations itself instead
                            // of handing them to another app.
                            return false;
                        }
                        @Override
                        public void onPageFinished(WebView webView, String url) {
                            // Printing waits for onPageFinished because the print adapter has to
                            // be made from the fully loaded page.
                            createWebPrintJob(webView, options);
                        }
                    });

                    // A null base URL makes the page's base about:blank, so relative links in the
                    // markup do not resolve to files.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            });

        return PrintEvent.STARTED;
    }

    private void createWebPrintJob(final WebView webView, final ReadableMap options) {
        // The print dialog is opened through the current activity; with no activity or no print
        // service, the method returns without creating a job.
        if (context.getCurrentActivity() == null)
            return;

        final PrintManager printManager = (PrintManager) context.getCurrentActivity().getSystemService(Context.PRINT_SERVICE);

        if (printManager == null)
            return;

        // The job name falls back to "Jolt"; buildPrintAttributes applies the same fallback when
        // it labels the media size.
        final String name = options.hasKey("name") ? options.getString("name") : "Jolt";

        UiThreadUtil.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // The adapter comes from the loaded WebView, and the job is recorded so
                        // that getJobStatus can report it.
                        PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();

                        PrintJob job = printManager.print(name, printDocumentAdapter, buildPrintAttributes(options));

                        mPrintJobs.add(job);
                    }
                });
    }

    private PrintEvent printFile(ReadableMap options, String format) {
        String filePath = options.getString("filePath");
        String name = options.hasKey("name") ? options.getString("name") : null;

        // print has already lowercased format, so only these two exact suffixes reach a printer;
        // the final return covers any other input.
        switch (format) {
            case ".txt":
                return printTxt(options);
            case ".pdf":
                return printPdf(options);
        }

        return PrintEvent.UNSUPPORTED_FORMAT;
    }

    private PrintEvent printTxt(final ReadableMap options) {
        // Opening the file once checks that it exists before any UI work is scheduled, so a
        // missing file returns FILE_NOT_FOUND synchronously.
        try {
            File file = new File(options.getString("filePath"));
            InputStream inputStream = new FileInputStream(file);
            inputStream.close();
        } catch (FileNotFoundException ex) {
            return PrintEvent.FILE_NOT_FOUND;
        } catch (IOException ex) {
            // Only the close can fail here, and the file was found.
        }

        UiThreadUtil.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // Built from the React context rather than an activity; createWebPrintJob
                    // still needs a current activity later.
                    WebView webView = new WebView(context);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }
                        @Override
                        public void onPageFinished(WebView webView, String url) {
                            createWebPrintJob(webView, options);
                        }
                    });

                    String filePath = options.getString("filePath");

                    try {
                        File file = new File(filePath);
                        FileInputStream stream = new FileInputStream(file);
                        // The buffer is sized from available(), and the bytes are decoded with the
                        // platform default charset before being shown.
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stream.close();

                        // Loading as text/plain makes the WebView show the file verbatim, and its
                        // onPageFinished then starts the print job just as for HTML.
                        webView.loadDataWithBaseURL(null, new String(buffer), "text/plain", "UTF-8", null);
                    } catch (IOException ex) {}
                }
            });

        return PrintEvent.STARTED;
    }

    private PrintEvent printPdf(ReadableMap options) {
        String filePath = options.getString("filePath");
        String name = options.hasKey("name") ? options.getString("name") : "Jolt";

        // The adapter streams the file later, when the framework asks for pages, and calls
        // onFinish on this object at the end.
        PdfDocumentAdapter documentAdapter = new PdfDocumentAdapter(filePath, name, this);

        if (context.getCurrentActivity() == null)
            return PrintEvent.FAILED_TO_LOAD;

        PrintManager printManager = (PrintManager) context.getCurrentActivity().getSystemService(Context.PRINT_SERVICE);

        if (printManager != null) {
            // This job is not added to mPrintJobs, so getJobStatus does not list PDF prints.
            printManager.print(name, documentAdapter, buildPrintAttributes(options));
        } else
            return PrintEvent.FAILED_TO_LOAD;


        return PrintEvent.STARTED;
    }

    /**
     * PrintAttributes sizes and margins are in mils, thousandths of an inch, so inch values from
     * options are multiplied by 1000. The default 8.5 by 11 becomes 8500 by 11000.
     */
    private PrintAttributes buildPrintAttributes(ReadableMap options) {
        boolean hasColorMode = options.hasKey("colorMode");
        // Color mode is applied only when the key is present; any value other than "color" means
        // monochrome.
        int colorMode = options.hasKey("colorMode") && options.getString("colorMode").equals("color") ?
                        PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;

        double
            w = DEFAULT_WIDTH,
            h = DEFAULT_HEIGHT,
            margin_l = 0.0, margin_t = 0.0, margin_r = 0.0, margin_b = 0.0;

        // Width, height and margins are read from the pageFormat entry, when it is present.
        ReadableMap pageFormat = options.hasKey("pageFormat") ? options.getMap("pageFormat") : null;

        if (pageFormat != null) {
            w = pageFormat.hasKey("width") ? pageFormat.getDouble("width") : w;
            h = pageFormat.hasKey("height") ? pageFormat.getDouble("height") : h;

            // Each margin missing from pageFormat is 0, and all margins are 0 when there is no
            // pageFormat.
            margin_l = pageFormat.hasKey("left") ? pageFormat.getDouble("left") : 0.0;
            margin_r = pageFormat.hasKey("right") ? pageFormat.getDouble("right") : 0.0;
            margin_t = pageFormat.hasKey("top") ? pageFormat.getDouble("top") : 0.0;
            margin_b = pageFormat.hasKey("bottom") ? pageFormat.getDouble("bottom") : 0.0;

            margin_l *= 1000;
            margin_r *= 1000;
            margin_t *= 1000;
            margin_b *= 1000;
        }

        w *= 1000;
        h *= 1000;

        String name = options.hasKey("name") ? options.getString("name") : "Jolt";
        MediaSize mediaSize;

        if (options.hasKey("orientation")) {
            String orientation = options.getString("orientation");

            // asPortrait and asLandscape swap the sides as needed. Width 11 and height 8.5 with
            // "portrait" gives 11000 by 8500, which is turned into 8500 by 11000. Any orientation
            // value other than "portrait" means landscape.
            mediaSize = orientation.equals("portrait") ?
                    new MediaSize(name, name, (int) w, (int) h).asPortrait() :
                    new MediaSize(name, name, (int) w, (int) h).asLandscape();
        } else {
            // Without an orientation, the size is used as given. The int casts here and below drop
            // fractions of a mil, so 8.5005 inches gives 8500.
            mediaSize = new MediaSize(name, name, (int) w, (int) h);
        }

        // Without colorMode, the builder leaves color unset, so the printer or the dialog chooses
        // it.
        if (hasColorMode) {
            return new PrintAttributes.Builder()
                    .setColorMode(colorMode)
                    .setMediaSize(mediaSize)
                    .setMinMargins(new PrintAttributes.Margins((int) margin_l, (int) margin_t, (int) margin_r, (int) margin_b))
                    .build();
        }

        return new PrintAttributes.Builder()
                .setMediaSize(mediaSize)
                .setMinMargins(new PrintAttributes.Margins((int) margin_l, (int) margin_t, (int) margin_r, (int) margin_b))
                .build();
    }

    private Bitmap convertFileToBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Reports every recorded job as {type: "PRINT_JOBS", payload: {JOBS: [...]}}, with an empty
     * array when no jobs have been created.
     */
    WritableMap getJobStatus() {
        WritableArray jobs = new WritableNativeArray();

        if (mPrintJobs.size() > 0) {
            for (PrintJob job : mPrintJobs)
                jobs.pushMap(printJobToWritableMap(job));
        }

        WritableMap payload = new WritableNativeMap();

        payload.putArray("JOBS", jobs);

        WritableMap event = new WritableNativeMap();

        event.putString("type", "PRINT_JOBS");
        event.putMap("payload", payload);

        return event;
    }

    private WritableMap printJobToWritableMap(PrintJob job) {
        WritableMap result = new WritableNativeMap();

        // A queued job with one copy becomes {"<job id>": {"status": "QUEUED", "copies": 1}}.
        String status = "UNKNOWN";

        // Any other state stays "UNKNOWN".
        switch (job.getInfo().getState()) {
            case PrintJobInfo.STATE_CREATED:
                status = "CREATED";
                break;
            case PrintJobInfo.STATE_STARTED:
                status = "STARTED";
                break;
            case PrintJobInfo.STATE_COMPLETED:
                status = "COMPLETED";
                break;
            case PrintJobInfo.STATE_CANCELED:
                status = "CANCELED";
                break;
            case PrintJobInfo.STATE_BLOCKED:
                status = "BLOCKED";
                break;
            case PrintJobInfo.STATE_FAILED:
                status = "FAILED";
                break;
            case PrintJobInfo.STATE_QUEUED:
                status = "QUEUED";
        }

        // The string form of the job id keys the entry; "Jolt" is used only when the id is null.
        String name = job.getId() != null ? job.getId().toString() : "Jolt";

        WritableMap jobInfo = new WritableNativeMap();

        jobInfo.putString("status", status);
        jobInfo.putInt("copies", job.getInfo().getCopies());

        result.putMap(name, jobInfo);

        return result;
    }

    private void sendEvent(@Nullable WritableMap params) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onPrintFinished",
                        params);
    }

    @Override
    public void onFinish() {}
}
