/*
 * Registers the camera preview as the React Native component "CameraView". It creates one
 * CameraPreview per instance, forwards each JavaScript prop to the matching setter on that view,
 * and declares the bubbling "onCameraEvent" event that the view emits. The setters store state on
 * the view, which later layout passes and camera callbacks read.
 */
package com.evtenex.universal.camera;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class CameraPreviewManager extends ViewGroupManager<CameraPreview> {
    @Override
    protected CameraPreview createViewInstance(ThemedReactContext reactContext) {
        return new CameraPreview(reactContext);
    }

    @ReactProp(name = "type")
    public void setType(CameraPreview view, String type) {
        view.setType(type);
    }

    @ReactProp(name = "faceDetectionEnabled")
    public void setDetection(CameraPreview view, Boolean enabled) {
        view.setFaceDetectionEnabled(enabled);
    }

    @ReactProp(name = "faceBoxProps")
    public void setFaceBoxProps(CameraPreview view, ReadableMap props) {
        view.setFaceBoxProps(props);
    }

    @ReactProp(name = "barcodeFormats")
    public void setBarcodeFormats(CameraPreview view, ReadableArray formats) {
        view.setBarcodeFormats(formats);
    }

    @ReactProp(name = "barcodeViewFinder")
    public void setBarcodeViewFinder(CameraPreview view, ReadableMap props) {
        view.setViewFinder(props);
    }

    @ReactProp(name = "outputImages")
    public void setOutputImages(CameraPreview view, ReadableArray readableArray) {
        view.setOutputImages(readableArray);
    }

    @ReactProp(name = "skipRotateLayout")
    public void setSkipRotateLayout(CameraPreview view, boolean value) {
        view.setSkipRotateLayout(value);
    }

    @ReactProp(name = "skipScaleLayout")
    public void setSkipScale(CameraPreview view, boolean value) {
        view.setSkipScaleLayout(value);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Maps the native event name to the JavaScript handler prop of the same name, so events
        // the view sends with "onCameraEvent" reach that prop.
        return MapBuilder.builder()
                .put("onCameraEvent", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onCameraEvent")))
                .build();
    }

    @Override
    public String getName() {
        // JavaScript renders the component under this name, which is separate from the
        // "CameraViewModule" name used to send commands.
        return "CameraView";
    }
}
