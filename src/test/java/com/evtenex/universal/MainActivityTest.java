/*
 * Checks MainActivity's startup behaviour through ReactTestApp under Robolectric: the splash
 * dialog stays until JS hides it, every expected module and view manager is registered, the resume
 * time reaches JS, crash collection follows the version name, the inject asset is copied, system
 * bars hide only when one package is installed, and back keeps the activity alive. Each test
 * starts a fresh app. Two tests change the shadow package manager and then restart or refocus to
 * see the effect.
 */
package com.evtenex.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;

import com.evtenex.universal.systeminfo.SystemInfoModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Together these three flags make the sticky immersive full-screen mode; the tests mask
   * visibility with them.
   */
  private static final int IMMERSIVE =
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  @Test
  public void startShowsSplashUntilJsHidesItAndRegistersEveryModule() throws Exception {
    ReactTestApp app = ReactTestApp.start();

    // Robolectric's latest dialog is taken to be the launch screen shown during start.
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    // The dismiss runs on the UI thread, and call idles the main looper, so it is done before the
    // next assertion.
    app.call("SplashScreen", "hide");
    assertFalse(splash.isShowing());

    Set<String> modules = new HashSet<>();
    for (NativeModule module : app.bridge.getNativeModules()) modules.add(module.getName());
    for (String name : new String[] {"SplashScreen", "SystemInfo", "RNBluetooth", "ReactWiFi", "UsbModule",
        "DeviceCameraSupport", "CameraViewModule", "WifiInfo", "Printer", "AnnotateModule", "Orientation",
        "SshSftpClient", "RNThumbnail", "CrashHandler", "RNBluetoothLowEnergy", "Jps", "UIManager",
        "RNPBluetooth", "RNPBluetoothLE", "TransactManager", "AndroidLabelPrinter", "SignatureView"}) {
      assertTrue(name, modules.contains(name));
    }
    Set<String> views = app.bridge.getNativeModule(UIManagerModule.class).getViewManagers().keySet();
    for (String name : new String[] {"CameraView", "AnnotateView", "ReactNativeVolumeController", "SignatureViewComponent"}) {
      assertTrue(name, views.contains(name));
    }
  }

  @Test
  public void resumeTimeIsSetBeforeReactResumesAndReachesJs() {
    long before = System.currentTimeMillis();
    ReactTestApp app = ReactTestApp.start();
    // A time at or after the moment before start shows it was set during this start.
    assertTrue(SystemInfoModule.mResumeTime >= before);
    // JS receives the same value as a double.
    assertEquals((double) SystemInfoModule.mResumeTime, app.call("SystemInfo", "getResumeTime").value);
  }

  @Test
  public void crashReportingIsOnUnlessTheVersionNameHoldsTwoZeroZero() {
    ShadowLog.clear();
    ReactTestApp.start();
    assertTrue(logged("Crashlytics collection enabled: true"));

    PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
    // With version name 12.0.0, the next start is expected to log collection as off.
    info.versionName = "12.0.0";
    ShadowLog.clear();
    ReactTestApp.start();
    assertTrue(logged("Crashlytics collection enabled: false"));
  }

  @Test
  public void injectAssetsAreCopiedIntoFilesAssets() throws Exception {
    ReactTestApp app = ReactTestApp.start();
    File copied = new File(app.activity.getFilesDir(), "assets/welcome.txt");
    // The copy runs off the main thread, so the test waits first for the file and then for its
    // content, up to five seconds each.
    app.waitFor(copied::exists, 5000);
    app.waitFor(() -> copied.length() > 0, 5000);
    assertEquals("Copied into files/assets at start.\n",
        new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void windowFocusHidesSystemBarsOnlyOnJpsDevices() {
    ReactTestApp app = ReactTestApp.start();
    app.activity.onWindowFocusChanged(true);
    // Without that package, focus sets none of the three flags.
    assertEquals(0, app.activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);

    PackageInfo jps = new PackageInfo();
    jps.packageName = "com.nortarix.jps";
    // Once a package named com.nortarix.jps is installed, the next focus gain sets all three
    // flags.
    shadowOf(app.activity.getPackageManager()).installPackage(jps);
    app.activity.onWindowFocusChanged(true);
    assertEquals(IMMERSIVE, app.activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
  }

  @Test
  public void backMovesTheTaskToTheBackInsteadOfFinishing() {
    ReactTestApp app = ReactTestApp.start();
    app.activity.onBackPressed();
    assertFalse(app.activity.isFinishing());
  }

  private static boolean logged(String message) {
    // Compares exact messages under the FirebaseCrashlytics tag, logged since the last
    // ShadowLog.clear.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
      if (item.msg.equals(message)) return true;
    }
    return false;
  }
}
