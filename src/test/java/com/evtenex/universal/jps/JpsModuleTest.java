/*
 * Drives the Jps module through the test app against Robolectric's package manager, activity
 * starter and download manager. Launcher detection and the reported version follow whether a
 * package with the launcher's id is installed. Launch calls either start an activity or reject,
 * depending on whether Robolectric makes unresolved activities fail. The launcher download keeps a
 * single request and opens the package installer once its completion broadcast arrives. Its
 * receiver must be gone after the activity ends and then the module is invalidated.
 */
package com.evtenex.universal.jps;

import static com.evtenex.universal.ReactTestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class JpsModuleTest {
  private ReactTestApp app;
  private ShadowPackageManager packages;

  @Before
  public void setUp() {
    app = ReactTestApp.start();
    packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
  }

  /**
   * Installs a package with the launcher's id and version 3.2.1 / 321, the values the version test
   * expects back.
   */
  private void installLauncher() {
    PackageInfo launcher = new PackageInfo();
    launcher.packageName = JPSDeviceUtil.JPS_LAUNCHER_APP_ID;
    launcher.versionName = "3.2.1";
    launcher.versionCode = 321;
    packages.installPackage(launcher);
  }

  /**
   * Takes, and removes from Robolectric's queue, the next intent started through the application.
   */
  private Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void launcherVersionAndJpsCheckFollowTheInstalledLauncher() {
    assertEquals(false, app.call("Jps", "checkIsJPS").value);
    // With no launcher the version falls back to 0.0.0 and 0; codes come back as doubles, so 321
    // is compared as 321.0.
    assertEquals(map("name", "0.0.0", "code", 0.0), app.call("Jps", "getLauncherVersion").value);
    installLauncher();
    assertEquals(true, app.call("Jps", "checkIsJPS").value);
    assertEquals(map("name", "3.2.1", "code", 321.0), app.call("Jps", "getLauncherVersion").value);
  }

  @Test
  public void updateChecksAndDevToolsStartTheLauncherOrReject() {
    // With this on, starting an activity that nothing resolves fails, so both launcher calls must
    // reject with an error code.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    CatalystInstance.Call missing = app.call("Jps", "updateCheckViaLauncher", "launcher");
    assertNotNull(missing.code);
    assertNotNull(app.call("Jps", "launchJpsDevTools").code);

    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // the launcher's activities now resolve
    assertEquals(true, app.call("Jps", "updateCheckViaLauncher", "launcher").value);
    assertEquals(JPSDeviceUtil.ACTION_CHECK_FOR_LAUNCHER_UPDATES, nextStarted().getAction());
    // The target argument chooses the action: launcher asks for launcher updates, app for the
    // other update check.
    assertEquals(true, app.call("Jps", "updateCheckViaLauncher", "app").value);
    assertEquals(JPSDeviceUtil.ACTION_CHECK_FOR_JOLT_UPDATES, nextStarted().getAction());
    assertEquals(true, app.call("Jps", "launchJpsDevTools").value);
    assertEquals("com.nortarix.jps.internal.DevControlActivity", nextStarted().getComponent().getClassName());
  }

  @Test
  public void unknownAppsSettingsAndPermission() {
    assertNull(app.call("Jps", "openInstallUnknownAppsSettings").code);
    Intent settings = nextStarted();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // The settings screen is scoped to this app's own package through a package: URI.
    assertEquals(Uri.parse("package:com.evtenex.universal"), settings.getData());

    assertEquals(map("canInstall", false), app.call("Jps", "hasInstallUnknownAppsPermission").value);
    packages.setCanRequestPackageInstalls(true);
    // canInstall follows the package manager's flag for requesting package installs.
    assertEquals(map("canInstall", true), app.call("Jps", "hasInstallUnknownAppsPermission").value);
  }

  @Test
  public void theDownloadReceiverIsReleasedWhenTheModuleEndsAfterItsActivity() {
    app.call("Jps", "startLauncherDownload");
    // The activity ends first and the module only afterwards, the order in which the receiver must
    // still be released.
    app.controller.pause().stop().destroy();
    app.bridge.getNativeModule("Jps").invalidate(); // the host tears the bridge down
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
  }

  @Test
  public void launcherDownloadReplacesTheLastOneAndOpensTheInstallerWhenComplete() {
    DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
    ShadowDownloadManager shadowDownloads = shadowOf(downloads);
    app.call("Jps", "startLauncherDownload");
    app.call("Jps", "startLauncherDownload");
    // The second start replaces the first, so only one request is left.
    assertEquals(1, shadowDownloads.getRequestCount());
    android.database.Cursor cursor = downloads.query(new DownloadManager.Query());
    cursor.moveToFirst();
    long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
    DownloadManager.Request request = shadowDownloads.getRequest(id);
    assertEquals(Uri.parse(JPSDeviceUtil.JPS_LAUNCHER_URL), shadowOf(request).getUri());
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

    app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // Lets the looper deliver the completion broadcast to the module's receiver before the started
    // activity is read.
    app.idle();
    Intent installer = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The installer is pointed at the downloaded file's URI with the package-archive MIME type.
    assertEquals(downloads.getUriForDownloadedFile(id), installer.getData());
  }
}
