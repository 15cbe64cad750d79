/*
 * Exposes the volume seek bar to React Native as the ReactNativeVolumeController component. It
 * creates each view with the themed context so that init runs. The enabled prop is forwarded to
 * the view's touch gate. It declares a bubbling onValueChanged event and a direct onSliderRelease
 * event; the direct one matches the name the view emits when the thumb is released.
 */
package com.evtenex.universal.volume;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ReactNativeVolumeControllerManager extends SimpleViewManager<ReactNativeVolumeController> {

    @Override
    protected ReactNativeVolumeController createViewInstance(ThemedReactContext context) {
        // Uses the ThemedReactContext constructor, the one that calls init to set up audio and the
        // observer.
        return new ReactNativeVolumeController(context);
    }

    @ReactProp(name = "enabled")
    public void setEnabled(ReactNativeVolumeController seekbar, boolean enabled) {
        // Passing false makes onTouch consume every touch, so the user cannot drag the bar.
        seekbar.setSeekBarEnabled(enabled);
    }

    @ReactProp(name = "showsRouteButton")
    public void setShowsRouteButton(ReactNativeVolumeController seekbar, boolean value) {
        return;
    }

    @ReactProp(name = "thumbSize")
    public void setThumbSize(ReactNativeVolumeController seekbar, ReadableMap value) {
        return;
    }

    @ReactProp(name = "thumbImage")
    public void setThumbImage(ReactNativeVolumeController seekbar, String value) {
        return;
    }

    @ReactProp(name = "minimumTrackTintColor")
    public void setMinimumTrackTintColor(ReactNativeVolumeController seekbar, String value) {
        return;
    }

    @ReactProp(name = "maximumTrackTintColor")
    public void setMaximumTrackTintColor(ReactNativeVolumeController seekbar, String value) {
        return;
    }

    @ReactProp(name = "thumbTintColor")
    public void setThumbTintColor(ReactNativeVolumeController seekbar, String thumbTintColor) {
        return;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Maps the native event name onValueChanged to the same-named handler prop for the bubble
        // phase.
        return MapBuilder.builder()
                .put(
                        "onValueChanged",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onValueChanged")))
                .build();
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // A direct event goes only to the view that sent it; its handler prop name matches the
        // name passed to receiveEvent in onStopTrackingTouch.
        return MapBuilder.<String, Object>builder()
                .put("onSliderRelease", MapBuilder.of("registrationName", "onSliderRelease"))
                .build();
    }

    @Override
    public String getName() {
        // This is the component name JavaScript passes to requireNativeComponent.
        return "ReactNativeVolumeController";
    }
}
