/*
 * React Native module, registered as DeviceCameraSupport, that tells JavaScript which camera
 * positions the device has. It uses package manager feature checks on the stored context.
 */
package com.evtenex.universal.camerasupport;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class DeviceCameraSupport extends ReactContextBaseJavaModule {
    Context mContext;
    /**
     * Codes pushed by availableCamPositions.
     */
    public static int HAS_REAR = 1;
    public static int HAS_FRONT = 2;

    public DeviceCameraSupport(ReactApplicationContext reactContext, Context context) {
        super(reactContext);
        mContext = context;
    }

    @ReactMethod
    public void availableCamPositions(Callback successCallback, Callback errorCallback) {
        PackageManager pm = mContext.getPackageManager();
        boolean hasFront = hasFrontCam(pm, errorCallback);
        boolean hasRear = hasRearCam(pm, errorCallback);
        WritableArray positions = Arguments.createArray();
        if (hasFront) {
            positions.pushInt(HAS_FRONT);
        }
        if (hasRear) {
            positions.pushInt(HAS_REAR);
        }
        successCallback.invoke(positions);
    }

    /**
     * Returns false when the exception is caught, after passing its message to the error callback.
     */
    public boolean hasFrontCam(PackageManager pm, Callback errorCallback) {
        boolean has = false;
        try {
            has = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
        return has;
    }

    public boolean hasRearCam(PackageManager pm, Callback errorCallback) {
        boolean has = false;
        try {
            // FEATURE_CAMERA refers to the camera facing away from the screen.
            has = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
        return has;
    }

    @Override
    public String getName() {
        return "DeviceCameraSupport";
    }
}
