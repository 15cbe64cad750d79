/*
 * Exposes draw, clear and save to JavaScript as the SignatureView module; each takes the tag of a
 * rendered signature view and a promise. Each call is queued as a UI block with the UI manager,
 * which later resolves the tag in the native view hierarchy and runs the matching RNSignatureView
 * method. The promise resolves with null for draw and clear and with the stroke map for save. It
 * is rejected when the tag does not resolve to a signature view.
 */
package com.evtenex.universal.signature;

import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class RNSignatureModule extends ReactContextBaseJavaModule {
    private static String TAG = "RNSignatureModule";
    private ReactApplicationContext context;

    public RNSignatureModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @ReactMethod
    private void draw(final int viewId, final ReadableMap options, final Promise promise) {
        callMethodWithViewId(viewId, "draw", options, promise);
    }

    @ReactMethod
    private void clear(final int viewId, final Promise promise) {
        callMethodWithViewId(viewId, "clear", null, promise);
    }

    @ReactMethod
    private void save(final int viewId, final Promise promise) {
        callMethodWithViewId(viewId, "save", null, promise);
    }

    /**
     * Only draw reads the options map; clear and save pass null. The view lookup happens inside
     * the block when the UI manager executes it, not during this call.
     */
    private void callMethodWithViewId(final int viewId, final String methodName, final ReadableMap options, final Promise promise) {
        UIManagerModule uiManagerModule = context.getNativeModule(UIManagerModule.class);

        uiManagerModule.addUIBlock(new UIBlock() {
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                View view = nativeViewHierarchyManager.resolveView(viewId);

                if (view instanceof RNSignatureView) {
                    RNSignatureView signatureView = (RNSignatureView) view;

                    switch (methodName) {
                        case "draw":
                            signatureView.drawStrokes(options);
                            promise.resolve(null);
                            break;
                        case "clear":
                            signatureView.clear();
                            promise.resolve(null);
                            break;
                        case "save":
                            // Resolves with a map whose strokes array holds one map of rounded lx,
                            // ly, mx and my values per stored line.
                            promise.resolve(signatureView.saveStrokes());
                            break;
                        default:
                            promise.reject(TAG, "Unexpected method type");
                            break;
                    }
                } else {
                    promise.reject(TAG, "Unexpected view type");
                }
            }
        });
    }

    @Override
    public String getName() {
        return "SignatureView";
    }
}
