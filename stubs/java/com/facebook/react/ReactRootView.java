// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/** The view that holds the views of the app's JS component. */
public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }
}
