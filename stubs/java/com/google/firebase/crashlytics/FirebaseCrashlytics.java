// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here), a
// crash reporting service: it keeps and logs the collection setting and reports nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled) {
    Log.i("FirebaseCrashlytics", "Crashlytics collection enabled: " + enabled);
  }
}
