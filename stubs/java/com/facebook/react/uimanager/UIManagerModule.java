// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native module "UIManager": creates the views that JS asks for with the registered view
 * managers, sets their props and runs UI blocks. Every operation runs on the UI thread, in order.
 */
public class UIManagerModule extends ReactContextBaseJavaModule {
  private final Map<String, ViewManager> viewManagers = new HashMap<>();
  private final Map<Integer, ViewManager> managerOfView = new HashMap<>();
  private final Map<Integer, ThemedReactContext> rootContexts = new HashMap<>();
  private final NativeViewHierarchyManager hierarchy = new NativeViewHierarchyManager();
  private int nextRootTag = 1;

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> managers) {
    super(reactContext);
    for (ViewManager manager : managers) {
      viewManagers.put(manager.getName(), manager);
    }
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public Map<String, ViewManager> getViewManagers() {
    return viewManagers;
  }

  /** Registers a root view that JS views are added to; returns its tag (1, 11, 21, ...). */
  public int addRootView(ViewGroup rootView) {
    int tag = nextRootTag;
    nextRootTag += 10;
    rootView.setId(tag);
    hierarchy.views.put(tag, rootView);
    rootContexts.put(tag, new ThemedReactContext(getReactApplicationContext(), rootView.getContext()));
    return tag;
  }

  @ReactMethod
  @SuppressWarnings("unchecked")
  public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
    UiThreadUtil.runOnUiThread(
        () -> {
          ViewManager manager = viewManagers.get(className);
          if (manager == null) {
            throw new IllegalViewOperationException("No ViewManager found for class " + className);
          }
          View view = manager.createView(rootContexts.get(rootViewTag));
          view.setId(tag);
          hierarchy.views.put(tag, view);
          managerOfView.put(tag, manager);
          if (props != null) manager.updateProperties(view, props);
          ((ViewGroup) hierarchy.resolveView(rootViewTag))
              .addView(view, new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
  }

  @ReactMethod
  @SuppressWarnings("unchecked")
  public void updateView(int tag, String className, ReadableMap props) {
    UiThreadUtil.runOnUiThread(
        () -> {
          View view = hierarchy.resolveView(tag);
          managerOfView.get(tag).updateProperties(view, props);
        });
  }

  public void addUIBlock(UIBlock block) {
    UiThreadUtil.runOnUiThread(() -> block.execute(hierarchy));
  }
}
