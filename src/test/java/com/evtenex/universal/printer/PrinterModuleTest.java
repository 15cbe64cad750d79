/*
 * Checks the Printer module's jobs without a real print service. A PrintManager shadow records
 * each job's name, adapter and attributes, and a WebView shadow reports every load as finished and
 * keeps the WebView. PDFs become a print job whose adapter copies the file, images are printed
 * only after the looper runs, and text files and HTML are loaded into a WebView before printing.
 * Page format, colour and orientation options turn into print attributes, and bad input is
 * rejected with a message code. Both capture lists are static, so they are cleared before each
 * test.
 */
package com.evtenex.universal.printer;

import static com.evtenex.universal.ReactTestApp.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native graphics let the tests really encode and decode PNG bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterModuleTest.CapturingPrintManager.class, PrinterModuleTest.CapturingWebView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterModuleTest {
  /** The print framework's side: the jobs handed to PrintManager.print. */
  @Implements(PrintManager.class)
  public static class CapturingPrintManager {
    /**
     * Each entry holds name, adapter and attributes in that order; jobs are appended, so the last
     * entry is the latest print.
     */
    static final List<Object[]> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(new Object[] {name, adapter, attributes});
      // No PrintJob is returned; the tests read only what was captured.
      return null;
    }
  }

  /** The web engine: every page that a WebView loads finishes loading; the WebViews are kept. */
  @Implements(WebView.class)
  public static class CapturingWebView extends ShadowWebView {
    static final List<WebView> loaded = new ArrayList<>();
    @RealObject WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
      // The page-finished callbacks fire within the load itself, so anything waiting on them runs
      // without the looper being idled.
      performSuccessfulPageLoadClientCallbacks();
      // The parent shadow records the load, which the tests read back through
      // getLastLoadDataWithBaseURL.
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
      loaded.add(webView);
    }
  }

  private ReactTestApp app;
  private File dir;

  @Before
  public void setUp() {
    // These static lists would otherwise carry jobs and WebViews over from earlier tests.
    CapturingPrintManager.jobs.clear();
    CapturingWebView.loaded.clear();
    app = ReactTestApp.start();
    dir = app.activity.getFilesDir();
  }

  private File file(String name, byte[] content) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), content);
    return file;
  }

  private CatalystInstance.Call print(Map<String, Object> options) {
    return app.call("Printer", "print", options);
  }

  private PrintAttributes lastAttributes() {
    // Attributes of the most recent job; fails if no job has been captured yet.
    return (PrintAttributes) CapturingPrintManager.jobs.get(CapturingPrintManager.jobs.size() - 1)[2];
  }

  @Test
  public void printingIsSupported() {
    assertEquals(true, app.call("Printer", "isPrintingSupported").value);
  }

  @Test
  public void pdfJobUsesTheOptionsAndItsAdapterWritesTheFile() throws Exception {
    byte[] pdf = "%PDF-1.4 test document".getBytes(StandardCharsets.US_ASCII);
    String path = file("report.pdf", pdf).getPath();
    // Without pageFormat the page is 8500 x 11000 mils, that is 8.5 x 11 inches.
    assertEquals("STARTED", print(map("filePath", path, "name", "Report")).value);
    Object[] job = CapturingPrintManager.jobs.get(0);
    assertEquals("Report", job[0]);
    PrintAttributes.MediaSize page = ((PrintAttributes) job[2]).getMediaSize();
    assertEquals(8500, page.getWidthMils());
    assertEquals(11000, page.getHeightMils());

    PrintDocumentAdapter adapter = (PrintDocumentAdapter) job[1];
    PrintDocumentInfo[] info = new PrintDocumentInfo[1];
    // The adapter is driven as the print framework would: layout first with no previous
    // attributes, then a write of all pages into a new file.
    adapter.onLayout(null, (PrintAttributes) job[2], new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
        info[0] = documentInfo;
      }
    }, new Bundle());
    assertEquals("Report", info[0].getName());
    File out = new File(dir, "out.pdf");
    PageRange[][] written = new PageRange[1][];
    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
        @Override
        public void onWriteFinished(PageRange[] pages) {
          written[0] = pages;
        }
      });
    }
    assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
    // The written file must equal the source byte for byte.
    assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));

    // Inches become mils: a 4 x 6 page in landscape gives width 6000 and height 4000, and margins
    // of 0.25 and 0.5 give 250 and 500.
    print(map("filePath", path, "name", "Report", "colorMode", "color", "orientation", "landscape", "pageFormat",
        map("width", 4.0, "height", 6.0, "left", 0.25, "top", 0.5, "right", 0.25, "bottom", 0.5)));
    PrintAttributes attributes = lastAttributes();
    assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());
    assertEquals(6000, attributes.getMediaSize().getWidthMils());
    assertEquals(4000, attributes.getMediaSize().getHeightMils());
    assertEquals(250, attributes.getMinMargins().getLeftMils());
    assertEquals(500, attributes.getMinMargins().getTopMils());
  }

  @Test
  public void imageIsPrintedThroughPrintHelperWithItsColorAndOrientation() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    // The upper-case extension must still be recognised as an image.
    File image = new File(dir, "photo.PNG");
    try (FileOutputStream out = new FileOutputStream(image)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertEquals("STARTED", print(map("filePath", image.getPath(), "name", "Photo", "colorMode", "mono", "orientation", "landscape")).value);
    // The image job reaches the print manager only once the looper has run.
    app.idle();
    assertEquals("Photo", CapturingPrintManager.jobs.get(0)[0]);
    assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, lastAttributes().getColorMode());
    assertFalse(lastAttributes().getMediaSize().isPortrait());

    String broken = file("broken.png", new byte[] {1, 2, 3}).getPath();
    // Three bytes that do not decode as an image end in FAILED_TO_LOAD.
    assertEquals("FAILED_TO_LOAD", print(map("filePath", broken, "name", "Broken")).message);
  }

  @Test
  public void textFileAndHtmlArePrintedFromAWebViewOnceLoaded() throws Exception {
    String path = file("notes.txt", "line one <b>not bold</b>".getBytes(StandardCharsets.UTF_8)).getPath();
    assertEquals("STARTED", print(map("filePath", path, "name", "Notes")).value);
    WebView text = CapturingWebView.loaded.get(0);
    // A .txt file is loaded as plain text, so its markup stays as literal characters.
    assertEquals("line one <b>not bold</b>", shadowOf(text).getLastLoadDataWithBaseURL().data);
    assertEquals("text/plain", shadowOf(text).getLastLoadDataWithBaseURL().mimeType);
    assertEquals("Notes", CapturingPrintManager.jobs.get(0)[0]);

    assertEquals("STARTED", app.call("Printer", "printHtml", map("html", "<h1>Receipt</h1>", "name", "Receipt")).value);
    WebView html = CapturingWebView.loaded.get(1);
    assertEquals("text/html", shadowOf(html).getLastLoadDataWithBaseURL().mimeType);
    assertEquals("Receipt", CapturingPrintManager.jobs.get(1)[0]);
    // HTML jobs get the same default page width as PDF jobs.
    assertEquals(8500, lastAttributes().getMediaSize().getWidthMils());
    // With no html option printHtml rejects with UNSUPPORTED.
    assertEquals("UNSUPPORTED", app.call("Printer", "printHtml", map("name", "Empty")).message);
  }

  @Test
  public void printRejectsMissingPathsFilesAndFormats() throws Exception {
    assertEquals("PATH_UNSPECIFIED", print(map("name", "x")).message);
    assertEquals("FILE_NOT_FOUND", print(map("filePath", new File(dir, "missing.pdf").getPath(), "name", "x")).message);
    // An unhandled extension and a name with no extension are both rejected as UNSUPPORTED_FORMAT.
    assertEquals("UNSUPPORTED_FORMAT", print(map("filePath", file("letter.docx", new byte[] {1}).getPath(), "name", "x")).message);
    assertEquals("UNSUPPORTED_FORMAT", print(map("filePath", file("README", new byte[] {1}).getPath(), "name", "x")).message);
  }
}
