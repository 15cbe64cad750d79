/*
 * Lets JavaScript drive an AnnotateView by its React tag. Each of undo, clear and save queues a UI
 * block that resolves the tag to a native view on the UI thread and calls the matching
 * AnnotateView method. Only save takes a Promise, which is settled by the view or rejected here
 * when the tag resolves to another view type. Undo and clear do nothing in that case.
 */
package com.evtenex.universal.annotate;

import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class AnnotateModule extends ReactContextBaseJavaModule {
  private String TAG = "Annotate";
  private ReactApplicationContext context;

  public AnnotateModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @ReactMethod
  private void undo(int viewId) {
    callMethodWithViewId(viewId, null, "undo");
  }

  @ReactMethod
  private void clear(int viewId) {
    callMethodWithViewId(viewId, null, "clear");
  }

  @ReactMethod
  private void save(int viewId, Promise promise) {
    callMethodWithViewId(viewId, promise, "save");
  }

  /**
   * addUIBlock defers the lookup to the UI thread after pending UI operations are applied, which
   * is where resolveView and view changes must run.
   */
  private void callMethodWithViewId(int viewId, Promise promise, String methodName) {
    context
        .getNativeModule(UIManagerModule.class)
        .addUIBlock(
            new UIBlock() {
              public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                View view = nativeViewHierarchyManager.resolveView(viewId);
                if (view instanceof AnnotateView) {
                  AnnotateView annotateView = (AnnotateView) view;
                  // methodName comes only from the three literals above, so the default branch is
                  // not reached from this class.
                  switch (methodName) {
                    case "undo":
                      annotateView.undo();
                      break;
                    case "clear":
                      annotateView.clear();
                      break;
                    case "save":
                      annotateView.save(promise);
                      break;
                    default:
                      break;
                  }
                } else if (promise != null) {
                  promise.reject(TAG, "Unexpected view type");
                }
              }
            });
  }

  @Override
  public String getName() {
    return "AnnotateModule";
  }
}
