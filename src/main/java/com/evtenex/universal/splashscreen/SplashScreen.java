/*
 * Keeps one full-screen dialog with the launch layout in static fields. show builds it and cannot
 * be cancelled by the user, and hide dismisses it on the activity's UI thread; a weak reference
 * remembers the showing activity for a hide that is given none.
 */
package com.evtenex.universal.splashscreen;

import android.app.Activity;
import android.app.Dialog;

import com.evtenex.universal.R;

import java.lang.ref.WeakReference;

/**
 * Shows the launch screen over the activity until JS hides it through SplashScreenModule.
 */
public class SplashScreen {
  private static Dialog mSplashDialog;
  private static WeakReference<Activity> mActivity;

  public static void show(final Activity activity) {
    mActivity = new WeakReference<>(activity);
    mSplashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    mSplashDialog.setContentView(R.layout.launch_screen);
    mSplashDialog.setCancelable(false);
    // A finishing activity gets the dialog built but not shown, and hide still clears it.
    if (!activity.isFinishing()) {
      mSplashDialog.show();
    }
  }

  public static void hide(Activity activity) {
    if (activity == null) {
      activity = mActivity == null ? null : mActivity.get();
    }
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(
        () -> {
          if (mSplashDialog != null && mSplashDialog.isShowing()) {
            mSplashDialog.dismiss();
          }
          mSplashDialog = null;
        });
  }
}
