/*
 * Exposes AnnotateView to JavaScript as the native component "AnnotateView" and passes its three
 * props, source, lineProps and outputImages, to the view's setters. AnnotateModule then acts on
 * the same views by their tags.
 */
package com.evtenex.universal.annotate;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class AnnotateViewManager extends SimpleViewManager<AnnotateView> {

  @Override
  protected AnnotateView createViewInstance(ThemedReactContext reactContext) {
    return new AnnotateView(reactContext);
  }

  /**
   * The path is only stored here; the view decodes it on its next layout pass.
   */
  @ReactProp(name = "source")
  public void setSource(AnnotateView view, String source) {
    view.setSource(source);
  }

  @ReactProp(name = "lineProps")
  public void setLineProps(AnnotateView view, ReadableMap props) {
    view.setLineProps(props);
  }

  @ReactProp(name = "outputImages")
  public void setOutputImages(AnnotateView view, ReadableArray images) {
    view.setOutputImages(images);
  }

  @Override
  public String getName() {
    return "AnnotateView";
  }
}
