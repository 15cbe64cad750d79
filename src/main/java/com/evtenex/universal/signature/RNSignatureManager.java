/*
 * Registers the signature pad as a React Native view named SignatureViewComponent and hands each
 * JavaScript prop to the matching RNSignatureView setter; each instance starts with no attributes
 * and no lines.
 */
package com.evtenex.universal.signature;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNSignatureManager extends SimpleViewManager<RNSignatureView> {
    private static String REACT_CLASS = "SignatureViewComponent";

    private ThemedReactContext context;

    /**
     * Width and height only set minimum sizes, so layout can still make the view larger.
     */
    @ReactProp(name = "width")
    public void setWidth(RNSignatureView view, int width){
        view.setMinimumWidth(width);
    }

    @ReactProp(name = "height")
    public void setHeight(RNSignatureView view, int height){
        view.setMinimumHeight(height);
    }

    /**
     * When lineWidth is absent or removed, 1.0 is passed.
     */
    @ReactProp(name = "lineWidth", defaultFloat = 1.0f)
    public void setLineWidth(RNSignatureView view, float lineWidth) {
        view.setLineWidth(lineWidth);
    }

    /**
     * The lines array replaces the stored lines, and an empty array clears the pad.
     */
    @ReactProp(name = "lines")
    public void setStrokes(RNSignatureView view, ReadableArray props){
        view.setLines(props);
    }

    @ReactProp(name = "color")
    public void setColor(RNSignatureView view, String color){
        view.setColor(color);
    }

    /**
     * Touch drawing stays allowed unless changeable is set to false.
     */
    @ReactProp(name = "changeable", defaultBoolean = true)
    public void setChangeable(RNSignatureView view, boolean changeable){
        view.setChangeable(changeable);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNSignatureView createViewInstance(ThemedReactContext reactContext) {
        context = reactContext;
        return new RNSignatureView(reactContext, null);
    }
}
