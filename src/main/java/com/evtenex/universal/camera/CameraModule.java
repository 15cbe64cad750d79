/*
 * Exposes imperative camera commands to JavaScript as a native module. Each bridge method passes a
 * React view tag and a command name to one dispatcher, which queues a UI block that looks up the
 * native view and, if it is a CameraPreview, calls the matching method on it. The work runs later
 * through the UIManager queue, so the bridge methods return before the command executes. Only
 * takePicture carries a promise, and that promise is rejected when the tag resolves to another
 * view type.
 */
package com.evtenex.universal.camera;

import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class CameraModule extends ReactContextBaseJavaModule {
    private final String TAG = "Camera";
    private ReactApplicationContext context;

    public CameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name, which is separate from the "CameraView"
        // component name used by the view manager.
        return "CameraViewModule";
    }

    @ReactMethod
    private void takePicture(final int viewId, final Promise promise) {
        callMethodWithViewId(viewId, promise, "takePicture", null);
    }

    @ReactMethod
    private void restart(final int viewId) {
        callMethodWithViewId(viewId, null, "restart", null);
    }

    @ReactMethod
    private void swapCamera(final int viewId) {
        callMethodWithViewId(viewId, null, "swapCamera", null);
    }

    @ReactMethod
    private void record(final int viewId, final ReadableMap options) {
        callMethodWithViewId(viewId, null, "record", options);
    }

    @ReactMethod
    private void stopRecording(final int viewId) {
        callMethodWithViewId(viewId, null, "stopRecording", null);
    }

    /**
     * Commands are queued with addUIBlock so the tag lookup runs where the UIManager executes its
     * blocks, after pending view operations. A methodName that matches no case does nothing. With
     * a null promise, a wrong view type is ignored silently.
     */
    private void callMethodWithViewId(final int viewId, final Promise promise, final String methodName, final ReadableMap options) {
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                View view = nativeViewHierarchyManager.resolveView(viewId);
                if (view instanceof CameraPreview) {
                    CameraPreview preview = (CameraPreview) view;

                    switch (methodName) {
                        case "takePicture":
                            preview.takePicture(promise);
                            break;
                        case "record":
                            preview.record(options);
                            break;
                        case "swapCamera":
                            preview.swapCamera();
                            break;
                        case "restart":
                            preview.restart();
                            break;
                        case "stopRecording":
                            preview.stopRecording();
                            break;
                    }

                } else if (promise != null) {
                    promise.reject(TAG, "Unexpected view type");
                }
            }
        });
    }
}
