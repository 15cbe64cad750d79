/*
 * Hosts the React Native root component "universal" and does app-level setup around it. It shows
 * the splash screen before the React base class starts, sets Crashlytics collection from the
 * installed version name, and starts a background copy of bundled assets. Each resume stores the
 * time in SystemInfoModule's static mResumeTime. Whenever the window gains focus on a device that
 * JPSDeviceUtil reports as JPS, it switches to immersive full-screen, and back presses move the
 * task to the background instead of closing it.
 */
package com.evtenex.universal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evtenex.universal.jps.JPSDeviceUtil;
import com.evtenex.universal.splashscreen.SplashScreen;
import com.evtenex.universal.systeminfo.SystemInfoModule;

public class MainActivity extends ReactActivity {
  // CHECKSTYLE:OFF
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Called before super.onCreate so the splash is up before the React base class starts loading.
    SplashScreen.show(this);

    super.onCreate(savedInstanceState);

    configureCrashReporting();

    //run the copying function in a background thread
    copyAssetsToDocumentDir();
  }

  @Override
  protected void onResume() {
    // Stamped before super.onResume, giving SystemInfoModule the wall-clock milliseconds of the
    // most recent resume.
    SystemInfoModule.mResumeTime = System.currentTimeMillis();
    super.onResume();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplied on every focus gain, and only on JPS devices; losing focus leaves the current
    // flags untouched.
    if (hasFocus && JPSDeviceUtil.checkIsJPS(getApplicationContext())) {
      hideSystemUI();
    }
  }

  private void hideSystemUI() {
    Log.i("Jolt", "Enabling FullScreen Immersive mode for JPS tablet");
    // The LAYOUT_* flags lay content out behind the system bars so it does not shift when they
    // hide; IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  private void configureCrashReporting() {
    // crash reporting is disabled for builds whose version name contains 2.0.0
    boolean crashReportingDisabled = true;
    // If the package lookup fails, crashReportingDisabled stays true and collection stays
    // disabled. The check uses contains, so names like "12.0.0" also match.
    try {
      PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      crashReportingDisabled = info.versionName.contains("2.0.0");
    } catch (PackageManager.NameNotFoundException e) {
    }

    // Collection is set explicitly in both branches, so a setting persisted by an earlier launch
    // is overwritten every time.
    if (crashReportingDisabled) {
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    } else {
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
  }

  private void copyAssetsToDocumentDir() {
    // Nothing waits for this thread, so code that reads the copied files may run before the copy
    // has finished.
    Thread backgroundThread =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                new LocalAssetManager(getApplicationContext()).copyAssetsToDocumentDir();
              }
            });

    backgroundThread.start();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // move the task to the background instead of finishing the activity
    moveTaskToBack(true);
  }
  // CHECKSTYLE:ON

  @Override
  protected String getMainComponentName() {
    return "universal";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Whether Fabric is on comes from DefaultNewArchitectureEntryPoint's setting; the component
    // name must match the one registered on the JavaScript side.
    return new DefaultReactActivityDelegate(
        this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
