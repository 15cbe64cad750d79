// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Makes the native views of one JS component and sets their props through its @ReactProp setters. */
public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  public void updateProperties(T view, ReadableMap props) {
    Map<String, Object> values = props.toHashMap();
    ReadableMapKeySetIterator keys = props.keySetIterator();
    while (keys.hasNextKey()) {
      String name = keys.nextKey();
      Method setter = findSetter(name);
      if (setter == null) continue;
      Class<?> type = setter.getParameterTypes()[1];
      Object value = Arguments.fromJS(values.get(name), type);
      if (value == null) value = defaultValue(setter.getAnnotation(ReactProp.class), type);
      try {
        setter.invoke(this, view, value);
      } catch (InvocationTargetException e) {
        throw new RuntimeException("Error setting prop " + name + " of " + getName(), e.getCause());
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private Method findSetter(String name) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(name)) return method;
    }
    return null;
  }

  private static Object defaultValue(ReactProp prop, Class<?> type) {
    if (type == boolean.class) return prop.defaultBoolean();
    if (type == int.class) return prop.defaultInt();
    if (type == float.class) return prop.defaultFloat();
    if (type == double.class) return prop.defaultDouble();
    return null;
  }

  /**
   * Both event-constant methods return a new empty map in this stub, unlike React Native, whose
   * default implementations return null.
   */
  public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
    return new HashMap<>();
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return new HashMap<>();
  }
}
