/*
 * Checks label printing over USB against a shadowed connection that records every byte sent. A
 * device with vendor id 1555 and a printer-class interface is attached through the USB manager
 * shadow. A 9 x 2 PNG label is base64-encoded into a job map and printed through either module
 * name, and the outcome is read from PRINT_SUCCESS or PRINT_FAILURE events matched by job id. The
 * expected byte stream is a prefix sent once followed by one page per copy.
 */
package com.evtenex.universal.transact;

import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.usb.RecordingUsbConnection.bulkInterface;
import static com.evtenex.universal.usb.RecordingUsbConnection.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.evtenex.universal.ReactTestApp;
import com.evtenex.universal.usb.RecordingUsbConnection;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactPrinterTest {
  private ReactTestApp app;
  private UsbManager usb;

  @Before
  public void setUp() {
    // The recorder's buffers are static, so they are emptied before each test.
    RecordingUsbConnection.reset();
    // The USB host feature is turned on before the app starts.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    app = ReactTestApp.start();
  }

  private void attachPrinter() {
    // The final true grants permission for the device, so the module can open it without asking.
    shadowOf(usb).addOrUpdateUsbDevice(device(21, 1555, "TransAct", bulkInterface(0, UsbConstants.USB_CLASS_PRINTER)), true);
  }

  /** A 9 x 2 label: the first pixel of each row black, the rest white. */
  private static String label() {
    Bitmap bitmap = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    bitmap.setPixel(0, 0, Color.BLACK);
    bitmap.setPixel(0, 1, Color.BLACK);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
  }

  /**
   * Builds the job map the modules take: a USB job at position 0 with the given copies and image,
   * on a 2 x 1 printer size.
   */
  private static Map<String, Object> job(String id, String image, int copies) {
    return map("id", id, "interface", "usb", "positionEnum", 0, "numberToPrint", copies, "base64Image", image,
        "printerSize", map("width", 2.0, "height", 1.0));
  }

  @Test
  public void isTransactDeviceLooksForTheVendor() {
    assertEquals(false, app.call("AndroidLabelPrinter", "isTransactDevice").value);
    attachPrinter();
    assertEquals(true, app.call("AndroidLabelPrinter", "isTransactDevice").value);
  }

  @Test
  public void printSendsTheLabelInGraphicsModeOncePerCopy() {
    attachPrinter();
    app.call("TransactManager", "print", job("label-1", label(), 2));
    // Events are matched by id so that one left over from another job is not taken for this one.
    app.awaitEvent("PRINT_SUCCESS", e -> "label-1".equals(((Map<?, ?>) e.data).get("id")));
    assertEquals(2, app.events("pagePrintFinishSuccess").size());

    byte[] header = {27, 104, 16, 3, 0};
    // Each 9-pixel row fills two bytes: the black first pixel sets the top bit of the first, and
    // the second byte carries the ninth pixel, which is white.
    byte[] row = {(byte) 0x80, 0};
    byte[] page = concat(header, row, header, row, new byte[] {12});
    // The prefix goes out once, then the same page per copy: a header and row for each of the two
    // bitmap rows, then a closing byte.
    assertArrayEquals(concat(new byte[] {27, 42, 13, 0, 0}, page, page), RecordingUsbConnection.sentBytes());

    // The other module name prints the same kind of job through the same device.
    app.call("AndroidLabelPrinter", "print", job("label-2", label(), 1));
    app.awaitEvent("PRINT_SUCCESS", e -> "label-2".equals(((Map<?, ?>) e.data).get("id")));
  }

  @Test
  public void printFailsWithoutAPrinterOrAReadableImage() {
    app.call("AndroidLabelPrinter", "print", job("label-3", label(), 1));
    CatalystInstance.Event missing = app.awaitEvent("PRINT_FAILURE", e -> true);
    // With no device attached the failure carries status 404, read back as a double.
    assertEquals(404.0, ((Map<?, ?>) missing.data).get("statusCode"));

    attachPrinter();
    app.call("TransactManager", "print", job("label-4", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT), 1));
    CatalystInstance.Event unreadable = app.awaitEvent("PRINT_FAILURE", e -> "label-4".equals(((Map<?, ?>) e.data).get("id")));
    assertEquals("Unable to process label. The label may be corrupt.\n\n Error code: 900", ((Map<?, ?>) unreadable.data).get("message"));
  }

  @Test
  public void testForceCrashThrows() {
    AssertionError error = assertThrows(AssertionError.class, () -> app.call("AndroidLabelPrinter", "testForceCrash"));
    assertEquals("ReactNative printing crashed", error.getCause().getMessage());
  }

  /**
   * Joins arrays in order, growing the result once per part; for example {1} and {2, 3} give {1,
   * 2, 3}.
   */
  private static byte[] concat(byte[]... parts) {
    byte[] all = new byte[0];
    for (byte[] part : parts) {
      int start = all.length;
      all = Arrays.copyOf(all, start + part.length);
      System.arraycopy(part, 0, all, start, part.length);
    }
    return all;
  }
}
